/*
 * Tests the Home tab's internet-sharing controls inside MainActivity: the consent flow, the status
 * texts, traffic counting and offline handling. Before each test the app gets POST_NOTIFICATIONS
 * and the active network gets an internet capability, so connectivity checks pass until a test
 * removes the network. Home is found by its HOME tag. The consent screen's result is fed back with
 * receiveResult, and SDK state changes are injected by calling onStateChange directly. Traffic is
 * read from the internetSharing document of the signed-in uid.
 */
package com.ralvivel.user.bottomNavigation.home

import android.Manifest
import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.pawns.sdk.common.dto.ServiceState
import com.pawns.sdk.common.sdk.Pawns
import com.pawns.sdk.common.sdk.PawnsConsentActivity
import com.ralvivel.user.R
import com.ralvivel.user.auth.MainActivity
import com.ralvivel.user.idle
import com.ralvivel.user.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowView

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * A getter, so it reads the current Application's ConnectivityManager on each use.
     */
    private val cm get() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)

    /** The host: notifications allowed earlier, and a network with internet (Robolectric's reports no capabilities). */
    @Before
    fun onlineDevice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
    }

    private fun openHome(): Pair<MainActivity, Home> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity to activity.supportFragmentManager.findFragmentByTag("HOME") as Home
    }

    /**
     * Reads a TextView's current text as a String so it can be compared.
     */
    private fun Home.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    @Test
    fun enableAsksConsentThenSharesAndAddsBatchedTraffic() {
        val uid = signIn()
        val sharing = FirebaseFirestore.getInstance().collection("internetSharing").document(uid)
        // 500 × 1024 × 1024 = 524,288,000 bytes, shown as 500.00 MB.
        sharing.set(mapOf("sharedBytes" to 500L * 1024 * 1024))
        val (activity, home) = openHome()
        assertEquals("Status : OFF", home.text(R.id.statusText))
        assertEquals("Shared : 500.00 MB", home.text(R.id.trafficText))

        ShadowView.clickOn(home.requireView().findViewById<Button>(R.id.enableButton))
        // Enable does not start sharing at once; it launches PawnsConsentActivity for a result.
        val consent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(PawnsConsentActivity::class.java.name, consent.component!!.className)
        // The consent screen runs as its own activity, its single Agree view is clicked, and its
        // result code is handed back to MainActivity as the launch result.
        val screen = Robolectric.buildActivity(PawnsConsentActivity::class.java, consent).setup().get()
        val agree = ArrayList<View>().also { screen.window.decorView.findViewsWithText(it, "Agree", View.FIND_VIEWS_WITH_TEXT) }
        ShadowView.clickOn(agree.single())
        shadowOf(activity).receiveResult(consent, shadowOf(screen).resultCode, null)
        idle()
        assertTrue(Pawns.getInstance().isConsentGiven)
        assertEquals("Status : RUNNING", home.text(R.id.statusText))

        // The SDK reports traffic: kept locally below 100,000 bytes, then added in one write.
        home.onStateChange(ServiceState.Launched.Running(60_000))
        idle()
        // 60,000 bytes is below 100,000, so the stored value is still the seeded one.
        assertEquals(500L * 1024 * 1024, sharing.get().also { idle() }.result.getLong("sharedBytes"))
        home.onStateChange(ServiceState.Launched.Running(50_000))
        idle()
        // 60,000 + 50,000 = 110,000 reaches the threshold, so the whole batch is added in one
        // write.
        assertEquals(500L * 1024 * 1024 + 110_000, sharing.get().also { idle() }.result.getLong("sharedBytes"))
        // 524,398,000 bytes ÷ 1,048,576 ≈ 500.10 MB.
        assertEquals("Shared : 500.10 MB", home.text(R.id.trafficText))
        assertEquals(48, home.requireView().findViewById<ProgressBar>(R.id.shareProgress).progress)
    }

    @Test
    fun statesShowTheirTextsAndDeclinedConsentStartsNothing() {
        signIn()
        val (activity, home) = openHome()
        // Each state is applied in turn and its status line checked; Error is built with its
        // default arguments.
        for ((state, text) in listOf(ServiceState.On to "Status : READY", ServiceState.Launched.LowBattery to "Status : LOW BATTERY",
                ServiceState.Launched.Error() to "Status : ERROR", ServiceState.Off to "Status : OFF")) {
            home.onStateChange(state)
            idle()
            assertEquals(text, home.text(R.id.statusText))
        }

        ShadowView.clickOn(home.requireView().findViewById<Button>(R.id.enableButton))
        val consent = shadowOf(activity).nextStartedActivityForResult.intent
        // A cancelled result from the consent screen leaves consent not given and the status at
        // OFF.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null)
        idle()
        assertFalse(Pawns.getInstance().isConsentGiven)
        assertEquals("Status : OFF", home.text(R.id.statusText))
    }

    @Test
    fun offlineEnableAndDisableSayNoInternet() {
        signIn()
        val (activity, home) = openHome()
        // Removing the active network info makes the fragment see no connection. The toast record
        // is reset each round so that each button's own toast is the one checked.
        shadowOf(cm).setActiveNetworkInfo(null)
        for (id in listOf(R.id.enableButton, R.id.disableButton)) {
            ShadowToast.reset()
            ShadowView.clickOn(home.requireView().findViewById<Button>(id))
            assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        }
        // Neither button launched the consent screen while offline.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun refreshedListenersStopWithTheView() {
        val uid = signIn()
        val sharing = FirebaseFirestore.getInstance().collection("internetSharing").document(uid)
        sharing.set(mapOf("sharedBytes" to 2048L))
        val (activity, home) = openHome()
        val swipe = home.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeInter)
        // SwipeRefreshLayout keeps its listener in the private field mListener; it is read by
        // reflection so a refresh can be triggered as a pull would trigger it.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
            as SwipeRefreshLayout.OnRefreshListener
        // Refreshing twice before the detach checks that listeners set up by repeated refreshes
        // are also stopped with the view.
        repeat(2) { pull.onRefresh(); idle() }
        val traffic = home.requireView().findViewById<TextView>(R.id.trafficText)
        // 2048 bytes is shown as 2.00 KB.
        assertEquals("Shared : 2.00 KB", traffic.text.toString())

        // The view goes away (the fragment is detached): no listener is left to update it.
        activity.supportFragmentManager.beginTransaction().detach(home).commitNow()
        sharing.set(mapOf("sharedBytes" to 4096L))
        idle()
        // The 4096-byte write would show 4.00 KB if any listener still updated the detached view's
        // TextView.
        assertEquals("Shared : 2.00 KB", traffic.text.toString())
    }
}
