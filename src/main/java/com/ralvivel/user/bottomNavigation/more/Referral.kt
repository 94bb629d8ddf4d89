package com.ralvivel.user.bottomNavigation.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.ralvivel.user.R
import com.ralvivel.user.bottomNavigation.refer.ReferralAdapter
import com.ralvivel.user.bottomNavigation.refer.ReferredFriend

/**
 * Shows the signed-in user's referred friends, kept live by a snapshot listener, with an empty
 * view when there are none.
 */
class Referral : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ReferralAdapter
    private lateinit var emptyView: LinearLayout

    private var referredListener: ListenerRegistration? = null   // Realtime

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_referralhistory, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.recyclerFriends)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())

        // Starts with an empty list so the RecyclerView has an adapter before the first snapshot
        // arrives.
        adapter = ReferralAdapter(emptyList())
        recyclerView.adapter = adapter

        emptyView = view.findViewById(R.id.tvEmpty)

        // The activity's bottom navigation is hidden while this screen is shown, and onDestroyView
        // shows it again. The safe call covers an activity layout without that view.
        requireActivity()
            .findViewById<View>(R.id.bottom_navigation)
            ?.visibility = View.GONE

        observeReferredFriends()   // Live updates, not a single fetch
    }

    override fun onDestroyView() {
        super.onDestroyView()
        referredListener?.remove()   // No snapshots reach the views once they are gone

        // Show the bottom navigation again
        requireActivity()
            .findViewById<View>(R.id.bottom_navigation)
            ?.visibility = View.VISIBLE
    }

    // ================= REALTIME REFERRED FRIENDS =================

    private fun observeReferredFriends() {
        // With no signed-in user nothing is observed, and the layout stays as inflated.
        val currentUser = auth.currentUser ?: return
        val uid = currentUser.uid

        // Every snapshot reruns the whole rebuild, including one user lookup per referred friend.
        referredListener = db.collection("users")
            .document(uid)
            .collection("referredFriends")
            .orderBy("joinedAt", Query.Direction.DESCENDING)
            .addSnapshotListener { referredSnapshot, e ->

                // A failed query (e.g. permission denied or a missing index) comes without a snapshot.
                if (referredSnapshot == null) {
                    Toast.makeText(requireContext(), "Failed to load referred friends", Toast.LENGTH_SHORT).show()
                    return@addSnapshotListener
                }

                val docs = referredSnapshot.documents

                // A subcollection with nothing to look up (empty, or every document without appUid or
                // joinedAt) is handled here, because the completion check below runs only from a lookup
                // callback.
                if (docs.none { it.getString("appUid") != null && it.getTimestamp("joinedAt") != null }) {
                    recyclerView.visibility = View.GONE
                    emptyView.visibility = View.VISIBLE
                    adapter.updateList(emptyList())
                    return@addSnapshotListener
                }

                // Keyed by the document's position in the query, so the list keeps its newest-first
                // order whatever order the lookups finish in.
                val list = sortedMapOf<Int, ReferredFriend>()
                // Every document adds one to completed, whether it is skipped or looked up. For
                // example, with 3 documents where one has no appUid, the skip gives 1 and two
                // lookups bring it to 3.
                var completed = 0
                val total = docs.size

                for ((index, doc) in docs.withIndex()) {
                    // Skipped documents still count as completed
                    val friendUid = doc.getString("appUid")
                    if (friendUid == null) {
                        completed++
                        continue
                    }
                    val joinedAt = doc.getTimestamp("joinedAt")
                    if (joinedAt == null) {
                        completed++
                        continue
                    }

                    // One lookup per referred friend
                    db.collection("users")
                        .whereEqualTo("appUid", friendUid)
                        .limit(1)
                        .get()
                        .addOnCompleteListener { task ->

                            val name = if (task.isSuccessful && !task.result.isEmpty) {
                                // A friend with no matching user, a user without a name, or a
                                // failed lookup is kept with an empty name.
                                task.result.documents[0].getString("name") ?: ""
                            } else ""

                            list[index] =
                                ReferredFriend(
                                    appUid = friendUid,
                                    name = name,
                                    joinedAt = joinedAt
                                )

                            completed++

                            if (completed == total) {
                                // The adapter and visibility change only once every document is
                                // counted, so partial lists are never shown.
                                adapter.updateList(list.values.toList())

                                if (list.isEmpty()) {
                                    recyclerView.visibility = View.GONE
                                    emptyView.visibility = View.VISIBLE
                                } else {
                                    recyclerView.visibility = View.VISIBLE
                                    emptyView.visibility = View.GONE
                                }
                            }
                        }
                }
            }
    }
}
