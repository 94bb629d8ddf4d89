/*
 * A cached Firebase user skips the layout entirely. Otherwise the button starts sign-in, merges
 * name and email into the user's Firestore document, and moves on to MainActivity without waiting
 * for that write to finish.
 */
package com.ralvivel.user.auth

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.ralvivel.user.R

/**
 * The launcher. A signed-in user goes straight on to MainActivity; otherwise btnGoogleSignIn
 * signs in and records the user's name and email in users/{uid}.
 */
class SignInActivity : AppCompatActivity() {

    private val auth = FirebaseAuth.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning before setContentView means the sign-in layout is never inflated for a user
        // who is already signed in.
        if (auth.currentUser != null) {
            openMain()
            return
        }
        setContentView(R.layout.activity_sign_in)

        // The button is disabled so that a second tap cannot start another sign-in. Only the
        // failure listener turns it back on.
        findViewById<MaterialButton>(R.id.btnGoogleSignIn).setOnClickListener { button ->
            button.isEnabled = false
            auth.signInWithDeviceAccount()
                .addOnSuccessListener { result ->
                    val user = result.user ?: return@addOnSuccessListener
                    // SetOptions.merge keeps any other fields already on the document and
                    // overwrites only these three. The write's own result is not listened for.
                    FirebaseFirestore.getInstance()
                        .collection("users")
                        .document(user.uid)
                        .set(
                            mapOf("uid" to user.uid, "name" to user.displayName, "email" to user.email),
                            SetOptions.merge()
                        )
                    // openMain runs as soon as set is called, not when the write completes.
                    openMain()
                }
                .addOnFailureListener {
                    button.isEnabled = true
                    Toast.makeText(this, "Sign in failed: ${it.message}", Toast.LENGTH_SHORT).show()
                }
        }
    }

    /**
     * finish removes the sign-in screen, so going back from MainActivity does not return here.
     */
    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
