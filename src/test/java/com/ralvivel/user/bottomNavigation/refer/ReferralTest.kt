/*
 * Checks the Refer tab of MainActivity and ReferralAdapter. The tab must show the user's referral
 * code and earnings from the user document, copy the code, share it through a chooser and through
 * a WhatsApp intent, and report when WhatsApp is not installed. Applying a friend's code must
 * credit 10 to balance once, record the user in the friend's referredFriends subcollection, and
 * refuse a repeat or an unknown code; this must still happen when the activity is destroyed before
 * the write completes. The last test rebinds one row holder to check that a friend without a join
 * time shows no date.
 */
package com.ralvivel.user.bottomNavigation.refer

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ReferralTest {
    @Test
    fun showsCodeAndEarningsCopiesAndShares() {
        val uid = signIn()
        FirebaseFirestore.getInstance().collection("users").document(uid)
            .set(mapOf("referralCode" to "MINT42", "referralEarnings" to 30), SetOptions.merge())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.openTab(R.id.nav_refer, "REFER").requireView()

        assertEquals("MINT42", screen.findViewById<TextView>(R.id.tvReferralCode).text.toString())
        // referralEarnings 30 is shown as "30".
        assertEquals("30", screen.findViewById<TextView>(R.id.tvEarnings).text.toString())

        screen.findViewById<View>(R.id.btnCopy).performClick()
        assertEquals("MINT42", activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("Referral Code Copied", ShadowToast.getTextOfLatestToast())

        screen.findViewById<View>(R.id.btnShare).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        // Share wraps an ACTION_SEND intent in a chooser; its text must hold the code and the
        // referrer parameter URL-encoded, with = written as %3D.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Referral Code: MINT42"))
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("referrer=referral_code%3DMINT42"))

        screen.findViewById<View>(R.id.btnWhatsapp).performClick()
        val whatsapp = shadowOf(activity).nextStartedActivity
        // The WhatsApp button targets the com.whatsapp package directly instead of a chooser.
        assertEquals("com.whatsapp", whatsapp.`package`)
        assertTrue(whatsapp.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Referral Code: MINT42"))
    }

    @Test
    fun whatsappInviteWithoutWhatsappSaysSoAndStaysOpen() {
        signIn()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.openTab(R.id.nav_refer, "REFER").requireView()
        // Only installed apps resolve from here on; nothing here handles com.whatsapp.
        shadowOf(activity.application).checkActivities(true)
        screen.findViewById<View>(R.id.btnWhatsapp).performClick()
        assertEquals("WhatsApp not installed", ShadowToast.getTextOfLatestToast())
        // Failing to find WhatsApp shows a toast and leaves the activity open.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun appliesAFriendsCodeOnceAndRefusesAnUnknownOne() {
        val uid = signIn()
        val users = FirebaseFirestore.getInstance().collection("users")
        users.document("friend").set(mapOf("referralCode" to "FRIEND7"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.openTab(R.id.nav_refer, "REFER").requireView()
        val field = screen.findViewById<EditText>(R.id.etReferralCode)
        // apply types the code, taps Apply, idles and returns the latest toast text.
        fun apply(code: String): String? {
            field.setText(code)
            screen.findViewById<View>(R.id.btnApplyReferral).performClick()
            idle()
            return ShadowToast.getTextOfLatestToast()
        }
        // A user document without balance counts as 0.
        fun balance() = users.document(uid).get().also { idle() }.result.getLong("balance") ?: 0L
        val before = balance()

        // The code with surrounding spaces is expected to match FRIEND7 after trimming; afterwards
        // the field is cleared and balance rises by 10.
        assertEquals("Referral applied", apply(" FRIEND7 "))
        assertEquals("", field.text.toString())
        assertEquals(before + 10, balance())
        // The friend's referredFriends document is keyed by this user's uid.
        assertTrue(users.document("friend").collection("referredFriends").document(uid).get().also { idle() }.result.exists())

        // A second apply is refused, and an unknown code gives its own message.
        assertEquals("Referral already applied", apply("FRIEND7"))
        assertEquals("Invalid referral code", apply("NOPE99"))
    }

    @Test
    fun aCodeAnsweredAfterTheAppIsClosedIsStillApplied() {
        val uid = signIn()
        val users = FirebaseFirestore.getInstance().collection("users")
        users.document("friend").set(mapOf("referralCode" to "FRIEND7"))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val screen = controller.get().openTab(R.id.nav_refer, "REFER").requireView()
        screen.findViewById<EditText>(R.id.etReferralCode).setText("FRIEND7")
        screen.findViewById<View>(R.id.btnApplyReferral).performClick()
        // The user closes the app before the server answers.
        controller.pause().stop().destroy()
        // idle runs only after destroy, so the referral write must finish without the screen.
        idle()
        assertTrue(users.document("friend").collection("referredFriends").document(uid).get().also { idle() }.result.exists())
    }

    @Test
    fun aRowReboundToAFriendWithoutJoinTimeShowsNoDate() {
        // Meera is built without a join time; binding her into the holder that showed Ravi's date
        // must clear it.
        val adapter = ReferralAdapter(listOf(ReferredFriend("111", "Ravi", Timestamp(Date())), ReferredFriend("222", "Meera")))
        val row = adapter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        adapter.onBindViewHolder(row, 0)
        assertTrue(row.txtDate.text.isNotEmpty())
        adapter.onBindViewHolder(row, 1)
        assertEquals("", row.txtDate.text.toString())
    }
}
