/*
 * Shows the signed-in user's wallet history as a live list. onViewCreated binds the RecyclerView
 * and empty view, starts a Firestore snapshot listener on the user's wallet_history subcollection
 * and hides the activity's bottom navigation. onDestroyView removes that listener and shows the
 * navigation again, so the two methods must stay paired. Each snapshot builds a new adapter from
 * up to 50 of the newest entries and switches between the list and the empty view.
 */
package com.ralvivel.user.bottomNavigation.more

import android.os.Bundle
import android.util.Log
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
import com.ralvivel.user.bottomNavigation.wallet.WalletHistory
import com.ralvivel.user.bottomNavigation.wallet.WalletHistoryAdapter

class Wallethistory : Fragment() {

    private lateinit var recyclerWalletHistory: RecyclerView
    private lateinit var emptyView: LinearLayout
    /**
     * Set only by loadWalletHistory; it stays null when no user is signed in, so the remove in
     * onDestroyView is then skipped.
     */
    private var historyListener: ListenerRegistration? = null
    private val auth = FirebaseAuth.getInstance()
    private val firestore = FirebaseFirestore.getInstance()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(
            R.layout.fragment_wallethistory,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerWalletHistory = view.findViewById(R.id.recyclerWalletHistory)
        emptyView = view.findViewById(R.id.tvEmpty)
        recyclerWalletHistory.layoutManager = LinearLayoutManager(requireContext())
        recyclerWalletHistory.setHasFixedSize(true)
        // Runs after both views are bound and the layout manager is set, because the listener's
        // callback writes to recyclerWalletHistory and emptyView.
        loadWalletHistory()
        requireActivity()
            .findViewById<View>(R.id.bottom_navigation)
            ?.visibility = View.GONE
    }
    override fun onDestroyView() {
        super.onDestroyView()
        historyListener?.remove()   // No snapshots reach the views once they are gone

        requireActivity()
            .findViewById<View>(R.id.bottom_navigation)
            ?.visibility = View.VISIBLE
    }

    private fun loadWalletHistory() {

        // With no signed-in user nothing is queried, and both views keep their layout defaults.
        val uid = auth.uid ?: return

        Log.d("WALLET_HISTORY", "loadWalletHistory() called")

        // 🔥 REAL-TIME LISTENER
        historyListener = firestore.collection("users")
            .document(uid)
            .collection("wallet_history")
            .orderBy("timestamp", Query.Direction.DESCENDING)
            .limit(50)
            .addSnapshotListener { snapshot, e ->

                // A failed query (e.g. permission denied or a missing index) comes without a snapshot.
                if (snapshot == null) {
                    Toast.makeText(requireContext(), "Failed to load wallet history", Toast.LENGTH_SHORT).show()
                    return@addSnapshotListener
                }

                // Because of the descending order and the limit, the list holds at most 50
                // entries, newest first.
                val list = snapshot.toObjects(WalletHistory::class.java)

                // Each snapshot replaces the adapter, so every change redraws the whole list.
                recyclerWalletHistory.adapter =
                    WalletHistoryAdapter(list)

                // Exactly one of the two views is shown; an empty result hides the list and shows
                // the empty view.
                if (list.isEmpty()) {
                    recyclerWalletHistory.visibility = View.GONE
                    emptyView.visibility = View.VISIBLE
                } else {
                    recyclerWalletHistory.visibility = View.VISIBLE
                    emptyView.visibility = View.GONE
                }
            }
    }
}
