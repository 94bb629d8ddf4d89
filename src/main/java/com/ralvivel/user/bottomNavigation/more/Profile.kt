/*
 * A live listener on users/{uid} rewrites the three text views on every snapshot. The registration
 * is stored so that onDestroyView can stop it.
 */
package com.ralvivel.user.bottomNavigation.more

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.ralvivel.user.R

/**
 * Shows the signed-in user's name, email and UID from users/{uid}, and hides the bottom
 * navigation while this screen is open.
 */
class Profile : Fragment(R.layout.fragment_profile) {

    private var listener: ListenerRegistration? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().findViewById<View>(R.id.bottom_navigation)?.visibility = View.GONE

        // With no signed-in user, no listener is attached and the text views keep their layout
        // contents.
        val uid = FirebaseAuth.getInstance().uid ?: return
        listener = FirebaseFirestore.getInstance()
            .collection("users")
            .document(uid)
            .addSnapshotListener { snapshot, _ ->
                if (snapshot == null || !isAdded) return@addSnapshotListener
                // The isAdded guard above skips snapshots that arrive after the fragment has
                // detached. A missing name or email shows as empty text.
                view.findViewById<TextView>(R.id.etName).text = snapshot.getString("name") ?: ""
                view.findViewById<TextView>(R.id.etEmail).text = snapshot.getString("email") ?: ""
                // An appUid field on the document takes precedence. Without it, the Firebase auth
                // uid is shown instead.
                view.findViewById<TextView>(R.id.etUid).text = snapshot.getString("appUid") ?: uid
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the listener before the view goes away.
        listener?.remove()
        requireActivity().findViewById<View>(R.id.bottom_navigation)?.visibility = View.VISIBLE
    }
}
