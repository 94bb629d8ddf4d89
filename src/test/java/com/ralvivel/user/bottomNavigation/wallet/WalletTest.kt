/*
 * Drives the wallet tab of MainActivity under Robolectric against Firestore data written by each
 * test. It checks the shown balances and month label, the withdraw lock read from app_config, and
 * the hourly bonus claim as seen on both the device and the server. Every test starts from
 * onlineUserWithBalances, which gives the active network internet, signs in and merges four
 * balance fields into the user's document. openWallet then builds a fresh activity and opens the
 * tab, and balance() reads the stored balance back. Steps that wait on Firestore or the UI are
 * followed by idle() before their check.
 */
package com.ralvivel.user.bottomNavigation.wallet

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.ralvivel.user.R
import com.ralvivel.user.auth.MainActivity
import com.ralvivel.user.idle
import com.ralvivel.user.openTab
import com.ralvivel.user.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowView
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    /**
     * A getter, so each access calls FirebaseFirestore.getInstance() again instead of keeping an
     * instance fixed when the test object is built.
     */
    private val firestore get() = FirebaseFirestore.getInstance()
    private lateinit var uid: String

    /**
     * Read from the application's ConnectivityManager, whose shadow the tests change to turn the
     * reported connection on and off.
     */
    private val cm get() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)

    @Before
    fun onlineUserWithBalances() {
        // The host's network has internet (Robolectric's reports no capabilities).
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Attaches the capability to the current active network, so code that reads the active
        // network's capabilities sees internet.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
        uid = signIn()
        // SetOptions.merge() adds these fields to whatever signIn() left in the document instead
        // of replacing it; monthlyEarning is a fraction so the display of a non-whole value can be
        // checked.
        firestore.collection("users").document(uid).set(mapOf("balance" to 12, "todayEarning" to 3,
            "monthlyEarning" to 7.9, "withdrawableBalance" to 25), SetOptions.merge())
    }

    /**
     * Builds and fully sets up a new MainActivity on each call, so calling it twice in a test
     * models the app being opened again.
     */
    private fun openWallet(): Pair<MainActivity, Wallet> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity to activity.openTab(R.id.nav_wallet, "WALLET") as Wallet
    }

    private fun Wallet.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()
    private fun Wallet.view(id: Int) = requireView().findViewById<View>(id)
    /**
     * Starts a fresh read of the user's document and runs idle() before taking result, so the task
     * has finished and the stored value, not the screen, is returned.
     */
    private fun balance() = firestore.collection("users").document(uid).get().also { idle() }.result.getLong("balance")

    @Test
    fun showsBalancesAndMonthAndWithdrawIsLockedUntilAllowed() {
        // Written before the wallet opens, so the label must come from the screen's first read.
        firestore.collection("app_config").document("month").set(mapOf("currentMonth" to "June 2025"))
        val (activity, wallet) = openWallet()
        // The stored values are 12, 3, 7.9 and 25 in this order; 7.9 shows as "7", so the fraction
        // is dropped, not rounded.
        assertEquals(listOf("12", "3", "7", "25"), listOf(R.id.txtTotalBalance, R.id.txtTodayEarning,
            R.id.txtMonthEarning, R.id.txtWithdrawableBalance).map { wallet.text(it) })
        assertEquals("June 2025", wallet.text(R.id.txtMonthLabel))

        // No withdrawal config document exists yet, so the tap must show the locked dialog instead
        // of opening the form.
        ShadowView.clickOn(wallet.view(R.id.Withdraw))
        val locked = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(locked.findViewById<TextView>(android.R.id.message)!!.text.startsWith("Redemption Locked"))
        locked.dismiss()

        // Allowed while the screen stays open; the next tap sees it without reopening the tab, so
        // the wallet must be listening to this document.
        firestore.collection("app_config").document("withdrawal").set(mapOf("isAllowed" to true))
        idle()
        ShadowView.clickOn(wallet.view(R.id.Withdraw))
        idle()
        // Withdrawal replaces the wallet in the container, and the bottom bar is hidden while it
        // shows.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is Withdrawal)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bottom_navigation).visibility)
    }

    @Test
    fun hourlyBonusAfterAdClaimsOneMintThenRefusesWithinTheHour() {
        val (_, wallet) = openWallet()
        // No claim has been made yet, so the bonus area is visible.
        assertEquals(View.VISIBLE, wallet.view(R.id.bonusLayout).visibility)
        ShadowView.clickOn(wallet.view(R.id.dailyBonus))
        idle()
        assertEquals("Mint claimed", ShadowToast.getTextOfLatestToast())
        // One mint is added: 12 becomes 13, both on the server and on screen.
        assertEquals(13L, balance())
        assertEquals("13", wallet.text(R.id.txtTotalBalance))
        assertEquals(View.GONE, wallet.view(R.id.bonusLayout).visibility)
        // A claim just made leaves less than an hour, so the countdown starts at 59 minutes.
        assertTrue(wallet.text(R.id.countdownText).startsWith("Next mint in 59:"))
        assertFalse(wallet.view(R.id.dailyBonus).isClickable)

        // The app opened again within the hour: the claim is refused on the device.
        val (_, again) = openWallet()
        // The new wallet reads the stored claim time and opens straight into the countdown.
        assertEquals(View.VISIBLE, again.view(R.id.countdownText).visibility)
        ShadowView.clickOn(again.view(R.id.dailyBonus))
        idle()
        // Refused on the device with no write, so the balance stays 13.
        assertEquals("Reward not ready yet", ShadowToast.getTextOfLatestToast())
        assertEquals(13L, balance())
    }

    @Test
    fun serverRefusalLeavesBonusTappableAndOfflineSaysSo() {
        val (_, wallet) = openWallet()
        ShadowView.clickOn(wallet.view(R.id.dailyBonus))
        idle()
        // The app's data is cleared and it is opened again: the server still knows the claim.
        wallet.requireContext().getSharedPreferences("bonus_prefs", 0).edit().clear().commit()
        // With the local prefs cleared, the new wallet shows the bonus as ready, so the tap
        // reaches the server, which refuses because it still holds this hour's claim.
        val (_, fresh) = openWallet()
        assertEquals(View.VISIBLE, fresh.view(R.id.bonusLayout).visibility)
        ShadowView.clickOn(fresh.view(R.id.dailyBonus))
        idle()
        assertEquals("Hourly mint not ready yet", ShadowToast.getTextOfLatestToast())
        // After a refusal the button stays clickable, unlike after a successful claim.
        assertTrue(fresh.view(R.id.dailyBonus).isClickable)
        assertEquals(13L, balance())

        // With no active network info the device reports no connection; the toast is checked
        // without idle(), so the refusal comes before any server call.
        shadowOf(cm).setActiveNetworkInfo(null)
        ShadowView.clickOn(fresh.view(R.id.dailyBonus))
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bonusCanBeClaimedAgainOnTheSameScreenOnceTheHourHasPassed() {
        val (_, wallet) = openWallet()
        ShadowView.clickOn(wallet.view(R.id.dailyBonus))
        idle()
        assertEquals(13L, balance())
        // An hour passes with the screen open: the device's and the server's claim times are an hour old.
        val hourAgo = System.currentTimeMillis() - 3_600_000
        // Both claim times are moved back by 3,600,000 ms, exactly one hour, because the local
        // pref and the server's lastHourlyClaim are checked separately.
        wallet.requireContext().getSharedPreferences("bonus_prefs", 0).edit().putLong("last_bonus_claim", hourAgo).commit()
        firestore.collection("users").document(uid).update("lastHourlyClaim", Timestamp(Date(hourAgo)))
        // Advances the main looper by 61 minutes so a countdown running on the open screen ends
        // and the bonus area shows again without reopening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61))
        assertEquals(View.VISIBLE, wallet.view(R.id.bonusLayout).visibility)
        ShadowView.clickOn(wallet.view(R.id.dailyBonus))
        idle()
        assertEquals("Mint claimed", ShadowToast.getTextOfLatestToast())
        // The second claim turns 13 into 14.
        assertEquals(14L, balance())
    }

    @Test
    fun claimAnsweredAfterTheAppIsClosedIsStillRecorded() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val wallet = controller.get().openTab(R.id.nav_wallet, "WALLET") as Wallet
        // performClick without idle() leaves the claim pending when the activity is torn down.
        wallet.view(R.id.dailyBonus).performClick()
        // The user closes the app before the server answers.
        controller.pause().stop().destroy()
        // The pending claim completes after destroy, and both the server balance and the device's
        // last_bonus_claim pref must still be written.
        idle()
        assertEquals(13L, balance())
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("bonus_prefs", 0).getLong("last_bonus_claim", 0L) > 0L)
    }

    @Test
    fun monthLabelStopsListeningWhenTheViewIsGone() {
        firestore.collection("app_config").document("month").set(mapOf("currentMonth" to "June 2025"))
        firestore.collection("app_config").document("withdrawal").set(mapOf("isAllowed" to true))
        val (activity, wallet) = openWallet()
        // Kept so the label of the first view can be checked after that view is removed.
        val oldLabel = wallet.requireView().findViewById<TextView>(R.id.txtMonthLabel)
        ShadowView.clickOn(wallet.view(R.id.Withdraw))
        idle()
        // The month changes while Withdrawal covers the wallet; the removed label must keep the
        // old text, so its listener ended with the view.
        firestore.collection("app_config").document("month").set(mapOf("currentMonth" to "July 2025"))
        idle()
        assertEquals("June 2025", oldLabel.text.toString())

        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // Back builds the wallet's view again, which reads the month anew and shows the changed
        // value.
        assertEquals("July 2025", wallet.text(R.id.txtMonthLabel))
    }
}
