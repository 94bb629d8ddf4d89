/*
 * A live listener on users/{uid}/withdrawals, ordered by createdAt from newest, turns each
 * document into a PastWithdrawal with defaults for missing fields. It then shows either the list
 * or tvEmpty. The registration is kept so that onDestroyView can remove it.
 */
package com.ralvivel.user.bottomNavigation.more

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.ralvivel.user.R
import com.ralvivel.user.bottomNavigation.wallet.PastWithdrawal
import com.ralvivel.user.bottomNavigation.wallet.PastWithdrawalAdapter

/**
 * Redemption history: the signed-in user's withdrawal requests, newest first, or the empty view.
 * Hides the bottom navigation while this screen is open.
 */
class Redeem : Fragment(R.layout.fragment_redemptionhistory) {

    private var listener: ListenerRegistration? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().findViewById<View>(R.id.bottom_navigation)?.visibility = View.GONE

        val recycler = view.findViewById<RecyclerView>(R.id.rvPastWithdrawals)
        val emptyView = view.findViewById<View>(R.id.tvEmpty)
        recycler.layoutManager = LinearLayoutManager(requireContext())

        // With no signed-in user, neither the recycler nor tvEmpty has its visibility changed
        // here.
        val uid = FirebaseAuth.getInstance().uid ?: return
        // Firestore leaves out documents that lack the field a query orders by, so withdrawals
        // with no createdAt are not listed.
        listener = FirebaseFirestore.getInstance()
            .collection("users")
            .document(uid)
            .collection("withdrawals")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, _ ->
                if (snapshot == null) return@addSnapshotListener
                // Defaults: month becomes empty, amount 0.0, status "pending", createdAt 0 and
                // method "unknown". voucherCode is the only field left null when absent.
                val list = snapshot.documents.map {
                    PastWithdrawal(
                        month = it.getString("month") ?: "",
                        amount = it.getDouble("amount") ?: 0.0,
                        status = it.getString("status") ?: "pending",
                        createdAt = it.getLong("createdAt") ?: 0L,
                        voucherCode = it.getString("voucherCode"),
                        method = it.getString("method") ?: "unknown"
                    )
                }
                // A new adapter is set on each snapshot instead of updating the old one.
                recycler.adapter = PastWithdrawalAdapter(list)
                // Exactly one of the two views is visible. For example, zero documents hide the
                // recycler and show tvEmpty, and one or more documents do the reverse.
                recycler.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
                emptyView.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener is removed before the nav bar is restored, so no callback runs against the
        // destroyed view.
        listener?.remove()
        requireActivity().findViewById<View>(R.id.bottom_navigation)?.visibility = View.VISIBLE
    }
}
