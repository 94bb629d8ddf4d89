package com.ralvivel.user

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import org.robolectric.Shadows.shadowOf

/** Runs what is queued on the main looper (the stand-ins deliver results there). */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Signs in this device's account through the Auth stand-in and returns its uid. */
fun signIn(): String {
    FirebaseAuth.getInstance().signInWithDeviceAccount()
    idle()
    return FirebaseAuth.getInstance().uid!!
}
