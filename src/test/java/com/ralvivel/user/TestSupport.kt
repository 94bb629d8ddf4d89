package com.ralvivel.user

import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import com.ralvivel.user.auth.MainActivity
import org.junit.Assert.assertFalse
import org.robolectric.Shadows.shadowOf

/** Runs what is queued on the main looper (the stand-ins deliver results there). */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Signs in this device's account through the Auth stand-in and returns its uid. */
fun signIn(): String {
    FirebaseAuth.getInstance().signInWithDeviceAccount()
    idle()
    return FirebaseAuth.getInstance().uid!!
}

/** Taps [navId] in the bottom navigation and returns the tab's fragment ([tag]), now shown. */
fun MainActivity.openTab(navId: Int, tag: String): Fragment {
    idle()
    findViewById<View>(navId).performClick()
    idle()
    return supportFragmentManager.findFragmentByTag(tag)!!.also { assertFalse(it.isHidden) }
}
