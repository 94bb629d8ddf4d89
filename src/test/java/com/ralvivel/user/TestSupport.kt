package com.ralvivel.user

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import com.google.firebase.auth.FirebaseAuth
import com.ralvivel.user.auth.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.robolectric.Robolectric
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

/** Starts MainActivity, taps [row] in the More tab and returns the screen it opens, shown without the bottom navigation. */
fun openFromMore(row: Int): Fragment {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.openTab(R.id.nav_more, "MORE").requireView().findViewById<View>(row).performClick()
    idle()
    assertEquals(View.GONE, activity.findViewById<View>(R.id.bottom_navigation).visibility)
    return activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
}

/** Taps each of [buttons] on this screen and returns the activities they start, in order. */
fun Fragment.tapEach(vararg buttons: Int): List<Intent> = buttons.map {
    requireView().findViewById<View>(it).performClick()
    shadowOf(requireActivity()).nextStartedActivity
}
