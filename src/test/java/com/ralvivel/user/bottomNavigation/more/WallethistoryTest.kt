/*
 * Checks the wallet history screen opened from More and the row binding of WalletHistoryAdapter.
 * Entries are seeded under the user's wallet_history subcollection and must replace the empty view
 * with rows ordered newest first, showing title and signed amount, with debits red and credits
 * green. A second test closes the screen first and checks that a later entry no longer changes it.
 * A third binds the same view holder to two entries to check that a missing timestamp clears the
 * date.
 */
package com.ralvivel.user.bottomNavigation.more

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.ralvivel.user.R
import com.ralvivel.user.bottomNavigation.wallet.WalletHistory
import com.ralvivel.user.bottomNavigation.wallet.WalletHistoryAdapter
import com.ralvivel.user.idle
import com.ralvivel.user.openFromMore
import com.ralvivel.user.signIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class WallethistoryTest {
    @Test
    fun showsTheEmptyViewThenEntriesNewestFirst() {
        val uid = signIn()
        val screen = (openFromMore(R.id.history) as Wallethistory).requireView()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerWalletHistory)
        val empty = screen.findViewById<View>(R.id.tvEmpty)
        // With no history the empty view is shown and the list hidden.
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(View.GONE, list.visibility)

        val history = FirebaseFirestore.getInstance().collection("users").document(uid).collection("wallet_history")
        val now = System.currentTimeMillis()
        // Timestamps are 7,200,000 ms (two hours) back for a, now for b, and 3,600,000 ms (one
        // hour) back for c, so the expected order is b, c, a.
        history.document("a").set(mapOf("type" to "credit", "amount" to 1, "title" to "Hourly bonus",
            "timestamp" to Timestamp(Date(now - 7_200_000))))
        history.document("b").set(mapOf("type" to "credit", "amount" to 1, "title" to "Solo game reward",
            "timestamp" to Timestamp(Date(now))))
        history.document("c").set(mapOf("type" to "debit", "amount" to -500, "title" to "Redeemed",
            "timestamp" to Timestamp(Date(now - 3_600_000))))
        idle()

        assertEquals(View.GONE, empty.visibility)
        assertEquals(View.VISIBLE, list.visibility)
        val rows = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        // A credit of 1 shows as +1 and the debit stored as -500 shows as -500.
        assertEquals(listOf("Solo game reward +1", "Redeemed -500", "Hourly bonus +1"),
            rows.map { "${it.findViewById<TextView>(R.id.txtType).text} ${it.findViewById<TextView>(R.id.txtAmount).text}" })
        // The debit row at index 1 uses the red colour and the credit row at index 0 the green
        // one.
        assertEquals(screen.context.getColor(R.color.red), rows[1].findViewById<TextView>(R.id.txtAmount).currentTextColor)
        assertEquals(screen.context.getColor(R.color.green_primary), rows[0].findViewById<TextView>(R.id.txtAmount).currentTextColor)
    }

    @Test
    fun aClosedScreenGetsNoMoreUpdates() {
        val uid = signIn()
        val fragment = openFromMore(R.id.history)
        val empty = fragment.requireView().findViewById<View>(R.id.tvEmpty)
        // Back closes the screen before the entry is written; its empty view must stay visible.
        fragment.requireActivity().onBackPressedDispatcher.onBackPressed()
        idle()

        FirebaseFirestore.getInstance().collection("users").document(uid).collection("wallet_history")
            .document("a").set(mapOf("type" to "credit", "amount" to 1, "title" to "Hourly bonus", "timestamp" to Timestamp.now()))
        idle()
        assertEquals(View.VISIBLE, empty.visibility)
    }

    @Test
    fun aRowWithoutTimestampShowsNoDateFromTheRowItReuses() {
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        val adapter = WalletHistoryAdapter(listOf(
            WalletHistory("credit", 1, "Hourly bonus", Timestamp(Date())),
            WalletHistory("credit", 1, "Solo game reward", null)))
        // One holder is bound twice: first to an entry with a date, then to one with a null
        // timestamp, which must clear the date rather than keep the old one.
        val row = adapter.onCreateViewHolder(parent, 0)
        adapter.onBindViewHolder(row, 0)
        adapter.onBindViewHolder(row, 1)
        assertEquals("", row.txtDate.text.toString())
    }
}
