/*
 * Opens the withdrawal form from the wallet tab and checks how a request is validated, priced in
 * mints and written to Firestore. The setup gives the network internet, signs in, gives the user
 * 25 withdrawable mints, allows withdrawals and sets the mint value to 40, then selects the wallet
 * tab and taps Withdraw. Tests choose a method card and an amount from the dropdown, submit, and
 * read the title of the dialog that follows. Requests land in the user's withdrawals
 * subcollection, which withdrawals() reads back. The last tests cover the server's balance
 * changing and the user leaving before the answer.
 */
package com.ralvivel.user.bottomNavigation.wallet

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.ralvivel.user.R
import com.ralvivel.user.auth.MainActivity
import com.ralvivel.user.bottomNavigation.more.Redeem
import com.ralvivel.user.idle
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
import org.robolectric.shadows.ShadowView

@RunWith(RobolectricTestRunner::class)
class WithdrawalTest {
    private val firestore get() = FirebaseFirestore.getInstance()
    /**
     * A getter, so it uses the uid set during setup; reading it earlier would fail because uid is
     * lateinit.
     */
    private val user get() = firestore.collection("users").document(uid)
    private lateinit var uid: String
    private lateinit var activity: MainActivity

    @Before
    fun openWithdrawalFromWallet() {
        // The host's network has internet (Robolectric's reports no capabilities).
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
        uid = signIn()
        user.set(mapOf("withdrawableBalance" to 25), SetOptions.merge())
        firestore.collection("app_config").document("withdrawal").set(mapOf("isAllowed" to true))
        // At 40 per mint an amount costs amount / 40 rounded up: 150 costs 4, 1000 costs 25 and
        // 1050 costs 27.
        firestore.collection("app_config").document("mint").set(mapOf("value" to 40))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_wallet
        idle()
        // The form is reached through the wallet, the way a user opens it, so back returns to the
        // wallet.
        ShadowView.clickOn(activity.findViewById(R.id.Withdraw))
        idle()
    }

    /**
     * Whatever fragment now fills the main container, so the same helper reads Withdrawal and
     * later Redeem.
     */
    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()
    private fun text(id: Int) = screen().findViewById<TextView>(id).text.toString()

    /** Taps the "₹amount" row of the amount dropdown. */
    private fun pick(amount: Int) {
        screen().findViewById<AutoCompleteTextView>(R.id.etAmount).showDropDown()
        val rows = shadowOf(RuntimeEnvironment.getApplication()).latestListPopupWindow
        // Assumes row n of the list holds ₹(50·n), so 150 selects row 3 and 1000 selects row 20;
        // the row is selected and then clicked so the form's item-click handling runs.
        rows.setSelection(amount / 50)
        idle()
        rows.performItemClick(amount / 50)
        idle()
    }

    private fun submitAndReadDialog(): String {
        ShadowView.clickOn(screen().findViewById(R.id.btnSubmitWithdraw))
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        // Returns the title and dismisses the dialog, so the next submit's dialog is the latest
        // one.
        return dialog.findViewById<TextView>(R.id.txtTitle).text.toString().also { dialog.dismiss() }
    }

    /**
     * Runs idle() before taking result, so the query has finished when the documents are read.
     */
    private fun withdrawals() = user.collection("withdrawals").get().also { idle() }.result.documents

    @Test
    fun validRequestIsSubmittedAndShowsInRedeem() {
        assertEquals("25", text(R.id.txtWithdrawable))
        ShadowView.clickOn(screen().findViewById(R.id.cardGoogle))
        pick(150)
        assertEquals("₹150", text(R.id.etAmount))
        // 150 / 40 is 3.75, rounded up to 4 mints.
        assertEquals("You will use: 4 Coins", text(R.id.txtTotalAmount))
        assertEquals("Request Submitted", submitAndReadDialog())
        // 25 − 4 = 21 left on the server after the request.
        assertEquals(21L, user.get().also { idle() }.result.getLong("withdrawableBalance"))
        // Exactly one request is stored, with its amount, method key, mint cost and pending
        // status.
        assertEquals(listOf(150L, "google_play", 4L, "pending"), withdrawals().single().let {
            listOf(it.getLong("amount"), it.getString("method"), it.getLong("mintAmount"), it.getString("status")) })

        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_more
        idle()
        // The history screen is reached from the More tab, found by its MORE tag, and must list
        // the new request in its first row.
        ShadowView.clickOn(activity.supportFragmentManager.findFragmentByTag("MORE")!!.requireView().findViewById(R.id.phistory))
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is Redeem)
        val row = screen().findViewById<RecyclerView>(R.id.rvPastWithdrawals).getChildAt(0)
        assertEquals(listOf("₹150", "Pending", "Redeem on Google Play"),
            listOf(R.id.txtAmount, R.id.txtStatus, R.id.txtMethod).map { row.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun methodThenAmountThenBalanceAreCheckedBeforeSending() {
        // With neither a method nor an amount chosen, the title names the method, so the method is
        // checked first.
        assertEquals("Select Method", submitAndReadDialog())
        ShadowView.clickOn(screen().findViewById(R.id.cardAmazon))
        assertEquals("Invalid Amount", submitAndReadDialog())

        pick(1050)
        // 1050 / 40 is 26.25, so 27 are needed against 25; the trailing space is part of the shown
        // text.
        assertEquals("Not enough balance (Need 27) ", text(R.id.txtTotalAmount))
        assertFalse(screen().findViewById<View>(R.id.btnSubmitWithdraw).isEnabled)

        // Enough when chosen, then the balance falls before the tap.
        pick(1000)
        assertTrue(screen().findViewById<View>(R.id.btnSubmitWithdraw).isEnabled)
        // The balance falls to 20 while 1000 still needs 25; after idle() the form sees the change
        // and disables submit.
        user.update("withdrawableBalance", 20)
        idle()
        assertEquals("Not enough balance (Need 25) ", text(R.id.txtTotalAmount))
        assertFalse(screen().findViewById<View>(R.id.btnSubmitWithdraw).isEnabled)
        // No request was sent at any step.
        assertTrue(withdrawals().isEmpty())
    }

    @Test
    fun serverRefusalIsShownAsErrorAndTheRequestCanBeSentAgain() {
        ShadowView.clickOn(screen().findViewById(R.id.cardGoogle))
        pick(1000)
        // The server's balance falls before this device hears of it: the server refuses.
        user.update("withdrawableBalance", 20)
        ShadowView.clickOn(screen().findViewById(R.id.btnSubmitWithdraw))
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Error", dialog.findViewById<TextView>(R.id.txtTitle).text.toString())
        assertEquals("Insufficient balance", dialog.findViewById<TextView>(R.id.txtMessage).text.toString())
        // A refused request leaves no document.
        assertTrue(withdrawals().isEmpty())
        dialog.dismiss()

        // The form stays usable: 150 costs 4, within the 20 left.
        pick(150)
        assertEquals("Request Submitted", submitAndReadDialog())
        assertEquals(150L, withdrawals().single().getLong("amount"))
    }

    @Test
    fun aSecondRequestCanBeSentAfterTheFirstSucceeds() {
        ShadowView.clickOn(screen().findViewById(R.id.cardGoogle))
        pick(150)
        assertEquals("Request Submitted", submitAndReadDialog())
        // The same choices submitted again send a second request instead of being blocked.
        assertEquals("Request Submitted", submitAndReadDialog())
        assertEquals(2, withdrawals().size)
        // 25 − 4 − 4 = 17.
        assertEquals(17L, user.get().also { idle() }.result.getLong("withdrawableBalance"))
    }

    @Test
    fun leavingBeforeTheAnswerKeepsTheRequestAndStopsTheBalanceListener() {
        ShadowView.clickOn(screen().findViewById(R.id.cardGoogle))
        pick(150)
        val oldBalance = screen().findViewById<TextView>(R.id.txtWithdrawable)
        // The click starts the request, and back is pressed before idle(), so the answer arrives
        // after the form has gone.
        screen().findViewById<View>(R.id.btnSubmitWithdraw).performClick()
        // The user goes back before the server answers.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // The request is written even though the form was left.
        assertEquals(150L, withdrawals().single().getLong("amount"))
        val shown = oldBalance.text.toString()
        // A later server change must not reach the old view, so the balance listener stopped when
        // the form was left.
        user.update("withdrawableBalance", 30)
        idle()
        assertEquals(shown, oldBalance.text.toString())
    }
}
