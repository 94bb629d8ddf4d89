/*
 * Shows a gift-card withdrawal screen. The user picks a card method and a rupee amount, the amount
 * is converted into coins, and a request goes to FirebaseFunctionsHelper.requestWithdrawal. Two
 * Firestore snapshot listeners feed the state that updateMintText reads: one supplies the user's
 * withdrawableBalance and the other the app_config/mint value. Each time the balance, the mint
 * value or the amount changes, updateMintText recomputes the coin cost and enables or disables the
 * submit button. The bottom navigation is hidden while the view exists, and the listeners are
 * removed when the view is destroyed.
 */
package com.ralvivel.user.bottomNavigation.wallet

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.card.MaterialCardView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.ralvivel.user.R
import com.ralvivel.user.auth.FirebaseFunctionsHelper

import kotlin.math.ceil

class Withdrawal : Fragment(R.layout.fragment_withdrawal) {

    private val auth = FirebaseAuth.getInstance()
    private val firestore = FirebaseFirestore.getInstance()

    /**
     * balance is the user's withdrawableBalance. mintValue is the rupee value of one coin, since
     * cost is amount / mintValue. selectedAmount is in rupees.
     */
    private var balance = 0.0
    private var mintValue = 1.0
    private var selectedAmount = 100

    private var mintListener: ListenerRegistration? = null
    private var pastListener: ListenerRegistration? = null
    private var userListener: ListenerRegistration? = null

    private lateinit var swipeRfresh:SwipeRefreshLayout
    private lateinit var txtWithdrawable:TextView;private lateinit var cardAmazon:MaterialCardView
    private lateinit var txtTotalAmount:TextView;private lateinit var cardGoogle:MaterialCardView
    private lateinit var btnSubmit:Button;private lateinit var etAmount:AutoCompleteTextView
    private lateinit var info:ImageView
    private lateinit var txtMintValue:TextView
    /**
     * This stays empty until a card is tapped, and submitWithdrawal refuses an empty method.
     * submitting blocks repeat taps while a request is in flight.
     */
    private var selectedMethod = ""
    private var submitting = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The bottom navigation is hidden for this screen and made visible again in onDestroyView.
        requireActivity().findViewById<View>(R.id.bottom_navigation)?.visibility = View.GONE
        txtWithdrawable = view.findViewById(R.id.txtWithdrawable)
        txtTotalAmount = view.findViewById(R.id.txtTotalAmount)
        btnSubmit = view.findViewById(R.id.btnSubmitWithdraw)
        etAmount = view.findViewById(R.id.etAmount)
        info = view.findViewById(R.id.info2)
        swipeRfresh = view.findViewById(R.id.swipeRefresh)

        cardGoogle = view.findViewById(R.id.cardGoogle)
        cardAmazon = view.findViewById(R.id.cardAmazon)

        swipeRfresh.setOnRefreshListener {
            refresh()
        }
        swipeRfresh.setColorSchemeResources(R.color.blue)
        // Both listeners deliver their data later. setupAmountDropdown runs updateMintText at once
        // with balance 0.0 and mintValue 1.0. With amount 0 that gives 0 coins, and because 0 >
        // 0.0 is false the button starts enabled.
        loadUserData()
        listenMintValue()
        setupAmountDropdown()

        btnSubmit.setOnClickListener {
            if (!submitting) {
                submitWithdrawal()
            }
        }
        info.setOnClickListener {
            info2()
        }
        cardAmazon.setOnClickListener {
            updateSelection(cardAmazon)
        }
        cardGoogle.setOnClickListener {
            updateSelection(cardGoogle)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removing the listeners stops snapshot callbacks from writing into views of a destroyed
        // layout.
        mintListener?.remove()
        pastListener?.remove()
        userListener?.remove()
        requireActivity().findViewById<View>(R.id.bottom_navigation)?.visibility = View.VISIBLE
    }

    private fun refresh() {
        loadUserData()
        // The spinner stops at once, because the fresh data arrives later through the snapshot
        // listener.
        swipeRfresh.isRefreshing = false
    }

    // ================= USER BALANCE =================
    private fun loadUserData() {
        val uid = auth.uid ?: return
        // The previous registration is removed first, so repeated refreshes don't stack several
        // listeners on the same document.
        userListener?.remove()
        userListener = firestore.collection("users").document(uid)
            .addSnapshotListener { doc, _ ->
                if (doc != null && doc.exists()) {
                    // A missing field reads as 0.0, so any positive amount then shows as not
                    // enough balance.
                    balance = doc.getDouble("withdrawableBalance") ?: 0.0
                    txtWithdrawable.text = formatValue(balance)
                    updateMintText()
                }
            }
    }

    // ================= MINT VALUE =================
    private fun listenMintValue() {
        mintListener = firestore.collection("app_config").document("mint")
            .addSnapshotListener { doc, _ ->

                if (doc != null && doc.exists()) {
                    // A missing field keeps the divisor at 1.0, so one coin equals one rupee. A
                    // stored 0 would make any positive amount cost Int.MAX_VALUE coins after
                    // ceil().toInt().
                    mintValue = doc.getDouble("value") ?: 1.0
                    updateMintText()
                }
            }
    }

    // ================= WITHDRAWAL =================
    private fun submitWithdrawal() {
        if (!isInternetAvailable()) {
            Toast.makeText(requireContext(), "No internet connection", Toast.LENGTH_SHORT).show()
            return
        }

        // An Int divided by a Double gives a Double, and ceil rounds any fraction up. For example,
        // 100 / 3.0 = 33.33, which becomes 34 coins.
        val coinRequired = ceil(selectedAmount / mintValue).toInt()

        // The checks run in order: method first, then a zero amount (the ₹0 default), then the
        // balance. The balance check repeats the button state from updateMintText at the moment of
        // the tap.
        when {
            selectedMethod.isEmpty() -> {
                showDialog("Select Method","Please select gift card.")
                return
            }
            coinRequired <= 0 -> {
                showDialog("Invalid Amount","Please select a valid amount.")
                return
            }
            coinRequired > balance -> {
                showDialog("Insufficient Balance","You need $coinRequired mints.")
                return
            }
        }

        // Both the flag and the disabled button hold off a second request. Each callback clears
        // the flag, and updateMintText then re-enables the button only if the balance still covers
        // the cost.
        submitting = true
        btnSubmit.isEnabled = false

        // In each callback the submitting flag is reset before the isAdded check, so it is cleared
        // even when the fragment has already left its activity. UI updates are skipped in that
        // case.
        FirebaseFunctionsHelper.requestWithdrawal(
            amount = selectedAmount,
            method = selectedMethod,
            mintsRequired = coinRequired,

            onSuccess = {
                submitting = false
                if (!isAdded) return@requestWithdrawal
                updateMintText()
                showDialog(
                    "Request Submitted",
                    "Your redemption request has been submitted successfully."
                )
            },

            onError = {
                submitting = false
                if (!isAdded) return@requestWithdrawal
                updateMintText()
                showDialog(
                    "Error",
                    it
                )
            }
        )
    }

    private fun showDialog(title: String, message: String) {

        val dialogView = layoutInflater.inflate(R.layout.dialog_messege, null)

        val txtTitle = dialogView.findViewById<TextView>(R.id.txtTitle)
        val txtMessage = dialogView.findViewById<TextView>(R.id.txtMessage)
        val btnOk = dialogView.findViewById<View>(R.id.btnOk)

        txtTitle.text = title
        txtMessage.text = message

        // Red is chosen by a case-insensitive substring match on the title. "Invalid Amount",
        // "Insufficient Balance" and "Error" get red; "Select Method" and "Request Submitted" get
        // blue.
        val
                color = when {
            title.contains("Invalid", true) -> R.color.red
            title.contains("Insufficient", true) -> R.color.red
            title.contains("Error", true) -> R.color.red
            else -> R.color.blue
        }
        txtTitle.setTextColor(txtTitle.resources.getColor(color, null))

        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()

        // Clearing the window background leaves only the inflated dialog layout visible.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        btnOk.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }
    // ================= FORMATTER =================
    private fun formatValue(value: Double): String {
        // Whole numbers drop the trailing ".0": 250.0 shows as "250", while 12.5 stays "12.5".
        return if (value % 1 == 0.0) {
            value.toInt().toString()
        } else {
            value.toString()
        }
    }

    // ================= DROPDOWN =================
    private fun setupAmountDropdown() {
        // This gives 201 entries: ₹0, ₹50, and so on up to ₹10000.
        val list = (0..10000 step 50).map { "₹$it" }

        val adapter = ArrayAdapter(
            requireContext(),
            R.layout.item_dropdown,
            list
        )

        etAmount.setAdapter(adapter)
        // Passing false sets the text without filtering the dropdown. selectedAmount is then reset
        // to 0 to match the shown ₹0, replacing the field's initial 100.
        etAmount.setText("₹0", false)
        selectedAmount = 0
        updateMintText()

        etAmount.setOnItemClickListener { _, _, pos, _ ->
            selectedAmount = list[pos].replace("₹", "").toInt()
            updateMintText()
        }
    }

    private fun updateMintText() {
        val coinRequired = ceil(selectedAmount / mintValue).toInt()

        when {
            // The Int cost is compared with the Double balance, and an equal balance passes. For
            // example, a cost of 34 with a balance of 40.0 enables the button.
            coinRequired > balance -> {
                txtTotalAmount.text = "Not enough balance (Need $coinRequired) "
                txtTotalAmount.setTextColor(resources.getColor(R.color.red, null))
                btnSubmit.isEnabled = false
            }
            else -> {
                txtTotalAmount.text = "You will use: $coinRequired Coins"
                txtTotalAmount.setTextColor(resources.getColor(R.color.grey_600, null))
                btnSubmit.isEnabled = true
            }
        }
    }

    private fun info2(){
        val message = SpannableString(
            "You will recieve your code within 2-3 business days\n\n" +
                    "You can track your redemption at redemption history"

        )

        // Bold + Black
        message.setSpan(
            StyleSpan(Typeface.BOLD),
            0, "".length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        message.setSpan(
            ForegroundColorSpan(Color.BLACK),
            0, "".length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // Rest text
        message.setSpan(
            ForegroundColorSpan(Color.GRAY),
            "".length,
            message.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val dialog = AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton("OK", null)
            .create()

        dialog.show()

        // The positive button only exists once the dialog is shown, so its colour is set after
        // show().
        val btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        btnOk.setTextColor(Color.parseColor("#33B5E5"))
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_card_modern)
    }
    // ================= INTERNET CHECK =================
    private fun isInternetAvailable(): Boolean {
        val cm =
            requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // With no active network, or no capabilities for it, the check returns false.
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false

        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Exactly one card ends up checked. Any card other than cardAmazon maps to "google_play".
     */
    fun updateSelection(selectedCard: MaterialCardView) {
        cardAmazon.isChecked = selectedCard == cardAmazon
        cardGoogle.isChecked = selectedCard == cardGoogle

        // Save selected method
        selectedMethod = if (selectedCard == cardAmazon) "amazon" else "google_play"
    }
}
