/*
 * Checks the referred friends list opened from More's Referred Friends row, which reads the user's
 * referredFriends subcollection and looks up each friend's name in users by appUid. The first test
 * checks the empty view, then name lookup, the fallback for an unknown appUid, the dropping of a
 * friend without appUid, and newest-first order. The second checks that a friend losing appUid
 * removes its row and brings back the empty view. The third checks that a screen closed with back
 * no longer changes when new friends arrive.
 */
package com.ralvivel.user.bottomNavigation.more

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.ralvivel.user.R
import com.ralvivel.user.idle
import com.ralvivel.user.openFromMore
import com.ralvivel.user.signIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** The referred friends screen (more/Referral), opened from More's Referred Friends row. */
@RunWith(RobolectricTestRunner::class)
class ReferredFriendsTest {
    @Test
    fun showsTheEmptyViewThenFriendsWithTheirLookedUpNames() {
        val uid = signIn()
        val fragment = openFromMore(R.id.thirdd)
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerFriends)
        val empty = fragment.requireView().findViewById<View>(R.id.tvEmpty)
        // Before any friend exists the empty view must be showing.
        assertEquals(View.VISIBLE, empty.visibility)

        val users = FirebaseFirestore.getInstance().collection("users")
        // The lookup matches on the appUid field, so these users documents stand in for the
        // friends' profiles.
        users.document("ravi").set(mapOf("appUid" to "111", "name" to "Ravi"))
        users.document("meera").set(mapOf("appUid" to "222", "name" to "Meera"))
        val friends = users.document(uid).collection("referredFriends")
        val now = System.currentTimeMillis()
        friends.document("ravi").set(mapOf("appUid" to "111", "joinedAt" to Timestamp(Date(now - 3_600_000))))
        friends.document("meera").set(mapOf("appUid" to "222", "joinedAt" to Timestamp(Date(now))))
        // appUid 333 has no matching user, so this row is expected to fall back to "UID: 333".
        friends.document("gone").set(mapOf("appUid" to "333", "joinedAt" to Timestamp(Date(now - 7_200_000))))
        // A friend without appUid has nothing to look up and is expected to be left out.
        friends.document("broken").set(mapOf("joinedAt" to Timestamp(Date(now - 60_000))))
        idle()

        assertEquals(View.GONE, empty.visibility)
        assertEquals(View.VISIBLE, list.visibility)
        // joinedAt gives the order: Meera now, Ravi one hour back, 333 two hours back; each row
        // shows +10.
        assertEquals(listOf("Meera +10", "Ravi +10", "UID: 333 +10"), (0 until list.adapter!!.itemCount).map {
            val row = list.findViewHolderForAdapterPosition(it)!!.itemView
            "${row.findViewById<TextView>(R.id.txtType).text} ${row.findViewById<TextView>(R.id.txtAmount).text}"
        })
    }

    @Test
    fun aFriendLeftWithNothingToLookUpEmptiesTheList() {
        val uid = signIn()
        val users = FirebaseFirestore.getInstance().collection("users")
        users.document("ravi").set(mapOf("appUid" to "111", "name" to "Ravi"))
        val friend = users.document(uid).collection("referredFriends").document("ravi")
        friend.set(mapOf("appUid" to "111", "joinedAt" to Timestamp(Date())))
        val screen = openFromMore(R.id.thirdd).requireView()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerFriends)
        assertEquals(1, list.adapter!!.itemCount)

        // set replaces the whole document, so appUid disappears and the only row must go away.
        friend.set(mapOf("joinedAt" to Timestamp(Date())))
        idle()
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.GONE, list.visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvEmpty).visibility)
    }

    @Test
    fun aClosedScreenGetsNoMoreUpdates() {
        val uid = signIn()
        val fragment = openFromMore(R.id.thirdd)
        val empty = fragment.requireView().findViewById<View>(R.id.tvEmpty)
        // Closing the screen before the write; the empty view of the detached screen must stay as
        // it was.
        fragment.requireActivity().onBackPressedDispatcher.onBackPressed()
        idle()

        FirebaseFirestore.getInstance().collection("users").document(uid).collection("referredFriends")
            .document("ravi").set(mapOf("appUid" to "111", "joinedAt" to Timestamp(Date())))
        idle()
        assertEquals(View.VISIBLE, empty.visibility)
    }
}
