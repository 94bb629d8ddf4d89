/*
 * RecyclerView adapter for referred friends that reuses the wallet history row layout. The name
 * goes into the txtType view, a fixed "+10" into txtAmount and the join time into txtDate.
 * updateList replaces the whole list and redraws every row.
 */
package com.ralvivel.user.bottomNavigation.refer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvivel.user.R
import java.text.SimpleDateFormat
import java.util.Locale

class ReferralAdapter(
    private var list: List<ReferredFriend>
) : RecyclerView.Adapter<ReferralAdapter.VH>() {

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val txtName: TextView = itemView.findViewById(R.id.txtType)
        val txtSub: TextView = itemView.findViewById(R.id.txtAmount)
        val txtDate: TextView = itemView.findViewById(R.id.txtDate)
    }


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): VH {

        val view = LayoutInflater.from(parent.context)
            .inflate(
                R.layout.item_wallet_history,
                parent,
                false
            )

        return VH(view)
    }

    override fun getItemCount(): Int = list.size


    override fun onBindViewHolder(
        holder: VH,
        position: Int
    ) {

        val item = list[position]

        holder.txtName.text =
            if (item.name.isNotEmpty())
                // An empty name falls back to the app uid, for example "UID: abc".
                item.name
            else
                "UID: ${item.appUid}"


        // +10 points
        holder.txtSub.text = "+10"


        // Date format; a friend without a join time shows no date, not a recycled row's one.
        holder.txtDate.text = ""
        // The pattern uses a 12-hour clock with an AM/PM marker, and month names come from the
        // device locale.
        item.joinedAt?.toDate()?.let { date ->

            val format = SimpleDateFormat(
                "dd MMM yyyy, hh:mm a",
                Locale.getDefault()
            )

            holder.txtDate.text =
                format.format(date)
        }
    }

    fun updateList(newList: List<ReferredFriend>) {

        list = newList

        // No diff is computed, so every visible row is rebound.
        notifyDataSetChanged()
    }
}
