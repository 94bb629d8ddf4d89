/*
 * Tests the leaderboard tab. Users seeded in the users collection with name, appUid and
 * todayEarning are ranked by todayEarning, highest first, and at most fifteen rows are listed.
 * Rows show a medal for the top three and #n after that; a blank name falls back to the appUid.
 * Tapping one of the top three rows opens a dialog, and its texts and confetti view are found by
 * walking the dialog's view tree with texts and hasKonfetti.
 */
package com.ralvivel.user.bottomNavigation.leader

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.ralvivel.user.R
import com.ralvivel.user.auth.MainActivity
import com.ralvivel.user.idle
import com.ralvivel.user.openTab
import com.ralvivel.user.signIn
import nl.dionsegijn.konfetti.xml.KonfettiView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LeaderTest {
    /**
     * A plain property, unlike the getters in the other tests, so it is resolved once when the
     * test class is constructed.
     */
    private val users = FirebaseFirestore.getInstance().collection("users")

    @Test
    fun topUsersByTodayEarningWithMedalsAndTheChampionDialog() {
        signIn()
        seed("u1", "Ravi", "111", 40)
        seed("u2", "Meera", "222", 75)
        // u3 has an empty name, so its row shows the appUid 333 instead.
        seed("u3", "", "333", 12)
        seed("u4", "Kiran", "444", 5)
        val list = showLeader()

        // Rows run by todayEarning descending: 75, 40, 12, 5.
        assertEquals(listOf("🥇 Meera 75", "🥈 Ravi 40", "🥉 333 12", "#4 Kiran 5"), (0..3).map { i ->
            val row = list.findViewHolderForAdapterPosition(i)!!.itemView
            listOf(R.id.tvRank, R.id.tvName, R.id.tvEarning).joinToString(" ") { row.findViewById<TextView>(it).text }
        })

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(listOf("Meera", "👑 CHAMPION 👑", "Rank #1", "💰 75 Mints Today"), texts(dialog.window!!.decorView))
        assertTrue(hasKonfetti(dialog.window!!.decorView))
    }

    @Test
    fun onlyTheTopFifteenAreListedAndOnlyTheTopThreeOpenTheDialog() {
        signIn()
        // Players 1 to 16 earn 1 to 16 mints, so the list starts at Player 16 and the fifteen-row
        // limit drops Player 1.
        for (i in 1..16) seed("u$i", "Player $i", "$i", i.toLong())
        users.document("idle").set(mapOf("name" to "No earnings", "appUid" to "0"))
        val list = showLeader()
        assertEquals(15, list.adapter!!.itemCount)

        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        idle()
        // The fourth row, at index 3, opens no dialog.
        assertNull(ShadowDialog.getLatestDialog())

        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        idle()
        val third = ShadowDialog.getLatestDialog().window!!.decorView
        // Third place is Player 14, after 16 and 15.
        assertEquals(listOf("Player 14", "🥉 THIRD PLACE", "Rank #3", "💰 14 Mints Today"), texts(third))
        // Unlike the champion's dialog, the third-place dialog has no confetti view.
        assertFalse(hasKonfetti(third))
    }

    /**
     * set() without merge, so each seed replaces the whole document.
     */
    private fun seed(id: String, name: String, appUid: String, today: Long) =
        users.document(id).set(mapOf("name" to name, "appUid" to appUid, "todayEarning" to today))

    /** The leaderboard tab, tapped in the bottom navigation. */
    private fun showLeader(): RecyclerView {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity.openTab(R.id.nav_leader, "LEADER").requireView().findViewById(R.id.leader)
    }

    /**
     * Collects the non-empty TextView texts depth first in child order, so the expected lists
     * follow the dialog's layout order.
     */
    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() })

    /**
     * True if the view itself or any of its descendants is a KonfettiView.
     */
    private fun hasKonfetti(view: View): Boolean =
        view is KonfettiView || view is ViewGroup && (0 until view.childCount).any { hasKonfetti(view.getChildAt(it)) }
}
