/*
 * Referral screen. onViewCreated binds the views, wires the copy, WhatsApp, share and apply-code
 * buttons, and starts observeUserData, a Firestore listener on the user's document that fills the
 * referral code and earnings. Copy and both share paths read the code back from tvReferralCode, so
 * they send whatever the listener last wrote, or the layout's text before the first snapshot.
 * Pull-to-refresh removes the registrations and starts observing again, and onDestroyView removes
 * them before the view goes.
 */
package com.ralvivel.user.bottomNavigation.refer

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.ralvivel.user.R
import com.ralvivel.user.auth.FirebaseFunctionsHelper

class Referral : Fragment(R.layout.fragment_referral) {

    private lateinit var tvReferralCode: TextView
    private lateinit var tvEarnings: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout

    private var emptyView: TextView? = null

    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()

    /**
     * Holds the registration from observeUserData; it is removed before each refresh replaces it.
     */
    private var userListener: ListenerRegistration? = null
    private var referredListener: ListenerRegistration? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tvReferralCode = view.findViewById(R.id.tvReferralCode)
        tvEarnings = view.findViewById(R.id.tvEarnings)
        swipeRefresh = view.findViewById(R.id.swipeRefresh)

        val btnCopy: ImageButton = view.findViewById(R.id.btnCopy)
        val btnWhatsapp: Button = view.findViewById(R.id.btnWhatsapp)
        val btnShare: Button = view.findViewById(R.id.btnShare)

        btnCopy.setOnClickListener {
            // Copies the displayed text as it stands, so a user document without referralCode
            // copies the eight-dash placeholder.
            copyCode(tvReferralCode.text.toString())
        }

        btnWhatsapp.setOnClickListener { inviteWhatsapp() }
        btnShare.setOnClickListener { shareLink() }

        val etReferralCode: EditText = view.findViewById(R.id.etReferralCode)
        // The code is trimmed, so spaces around a pasted code are not sent, and the field is
        // cleared only on success, so a rejected code can be corrected.
        view.findViewById<Button>(R.id.btnApplyReferral).setOnClickListener {
            // An answer that comes after the screen has gone shows nothing.
            FirebaseFunctionsHelper.applyReferral(etReferralCode.text.toString().trim(), onSuccess = {
                if (!isAdded) return@applyReferral
                Toast.makeText(requireContext(), "Referral applied", Toast.LENGTH_SHORT).show()
                etReferralCode.text.clear()
            }, onError = { if (isAdded) Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show() })
        }

        swipeRefresh.setOnRefreshListener {
            refreshData()
        }

        swipeRefresh.setColorSchemeResources(R.color.green_primary)

        observeUserData()


    }

    private fun refreshData() {
        // The old registrations are removed before new ones are made, so two listeners never write
        // to the same views.
        userListener?.remove()
        referredListener?.remove()

        observeUserData()

        // The spinner stops at once rather than when data arrives, because the new listener's
        // first snapshot comes asynchronously.
        swipeRefresh.isRefreshing = false
    }

    // 🔥 Hamari User Data
    private fun observeUserData() {

        val currentUser = auth.currentUser

        // With no signed-in user no listener is started, and the texts keep their layout values.
        val uid = currentUser?.uid ?: return

        userListener = db.collection("users")
            .document(uid)
            .addSnapshotListener { snapshot, _ ->

                if (snapshot != null && snapshot.exists()) {

                    // Referral Code
                    tvReferralCode.text = snapshot.getString("referralCode") ?: "--------"

                    // Earnings Mints
                    tvEarnings.text = (snapshot.getLong("referralEarnings") ?: 0L).toString()

                }
            }
    }

    private fun copyCode(code: String) {
        val clipboard = requireContext()
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        clipboard.setPrimaryClip(ClipData.newPlainText("Referral Code", code))

        Toast.makeText(
            requireContext(),
            "Referral Code Copied",
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun inviteWhatsapp() {

        val code = tvReferralCode.text.toString()

        // The referrer parameter is percent-encoded, so %3D stands for '='; a code ABC123 gives
        // referrer=referral_code%3DABC123.
        val referralLink =
            "https://play.google.com/store/apps/details?id=com.minimint.user&referrer=referral_code%3D$code"

        // trimIndent drops the blank first line and the common indent, but the whitespace-only
        // line after it stays as an empty line, so this message starts with one blank line, unlike
        // the one in shareLink.
        val message = """
        
        Hey👋

        I found a rewards app called MiniMint where you can earn Mints in multiple ways and redeem them for exciting rewards.

        ✨ Ways to Earn Mints:
        • Play fun games like Snake, Block Puzzle & Knife Hit
        • Complete tasks and offers
        • Participate in surveys
        • Explore high-payout earning opportunities

        🎁 New User Bonus

        Sign up using my referral code and get 10 FREE Mints instantly.

        Referral Code: $code

        ✅ No deposits required
        ✅ Free to join
        ✅ Multiple ways to earn
        ✅ Redeem Mints for rewards

        Start with your free bonus, earn more Mints, and unlock rewards along the way!

        Download Now 👇
        $referralLink
    """.trimIndent()

        val intent = Intent(Intent.ACTION_SEND)

        intent.type = "text/plain"

        intent.putExtra(Intent.EXTRA_TEXT, message)

        // Limited to this one package; if it is not installed, startActivity throws
        // ActivityNotFoundException, which is caught and told in a toast.
        intent.setPackage("com.whatsapp")

        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), "WhatsApp not installed", Toast.LENGTH_SHORT).show()
        }
    }

    private fun shareLink() {
        val code = tvReferralCode.text.toString()

        // Hamara Referral Link
        val referralLink =
            "https://play.google.com/store/apps/details?id=com.minimint.user&referrer=referral_code%3D$code"

        val message = """
        Hey👋

        I found a rewards app called MiniMint where you can earn Mints in multiple ways and redeem them for exciting rewards.

        ✨ Ways to Earn Mints:
        • Play fun games like Snake, Block Puzzle & Knife Hit
        • Complete tasks and offers
        • Participate in surveys
        • Explore high-payout earning opportunities

        🎁 New User Bonus

        Sign up using my referral code and get 10 FREE Mints instantly.

        Referral Code: $code

        ✅ No deposits required
        ✅ Free to join
        ✅ Multiple ways to earn
        ✅ Redeem Mints for rewards

        Start with your free bonus, earn more Mints, and unlock rewards along the way!

        Download Now 👇
        $referralLink
    """.trimIndent()

        // Unlike inviteWhatsapp, no package is set and a chooser is shown, so any app that takes
        // plain text can receive it.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"

            putExtra(Intent.EXTRA_TEXT, message)
        }

        startActivity(Intent.createChooser(intent, "Share via"))
    }

    override fun onDestroyView() {
        // The registrations are removed before super.onDestroyView, so no snapshot writes to views
        // that are being torn down.
        userListener?.remove()
        referredListener?.remove()
        super.onDestroyView()
    }
}
