/*
 * Shows the signed-in user's wallet balances and runs an hourly, ad-gated mint bonus. Three
 * Firestore snapshot listeners are registered in onViewCreated and removed in onDestroyView. They
 * push the user's balances, the withdrawal switch and the month label into the views, and the
 * withdrawal flag they set decides whether the button opens Withdrawal or a locked dialog. The
 * bonus keeps its last claim time in the bonus_prefs SharedPreferences, and loadBonusState reads
 * it to show either the claim layout or a one-second Handler countdown. A click checks cooldown,
 * connectivity and ad readiness in turn, shows a rewarded ad and calls the claim function, then
 * stores the claim time and reloads the state.
 */
package com.ralvivel.user.bottomNavigation.wallet

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.ralvivel.user.R
import com.ralvivel.user.auth.FirebaseFunctionsHelper
import com.ralvivel.user.twoPlayer.RewardedAdManager

class Wallet : Fragment(R.layout.fragment_wallet) {

    private lateinit var txtTotalBalance: TextView
    private lateinit var txtTodayEarning: TextView
    private lateinit var txtMonthEarning: TextView
    private lateinit var dailyBonus: LinearLayout
    private lateinit var bonusLayout: LinearLayout
    private lateinit var countdownText: TextView
    private lateinit var txtWithdrawableBalance: TextView
    private lateinit var txtMonthLabel: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var btnWithdraw: View

    // Firebase
    private val auth = FirebaseAuth.getInstance()
    private val firestore = FirebaseFirestore.getInstance()


    /**
     * Registrations are kept so onDestroyView and refreshWallet can detach them; otherwise
     * callbacks would keep writing to views of a destroyed layout.
     */
    private var walletListener: ListenerRegistration? = null
    private var withdrawalListener: ListenerRegistration? = null
    private var monthListener: ListenerRegistration? = null
    /**
     * Written only by the withdrawal config listener and read by the withdraw click; it stays
     * false until the first snapshot arrives, so early taps show the locked dialog.
     */
    private var isWithdrawalAllowed = false
    private var info: ImageView? = null
    private var info2: ImageView? = null
    /**
     * Bound to the main looper so every countdown tick updates countdownText on the UI thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Holds the current tick so stopCountdown can cancel its pending post; it is replaced on each
     * startCountdown.
     */
    private var countdownRunnable: Runnable? = null
    /**
     * One hour in milliseconds (3,600,000), used both by the click check and by loadBonusState.
     */
    private val CLAIM_COOLDOWN = 60 * 60 * 1000L

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Views
        txtTotalBalance = view.findViewById(R.id.txtTotalBalance)
        txtTodayEarning = view.findViewById(R.id.txtTodayEarning)
        txtMonthEarning = view.findViewById(R.id.txtMonthEarning)
        txtWithdrawableBalance = view.findViewById(R.id.txtWithdrawableBalance)
        txtMonthLabel = view.findViewById(R.id.txtMonthLabel)
        swipeRefresh = view.findViewById(R.id.swipeRefresh)
        btnWithdraw = view.findViewById(R.id.Withdraw)

        // REALTIME FETCH
        startWalletListener()
        listenWithdrawalStatus()

        listenMonthFromCloud()
        // Binds the bonus views itself, so dailyBonus, bonusLayout and countdownText are only
        // usable after this call.
        setupDailyBonus(view)

        swipeRefresh.setOnRefreshListener {
            refreshWallet()
        }
        swipeRefresh.setColorSchemeResources(
            R.color.blue
        )

        // The button stays clickable even when locked (only its alpha drops), so the flag is
        // checked here on every tap.
        btnWithdraw.setOnClickListener {
            if (!isWithdrawalAllowed) {
                // Withdrawal not allowed
                showWithdrawalLockedMessage()
                return@setOnClickListener
            }

            // Proceed to withdrawal screen
            parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, Withdrawal())
                .addToBackStack(null)
                .commit()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        walletListener?.remove()
        withdrawalListener?.remove()
        monthListener?.remove()
        // Cancels the pending tick; without it the runnable would keep reposting itself and
        // updating a detached text view.
        stopCountdown()
    }

    // ================= REALTIME WALLET =================

    private fun startWalletListener() {

        // With no signed-in user, no listener is attached and the balance texts keep their layout
        // values.
        val uid = auth.uid ?: return
        val userRef = firestore.collection("users").document(uid)

        // Fires once with the current document and again on every change, so all four numbers stay
        // live without polling; error callbacks are ignored.
        walletListener = userRef.addSnapshotListener { snapshot, _ ->

            if (snapshot == null || !snapshot.exists()) return@addSnapshotListener

            // Read as Timestamp
            val cloudTimestamp = snapshot.getTimestamp("lastUpdated") ?: Timestamp.now()


            // Missing fields show as 0 through the ?: 0.0 fallback.
            txtTodayEarning.text = formatValue(snapshot.getDouble("todayEarning") ?: 0.0)
            txtMonthEarning.text = formatValue(snapshot.getDouble("monthlyEarning") ?: 0.0)

            txtTotalBalance.text = formatValue(snapshot.getDouble("balance") ?: 0.0)
            txtWithdrawableBalance.text =
                formatValue(snapshot.getDouble("withdrawableBalance") ?: 0.0)
        }
    }

    private fun listenWithdrawalStatus() {

        val docRef = firestore
            .collection("app_config")
            .document("withdrawal")

        // A null snapshot (error or deleted document) or a missing or non-true isAllowed field all
        // yield false, because only an exact true passes the == true test.
        withdrawalListener = docRef.addSnapshotListener { snapshot, _ ->
            isWithdrawalAllowed = snapshot?.getBoolean("isAllowed") == true

            // visual disable
            btnWithdraw.alpha = if (isWithdrawalAllowed) 1f else 0.6f
        }
    }

    private fun listenMonthFromCloud() {

        val docRef = firestore
            .collection("app_config")
            .document("month")

        // Shows "..." while the document or its currentMonth field is absent.
        monthListener = docRef.addSnapshotListener { snapshot, _ ->
            val month = snapshot?.getString("currentMonth") ?: "..."
            txtMonthLabel.text = month
        }
    }

    private fun showWithdrawalLockedMessage() {

        // The first 19 characters ("Redemption Locked" plus two newlines) are styled bold and red
        // as a title, and the remainder from index 19 to the end is grey.
        val message = SpannableString(
            "Redemption Locked\n\n" +
                    "Redemption are currently locked.\n\n" +
                    "Mini Week has not started yet. " +
                    "You will be notified once redemption is allowed.\n\n" +
                    "For more information read the Terms & Conditions."
        )

        // Title
        message.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            "Redemption Locked\n\n".length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        message.setSpan(
            ForegroundColorSpan(Color.RED),
            0,
            "Redemption Locked\n\n".length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // Rest of text
        message.setSpan(
            ForegroundColorSpan(Color.GRAY),
            "Redemption Locked\n\n".length,
            message.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val dialog = AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton("OK", null)
            .create()

        dialog.show()

        // The positive button only exists after show(), so this colouring must follow
        // dialog.show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(Color.parseColor("#33B5E5"))

        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_card_modern)
    }


    /**
     * Re-registering yields a fresh snapshot through the listener; the spinner is cleared at once
     * instead of waiting for that data.
     */
    private fun refreshWallet() {
        walletListener?.remove()          // stop old listener
        startWalletListener()             // start fresh one
        swipeRefresh.isRefreshing = false // stop loader
    }

    /**
     * toInt truncates toward zero, so 12.9 shows "12" and -3.7 shows "-3"; a null becomes "0".
     */
    private fun formatValue(value: Double?): String {
        val v = value ?: 0.0
        return "${v.toInt()}"
    }

    // =====================================================================



    private fun info(){
        // Explains the monthly earning figure in a dialog built and styled the same way as the
        // withdrawal-lock dialog.
        val message = SpannableString(
            "These are current month earnings.\n\n" +
                    "It will become redeemable on first day of next month.\n\n" +
                    "For more information read the Terms & Conditions."
        )

        message.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            "".length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        message.setSpan(
            ForegroundColorSpan(Color.BLACK),
            0,
            "".length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // Body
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

        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(Color.parseColor("#33B5E5"))

        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_card_modern)
    }

    private fun info2() {

        // Explains the withdrawable balance in a dialog with the same grey body text, button
        // colour and card background as the other dialogs.
        val message = SpannableString(
            "These are redeemable balance.\n\n" +
                    "All the mints you earned before current month are redeemable.\n\n" +
                    "You can redeem these mints for Google play/Amazon pay Gift Cards. "
        )

        message.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            "".length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        message.setSpan(
            ForegroundColorSpan(Color.BLACK),
            0,
            "".length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // Body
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

        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(Color.parseColor("#33B5E5"))

        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_card_modern)
    }

    private fun setupDailyBonus(view: View) {

        dailyBonus = view.findViewById(R.id.dailyBonus)
        bonusLayout = view.findViewById(R.id.bonusLayout)
        countdownText = view.findViewById(R.id.countdownText)

        loadBonusState()
        // Loading starts before any tap so an ad is more likely ready when the user claims.
        RewardedAdManager.preload(requireContext())

        dailyBonus.setOnClickListener {

            // frozen UI
            if (!dailyBonus.isClickable) {
                Toast.makeText(requireContext(), "Already claimed", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // cooldown check
            val prefs = requireContext().getSharedPreferences("bonus_prefs", 0)
            val lastClaim = prefs.getLong("last_bonus_claim", 0L)
            val now = System.currentTimeMillis()

            // With no stored claim, lastClaim is 0 and the difference is far above an hour, so a
            // first claim always passes this check.
            if (now - lastClaim < CLAIM_COOLDOWN) {
                Toast.makeText(requireContext(), "Reward not ready yet", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // internet check
            if (!isInternetAvailable()) {
                Toast.makeText(requireContext(), "No internet connection", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // ad preload check
            if (!RewardedAdManager.isReady()) {
                Toast.makeText(requireContext(), "Ad loading...", Toast.LENGTH_SHORT).show()
                RewardedAdManager.preload(requireContext())
                return@setOnClickListener
            }

            // freeze UI
            dailyBonus.isClickable = false

            // show ad, then reward; an ad closed without its reward unfreezes the button
            RewardedAdManager.show(requireActivity(), { dailyBonus.isClickable = true }) {

                // The first callback handles success and the second receives an error message;
                // both may run after the fragment is detached, hence the isAdded checks.
                FirebaseFunctionsHelper.claimHourlyMint(
                    {

                        // The click time is stored rather than the completion time, so the hour
                        // counts from the tap; the write precedes the isAdded check so the
                        // cooldown is saved even if the screen is gone.
                        prefs.edit()
                            .putLong("last_bonus_claim", now)
                            .apply()
                        if (!isAdded) return@claimHourlyMint

                        Toast.makeText(
                            requireContext(),
                            "Mint claimed",
                            Toast.LENGTH_SHORT
                        ).show()

                        // Re-reads the fresh timestamp, which hides the claim layout and starts a
                        // one-hour countdown.
                        loadBonusState()
                    },
                    { msg ->
                        dailyBonus.isClickable = true
                        if (!isAdded) return@claimHourlyMint
                        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
                    }
                )
            }
        }
    }

    /* ---------- STATE ---------- */

    internal fun loadBonusState() {

        // Re-derives the UI purely from the stored time, so the same call works on first display,
        // after a claim and when the countdown ends.
        val prefs = requireContext().getSharedPreferences("bonus_prefs", 0)
        val lastClaim = prefs.getLong("last_bonus_claim", 0L)
        val now = System.currentTimeMillis()

        // Example: a claim 50 minutes ago gives 3,600,000 - 3,000,000 = 600,000 ms, so the
        // countdown starts at 10:00.
        val remaining = CLAIM_COOLDOWN - (now - lastClaim)

        if (remaining <= 0) {
            // READY TO CLAIM
            dailyBonus.isClickable = true
            bonusLayout.visibility = View.VISIBLE
            countdownText.visibility = View.GONE
            stopCountdown()
        } else {
            // COOLDOWN
            bonusLayout.visibility = View.GONE
            countdownText.visibility = View.VISIBLE
            startCountdown(remaining)
        }
    }

    /* ---------- COUNTDOWN ---------- */

    private fun startCountdown(timeLeft: Long) {

        // Cancels any earlier loop so two runnables never update the same text at the same time.
        stopCountdown()

        countdownRunnable = object : Runnable {
            // Counts down from its own copy rather than the clock; loadBonusState re-checks
            // against real time when it reaches zero.
            var remaining = timeLeft

            override fun run() {

                // Example: 90,500 ms gives 90 whole seconds, so minutes 1 and seconds 30, shown as
                // "Next mint in 01:30".
                val minutes = (remaining / 1000) / 60
                val seconds = (remaining / 1000) % 60

                countdownText.text =
                    String.format("Next mint in %02d:%02d", minutes, seconds)

                // The zero frame is drawn before this check, and loadBonusState then either shows
                // the claim layout or restarts the countdown if time is still left.
                if (remaining <= 0) {
                    loadBonusState()
                    return
                }

                remaining -= 1000
                // Reposts itself each second; only stopCountdown or the zero branch above ends the
                // loop.
                handler.postDelayed(this, 1000)
            }
        }

        // The first tick is posted immediately, so the text is correct at once instead of after
        // one second.
        handler.post(countdownRunnable!!)
    }

    private fun stopCountdown() {
        countdownRunnable?.let { handler.removeCallbacks(it) }
    }


    /* ---------- HELPERS ---------- */

    private fun isInternetAvailable(): Boolean {
        val cm = requireContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // A missing active network or missing capabilities both count as offline.
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false

        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

}
