/*
 * Drives MainActivity under Robolectric after signIn() and checks the bottom navigation, tab
 * restoration and the user-document writes made on resume. The tabs are five fragments tagged
 * HOME, WALLET, MORE, LEADER and REFER, all present in the fragment manager. Switching tabs hides
 * the old fragment and shows the new one, so visibleTabs checks isHidden for each tag. Every
 * selection is followed by idle() so that queued fragment transactions and Firestore tasks finish
 * before any assertion runs.
 */
package com.ralvivel.user.auth

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.ralvivel.user.R
import com.ralvivel.user.idle
import com.ralvivel.user.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun bottomNavigationSwitchesTabsByHideAndShow() {
        signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        fun visible() = visibleTabs(activity)
        // On first start only HOME is shown; the other four tabs are already added but hidden,
        // because visibleTabs would fail on a missing tag.
        assertEquals(listOf("HOME"), visible())

        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        nav.selectedItemId = R.id.nav_wallet
        idle()
        assertEquals(listOf("WALLET"), visible())
        // The wallet fragment has a created view with its balance text, not just a registered tag.
        assertTrue(activity.supportFragmentManager.findFragmentByTag("WALLET")!!.view!!.findViewById<View>(R.id.txtTotalBalance) != null)

        nav.selectedItemId = R.id.nav_leader
        idle()
        assertEquals(listOf("LEADER"), visible())
        nav.selectedItemId = R.id.nav_refer
        idle()
        assertEquals(listOf("REFER"), visible())
        nav.selectedItemId = R.id.nav_more
        idle()
        assertEquals(listOf("MORE"), visible())
        nav.selectedItemId = R.id.nav_home
        idle()
        assertEquals(listOf("HOME"), visible())
        assertFalse(activity.isFinishing)
    }

    /** The tags of the tab fragments not hidden. */
    private fun visibleTabs(activity: MainActivity) = activity.supportFragmentManager.let { fm ->
        listOf("HOME", "WALLET", "MORE", "LEADER", "REFER").filter { !fm.findFragmentByTag(it)!!.isHidden }
    }

    @Test
    fun recreationComesBackOnTheLeaderboardTab() {
        signIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        controller.get().findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_leader
        idle()
        // recreate() destroys and rebuilds the activity, so the leaderboard selection must come
        // back from saved state rather than from the HOME default.
        controller.recreate()
        idle()
        fun visible() = visibleTabs(controller.get())
        assertEquals(listOf("LEADER"), visible())
        // The restored active tab is hidden when another is chosen.
        controller.get().findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_home
        idle()
        assertEquals(listOf("HOME"), visible())
    }

    @Test
    fun savesFcmTokenAndMergesActivityTimestampsOnEveryResumeWithoutPlayStore() {
        val uid = signIn()
        val user = FirebaseFirestore.getInstance().collection("users").document(uid)
        // The merge write happens before the activity starts; balance 5 must survive the
        // activity's own writes, which shows that they merge instead of replacing the document.
        user.set(mapOf("balance" to 5), SetOptions.merge())
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        fun read() = user.get().also { idle() }.result
        val first = read()
        // The fcmToken field must equal the token that FirebaseMessaging itself returns.
        assertEquals(FirebaseMessaging.getInstance().token.also { idle() }.result, first.getString("fcmToken"))
        assertEquals(5L, first.getLong("balance"))
        val stamp = first.getTimestamp("lastSeenTimestamp")!!
        // The UTC day and month as text.
        val utc = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        assertEquals(utc, first.getString("lastActiveDate"))
        // lastActiveMonth is the yyyy-MM prefix of the day string, its first seven characters.
        assertEquals(utc.take(7), first.getString("lastActiveMonth"))

        // A few milliseconds pass so that the timestamp written on the next resume can be strictly
        // later than stamp.
        Thread.sleep(5)
        // Pausing and then resuming repeats the resume-time write without recreating the activity.
        controller.pause().resume()
        assertTrue(read().getTimestamp("lastSeenTimestamp")!! > stamp)
        // No Play Store here: the update check fails quietly, no update flow or restart dialog.
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(controller.get().isFinishing)
    }
}
