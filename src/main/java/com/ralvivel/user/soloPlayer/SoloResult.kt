/*
 * Shows the outcome of a solo game from the GAME, SCORE and TARGET_SCORE extras and, when the
 * target was met, offers a daily mint reward behind a rewarded ad. onCreate binds views, preloads
 * an ad, sets the result texts and wires the buttons, then asks the server whether a claim is
 * still allowed, which can hide the claim controls again. A claim runs in order through the lock
 * check, network check, ad readiness, the ad itself and the server call, with the button's
 * clickable flag as the lock across those asynchronous steps. Rematch returns through the loading
 * screen with the same game.
 */
package com.ralvivel.user.soloPlayer

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ralvivel.user.R
import com.ralvivel.user.auth.FirebaseFunctionsHelper
import com.ralvivel.user.twoPlayer.RewardedAdManager

class SoloResult : AppCompatActivity() {

    private lateinit var titleText: TextView
    private lateinit var subTitleText: TextView
    private lateinit var myScoreText: TextView
    private lateinit var targetScoreText: TextView

    private lateinit var claimMintText: TextView
    private lateinit var claimMintBtn: Button

    private lateinit var rematchBtn: Button
    private lateinit var backBtn: Button

    private var game = ""
    private var score = 0
    private var targetScore = 150
    private var targetReached = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_solo_result)

        // bind UI
        titleText = findViewById(R.id.titleText)
        subTitleText = findViewById(R.id.subTitleText)
        myScoreText = findViewById(R.id.myScoreText)
        targetScoreText = findViewById(R.id.targetScoreText)

        claimMintText = findViewById(R.id.claimMintText)
        claimMintBtn = findViewById(R.id.claimMintBtn)

        rematchBtn = findViewById(R.id.rematchBtn)
        backBtn = findViewById(R.id.backBtn)

        makeFullScreen()

        // read intent
        game = intent.getStringExtra("GAME") ?: "snake"
        // Missing extras give score 0 and target 150, so a bare launch shows TRY AGAIN.
        score = intent.getIntExtra("SCORE", 0)
        targetScore = intent.getIntExtra("TARGET_SCORE", 150)

        // Loading starts here so an ad may already be ready when the claim button is tapped.
        RewardedAdManager.preload(this)

        setupResult()
        setupButtons()
        checkClaimAvailability()

    }

    // ================= RESULT =================

    private fun setupResult() {

        myScoreText.text = score.toString()
        targetScoreText.text = "Target Score: $targetScore"

        // Equal counts as reached: a score of 250 against a target of 250 gives true.
        targetReached = score >= targetScore

        if (targetReached) {

            titleText.text = "CONGRATULATIONS 🎉"
            subTitleText.text = "You reached the target score!"

            claimMintText.text = "+1 Mint 🪙"

        } else {

            titleText.text = "TRY AGAIN 😔"
            subTitleText.text = "Reach the target score to earn rewards"

            claimMintText.visibility = View.GONE
            claimMintBtn.visibility = View.GONE
        }
    }

    // ================= BUTTONS =================

    private fun setupButtons() {

        rematchBtn.setOnClickListener {

            // Rematch needs a connection; without one it shows a toast and stays on this screen.
            if (!isInternetAvailable()) {

                Toast.makeText(
                    this,
                    "No internet connection",
                    Toast.LENGTH_SHORT
                ).show()

                return@setOnClickListener
            }

            // Only GAME is forwarded; the loading screen derives the target score again from the
            // game type.
            openSoloLoading()
        }

        backBtn.setOnClickListener {
            finish()
        }

        // isClickable acts as the claim lock: it is cleared just before the ad is shown, set back
        // to true by the first lambda given to show or by a server error, and left false after
        // success, when the button is also disabled. The trailing lambda of show runs the server
        // claim for this game.
        claimMintBtn.setOnClickListener {

// ================= PREVENT MULTIPLE CLICKS =================

            if (!claimMintBtn.isClickable) {

                Toast.makeText(
                    this,
                    "Already claimed",
                    Toast.LENGTH_SHORT
                ).show()

                return@setOnClickListener
            }

// ================= INTERNET CHECK =================

            if (!isInternetAvailable()) {

                Toast.makeText(
                    this,
                    "No internet connection",
                    Toast.LENGTH_SHORT
                ).show()

                return@setOnClickListener
            }

// ================= AD CHECK =================

            if (!RewardedAdManager.isReady()) {

                Toast.makeText(
                    this,
                    "Ad loading...",
                    Toast.LENGTH_SHORT
                ).show()

                // Starts another load so a later tap may find an ad ready.
                RewardedAdManager.preload(this)

                return@setOnClickListener
            }

// ================= IMMEDIATE UI LOCK =================

            claimMintBtn.isClickable = false

// ================= SHOW AD =================

            RewardedAdManager.show(this, { claimMintBtn.isClickable = true }) {

// ================= SERVER CLAIM =================

                FirebaseFunctionsHelper.claimSoloMint(
                    game = game,
                    onSuccess = {

                        claimMintBtn.isEnabled = false
                        claimMintBtn.text = "Mint Claimed"

                        Toast.makeText(
                            this,
                            "Mint claimed",
                            Toast.LENGTH_SHORT
                        ).show()
                    },
                    onError = {

                        claimMintBtn.isClickable = true
                        Toast.makeText(
                            this,
                            "Claim failed",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                )
            }
        }

    }

    /**
     * Checks only that the active network declares internet capability, not that a server answers;
     * no active network or no capabilities gives false.
     */
    private fun isInternetAvailable(): Boolean {

        val connectivityManager =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        val network =
            connectivityManager.activeNetwork ?: return false

        val capabilities =
            connectivityManager.getNetworkCapabilities(network)
                ?: return false

        return capabilities.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_INTERNET
        )
    }
    // ================= FULLSCREEN =================

    private fun makeFullScreen() {

        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    // --- Open Loading ---
    private fun openSoloLoading() {
        val intent = Intent(this, SoloLoadingActivity::class.java)
        intent.putExtra("GAME", game)
        startActivity(intent)
        // Finishing this result screen means back from the new game does not land here.
        finish()
    }

    private fun checkClaimAvailability(){

        // Nothing to check when the target was missed, since setupResult already hid the claim
        // controls.
        if(!targetReached) return

        // The answer is applied inside runOnUiThread, so the views change on the main thread
        // whatever thread the callback arrives on; false hides the claim controls.
        FirebaseFunctionsHelper.canClaimSoloMint { canClaim ->

            runOnUiThread {

                if(canClaim){

                    claimMintBtn.visibility = View.VISIBLE
                    claimMintText.visibility = View.VISIBLE

                }else{

                    claimMintBtn.visibility = View.GONE
                    claimMintText.visibility = View.GONE

                    // Replaces the congratulation subtitle so the hidden claim button has an
                    // explanation.
                    subTitleText.text =
                        "Daily reward limit reached.\nCome back tomorrow!"
                }
            }

        }

    }
}
