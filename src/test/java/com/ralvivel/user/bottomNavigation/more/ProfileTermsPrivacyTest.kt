/*
 * Opens the Profile, Terms and Privacy rows of the More tab in turn and checks what each shows.
 * The user document is seeded first with name, email and app UID, which Profile must show in its
 * three fields. The local open helper taps a row, idles and returns the view of the single visible
 * fragment, and back is pressed between rows so More is shown again before the next tap. Terms is
 * checked by searching every TextView for the full terms string, and Privacy only by its header
 * and a body longer than 100 characters.
 */
package com.ralvivel.user.bottomNavigation.more

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.ralvivel.user.R
import com.ralvivel.user.auth.MainActivity
import com.ralvivel.user.idle
import com.ralvivel.user.openTab
import com.ralvivel.user.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTermsPrivacyTest {
    @Test
    fun profileTermsAndPrivacyShowTheirContent() {
        val uid = signIn()
        FirebaseFirestore.getInstance().collection("users").document(uid).set(
            mapOf("name" to "Asha Rao", "email" to "asha@example.com", "appUid" to "48213590"), SetOptions.merge())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val more = activity.openTab(R.id.nav_more, "MORE")
        fun open(row: Int): View {
            more.requireView().findViewById<View>(row).performClick()
            idle()
            return activity.supportFragmentManager.fragments.single { it.isVisible }.requireView()
        }

        val profile = open(R.id.fst)
        // The UID field is expected to show appUid, 48213590, not the sign-in uid.
        assertEquals(listOf("Asha Rao", "asha@example.com", "48213590"),
            listOf(R.id.etName, R.id.etEmail, R.id.etUid).map { profile.findViewById<TextView>(it).text.toString() })
        activity.onBackPressedDispatcher.onBackPressed()
        idle()

        val terms = texts(open(R.id.thrd))
        // The full terms resource must match one TextView's text exactly, wherever it sits in the
        // layout.
        assertTrue(terms.contains(activity.getString(R.string.terms_conditions_text)))
        activity.onBackPressedDispatcher.onBackPressed()
        idle()

        val privacy = open(R.id.third)
        assertEquals("Privacy Policy", privacy.findViewById<TextView>(R.id.termHeader).text.toString())
        // A length over 100 characters shows that the body was filled without pinning its exact
        // wording.
        assertTrue(privacy.findViewById<TextView>(R.id.termBody).text.length > 100)
    }

    /**
     * Walks the tree depth first, collecting the text of every TextView; other leaf views
     * contribute nothing.
     */
    private fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else listOfNotNull((view as? TextView)?.text?.toString())
}
