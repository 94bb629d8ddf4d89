/*
 * Checks the past withdrawals list on the Redeem screen opened from More. Two withdrawal documents
 * are seeded under the user: a paid Amazon one from a day ago with a voucher code and a pending
 * Google Play one from now without. The test checks ordering and the displayed amount, status and
 * method labels, then that tapping the pending row does not expand it while the paid one expands
 * to show its voucher and copies it to the clipboard.
 */
package com.ralvivel.user.bottomNavigation.more

import android.content.ClipboardManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.ralvivel.user.R
import com.ralvivel.user.idle
import com.ralvivel.user.openFromMore
import com.ralvivel.user.signIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RedeemTest {
    @Test
    fun aPaidRowExpandsAndCopiesItsVoucherAndAPendingRowDoesNot() {
        val uid = signIn()
        val withdrawals = FirebaseFirestore.getInstance().collection("users").document(uid).collection("withdrawals")
        // createdAt is in milliseconds; w1 is 86,400,000 ms, one day, older than w2.
        val now = System.currentTimeMillis()
        withdrawals.document("w1").set(mapOf("amount" to 100.0, "method" to "amazon", "status" to "paid",
            "createdAt" to now - 86_400_000, "month" to "2025-01", "voucherCode" to "AMZ-7781"))
        withdrawals.document("w2").set(mapOf("amount" to 50.0, "method" to "google_play", "status" to "pending",
            "createdAt" to now, "month" to "2025-01", "voucherCode" to null))

        val redeem = openFromMore(R.id.phistory) as Redeem
        val activity = redeem.requireActivity()
        val list = redeem.requireView().findViewById<RecyclerView>(R.id.rvPastWithdrawals)
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        fun text(i: Int, id: Int) = row(i).findViewById<TextView>(id).text.toString()
        fun expanded(i: Int) = row(i).findViewById<View>(R.id.layoutExpanded).visibility

        // Newest first puts w2 at position 0; the stored values map to display text, so 100.0
        // shows as ₹100, "paid" as Successful and "amazon" as Amazon Pay.
        assertEquals(listOf("₹50 Pending Redeem on Google Play", "₹100 Successful Redeem on Amazon Pay"),
            (0..1).map { "${text(it, R.id.txtAmount)} ${text(it, R.id.txtStatus)} ${text(it, R.id.txtMethod)}" })

        row(0).performClick()
        idle()
        // A pending withdrawal has no voucher, so its details stay hidden after a tap.
        assertEquals(View.GONE, expanded(0))

        row(1).performClick()
        idle()
        assertEquals(View.VISIBLE, expanded(1))
        assertEquals("Your code: AMZ-7781", text(1, R.id.txtVoucher))
        row(1).findViewById<View>(R.id.btnCopy).performClick()
        // Only the code is copied, without the "Your code: " prefix shown in the row.
        assertEquals("AMZ-7781", activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("Copied!", ShadowToast.getTextOfLatestToast())
    }
}
