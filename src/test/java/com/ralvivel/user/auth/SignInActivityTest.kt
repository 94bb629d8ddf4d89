/*
 * Covers SignInActivity's two routes into MainActivity and the way back out. With nobody signed
 * in, tapping btnGoogleSignIn signs in, creates a user document named Local User, starts
 * MainActivity and finishes the sign-in screen. Tapping btnLogout in the More tab signs out,
 * starts SignInActivity and finishes MainActivity. When a user is already signed in,
 * SignInActivity forwards at once, without its button ever being in the view hierarchy.
 */
package com.ralvivel.user.auth

import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.ralvivel.user.R
import com.ralvivel.user.idle
import com.ralvivel.user.openTab
import com.ralvivel.user.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowView

@RunWith(RobolectricTestRunner::class)
class SignInActivityTest {
    @Test
    fun signInOpensMainAndLogoutFromMoreReturnsSignedOut() {
        val signInScreen = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        ShadowView.clickOn(signInScreen.findViewById(R.id.btnGoogleSignIn))
        // idle() lets the sign-in task complete and its callback start MainActivity.
        idle()
        assertEquals(MainActivity::class.java.name, shadowOf(signInScreen).nextStartedActivity.component!!.className)
        assertTrue(signInScreen.isFinishing)
        val uid = FirebaseAuth.getInstance().uid!!
        val user = FirebaseFirestore.getInstance().collection("users").document(uid).get().also { idle() }.result
        assertEquals("Local User", user.getString("name"))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowView.clickOn(main.openTab(R.id.nav_more, "MORE").requireView().findViewById<TextView>(R.id.btnLogout))
        // Sign-out takes effect during the click itself; no idle() runs before currentUser is
        // checked.
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(SignInActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun signedInUserSkipsSignInScreen() {
        signIn()
        val screen = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
        assertNull(screen.findViewById(R.id.btnGoogleSignIn))
    }
}
