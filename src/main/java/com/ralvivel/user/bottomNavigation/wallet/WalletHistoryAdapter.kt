/*
 * Binds a list of wallet history entries to rows of item_wallet_history in a RecyclerView. Each
 * row shows a title, a signed amount coloured by whether the entry is a credit, and a formatted
 * date. The list is held as given; the adapter does nothing to notify the view of changes.
 */
package com.ralvivel.user.bottomNavigation.wallet

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralvivel.user.R

import java.text.SimpleDateFormat
import java.util.Locale

class WalletHistoryAdapter(
    private val list: List<WalletHistory>
) : RecyclerView.Adapter<WalletHistoryAdapter.VH>() {

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val txtType: TextView = view.findViewById(R.id.txtType)
        val txtAmount: TextView = view.findViewById(R.id.txtAmount)
        val txtDate: TextView = view.findViewById(R.id.txtDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_wallet_history, parent, false)
        return VH(view)
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(h: VH, pos: Int) {
        val item = list[pos]

        // Only a strictly positive amount counts as a credit, so an amount of zero is shown as
        // "-0" in red.
        val isCredit = item.amount > 0

        // A null title falls back to the fixed label "Transaction".
        h.txtType.text = item.title ?: "Transaction"
        h.txtAmount.text =
            (if (isCredit) "+" else "-") + kotlin.math.abs(item.amount.toInt())
        h.txtAmount.setTextColor(
            h.itemView.context.getColor(
                if (isCredit) R.color.green_primary else R.color.red
            )
        )

        // With no timestamp, txtDate is blank for this row.
        h.txtDate.text = item.timestamp?.toDate()?.let {
            // Formats as day, short month, year, then a 12-hour time with AM/PM, using the device
            // locale. A new formatter is built on every bind.
            SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault())
                .format(it)
        } ?: ""
    }
}
