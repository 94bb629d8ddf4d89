/*
 * Binds a fixed list of PastWithdrawal records to collapsible RecyclerView rows. Each bind derives
 * the amount, date, status colour, method label and voucher visibility from the item, and attaches
 * click handlers that read and change that same item. Expansion state lives on the data object
 * rather than the view holder, so a recycled row shows the right state when it is bound again.
 * Only rows whose status is exactly "paid" can expand, show a voucher, or show the arrow.
 */
package com.ralvivel.user.bottomNavigation.wallet

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.ralvivel.user.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PastWithdrawalAdapter(private val list: List<PastWithdrawal>) :
    RecyclerView.Adapter<PastWithdrawalAdapter.VH>() {

    /**
     * Looks up every child view once per holder, so later binds only set their values.
     */
    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val txtAmount: TextView = v.findViewById(R.id.txtAmount)
        val txtStatus: TextView = v.findViewById(R.id.txtStatus)
        val txtDate: TextView = v.findViewById(R.id.txtDate)
        val txtMethod: TextView = v.findViewById(R.id.txtMethod)
        val txtVoucher: TextView = v.findViewById(R.id.txtVoucher)
        val btnCopy: View = v.findViewById(R.id.btnCopy)
        val imgToggle: ImageView = v.findViewById(R.id.ivArrow)
        val layoutExpanded: View = v.findViewById(R.id.layoutExpanded)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_past_withdrawal, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(h: VH, position: Int) {
        val item = list[position]
        val context = h.itemView.context

        // toInt truncates toward zero, so an amount of 149.99 shows as "₹149".
        h.txtAmount.text = "\u20b9${item.amount.toInt()}"
        // createdAt is read as epoch milliseconds and formatted with the device locale in 12-hour
        // time with an AM/PM marker.
        val date = SimpleDateFormat("dd MMM yyyy, hh:mm a",
            Locale.getDefault()
        ).format(Date(item.createdAt))
        h.txtDate.text = date

        // Status color
        if (item.status == "paid") {
            // The check is case-sensitive, so any other value, such as "Paid" or "failed", falls
            // through to the red "Pending" branch.
            h.txtStatus.text = "Successful"
            h.txtStatus.setTextColor(context.getColor(R.color.green_primary))
        } else {
            h.txtStatus.text = "Pending"
            h.txtStatus.setTextColor(context.getColor(R.color.red))
        }

        // Expand panel visibility
        h.layoutExpanded.visibility =
            if (item.isExpanded && item.status == "paid") View.VISIBLE else View.GONE

        // Show correct method
        val method = item.method.lowercase()
        // The branches are checked in order, so a method containing both "amazon" and "google"
        // shows the Amazon text. Lowercasing makes the match case-insensitive, while the fallback
        // shows the original casing.
        h.txtMethod.text = when {
            method.contains("amazon") -> "Redeem on Amazon Pay"
            method.contains("google") -> "Redeem on Google Play"
            else -> "Method: ${item.method}"
        }

        // Rotate arrow if expanded
        h.imgToggle.rotation = if (item.isExpanded) 180f else 0f

        // Voucher display
        if (!item.voucherCode.isNullOrEmpty() && item.status == "paid") {
            h.txtVoucher.text = "Your code: ${item.voucherCode}"
            h.txtVoucher.visibility = View.VISIBLE
            h.btnCopy.visibility = View.VISIBLE
        } else {
            h.txtVoucher.visibility = View.GONE
            h.btnCopy.visibility = View.GONE
        }

        // Copy voucher
        h.btnCopy.setOnClickListener {
            // The listener is replaced on every bind and captures this bind's item. A null code
            // would copy an empty string, but the button is only visible when a code exists.
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("voucher", item.voucherCode ?: ""))
            Toast.makeText(context, "Copied!", Toast.LENGTH_SHORT).show()
        }

        // Expand/collapse animation
        h.itemView.setOnClickListener {

            // Only allow expansion if the item is PAID
            if (item.status != "paid") return@setOnClickListener

            // Changing the shared item keeps the new state for later binds. notifyItemChanged with
            // the "expand" payload reaches the same full onBindViewHolder, because no payload
            // overload exists, and that bind shows or hides layoutExpanded.
            item.isExpanded = !item.isExpanded

            // Rotate arrow smoothly
            h.imgToggle.animate()
                .rotation(if (item.isExpanded) 180f else 0f)
                .setDuration(250)
                .start()

            // Refresh only this item
            notifyItemChanged(position, "expand")
        }

        // Arrow visibility based on status
        if (item.status != "paid") {
            // This matches the click guard above: unpaid rows cannot expand, so their arrow is
            // hidden.
            h.imgToggle.visibility = View.GONE
        } else {
            h.imgToggle.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int = list.size
}
