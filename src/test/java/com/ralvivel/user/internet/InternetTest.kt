/*
 * Checks the internet-sharing screen against the sharing SDK and the user's internetSharing
 * document in Firestore. The first test gives consent through the SDK's consent activity, feeds
 * traffic reports to onStateChange and reads back sharedBytes and the shown totals. The second
 * feeds traffic while signed out, and the third checks that the home fragment still follows the
 * sharing state after the sharing screen closes.
 */
package com.ralvivel.user.internet

import android.app.Activity
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import com.pawns.sdk.common.dto.ServiceState
import com.pawns.sdk.common.sdk.Pawns
import com.pawns.sdk.common.sdk.PawnsConsentActivity
import com.ralvivel.user.R
import com.ralvivel.user.auth.MainActivity
import com.ralvivel.user.idle
import com.ralvivel.user.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowView

@RunWith(RobolectricTestRunner::class)
class InternetTest {
    @Test
    fun consentThenSharingAndTrafficAddedOnceOverThreshold() {
        val uid = signIn()
        val sharing = FirebaseFirestore.getInstance().collection("internetSharing").document(uid)
        // 256 MiB, which is 268,435,456 bytes, already counted as shared before this run.
        sharing.set(mapOf("sharedBytes" to 256L * 1024 * 1024))
        val activity = Robolectric.buildActivity(Internet::class.java).setup().get()
        idle()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals("Status : OFF", text(R.id.statusText))

        ShadowView.clickOn(activity.findViewById<Button>(R.id.enableButton))
        // Enable first asks for consent; the test answers the started activity with RESULT_OK.
        val consent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(PawnsConsentActivity::class.java.name, consent.component!!.className)
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null)
        idle()
        assertEquals("Status : RUNNING", text(R.id.statusText))

        activity.onStateChange(ServiceState.Launched.Running(99_999))
        idle()
        // 99,999 bytes alone are not written.
        assertEquals(256L * 1024 * 1024, sharing.get().also { idle() }.result.getLong("sharedBytes"))
        activity.onStateChange(ServiceState.Launched.Running(1))
        idle()
        // One more byte brings the new traffic to 100,000, which is added in a single write.
        assertEquals(256L * 1024 * 1024 + 100_000, sharing.get().also { idle() }.result.getLong("sharedBytes"))
        // 268,535,456 / 1,048,576 ≈ 256.095, shown as 256.10 MB; that is about 0.25 of the 1 GB
        // reward step, so the bar stands at 25.
        assertEquals("Shared : 256.10 MB", text(R.id.trafficText))
        assertEquals(25, activity.findViewById<ProgressBar>(R.id.shareProgress).progress)
        assertEquals("Next Reward 0.25 / 1 GB", text(R.id.rewardProgress))

        ShadowView.clickOn(activity.findViewById<Button>(R.id.disableButton))
        idle()
        assertEquals("Status : OFF", text(R.id.statusText))
    }

    @Test
    fun trafficSharedWhileSignedOutWritesNothing() {
        val controller = Robolectric.buildActivity(Internet::class.java).setup()
        idle()
        // 150,000 bytes would pass the write threshold, but with no signed-in user no document may
        // be written, not even when the activity is destroyed.
        controller.get().onStateChange(ServiceState.Launched.Running(150_000))
        idle()
        controller.get().onStateChange(ServiceState.Launched.Running(1))
        controller.pause().stop().destroy()
        idle()
        assertTrue(FirebaseFirestore.getInstance().collection("internetSharing").get().also { idle() }.result.isEmpty)
    }

    @Test
    fun backFromSharingLeavesHomeListening() {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val home = main.get().supportFragmentManager.findFragmentByTag("HOME")!!
        // More opens the sharing screen; Back resumes the main screen before the sharing screen is destroyed.
        main.pause()
        val sharing = Robolectric.buildActivity(Internet::class.java).setup()
        idle()
        sharing.get().finish()
        sharing.pause()
        main.resume()
        sharing.stop().destroy()
        idle()

        // Sharing is started directly through the SDK, and the home fragment's status text must
        // follow it.
        Pawns.getInstance().setConsentGiven(true)
        Pawns.getInstance().startSharing(main.get())
        idle()
        assertEquals("Status : RUNNING", home.requireView().findViewById<TextView>(R.id.statusText).text.toString())
    }
}
