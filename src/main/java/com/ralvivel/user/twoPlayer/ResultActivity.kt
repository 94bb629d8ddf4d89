/*
 * Shows the outcome of a finished two-player match and lets the player claim a reward, start a
 * rematch or go back. onCreate binds the views, reads the match id, game type and player side from
 * the launching intent, then attaches a Firestore snapshot listener to the match document. These
 * steps run in that order because the listener needs matchId and writes into the bound views. The
 * listener fills the screen once, when both scores exist, and then detaches. A winner can claim a
 * mint only after watching a rewarded ad through RewardedAdManager, which then calls
 * FirebaseFunctionsHelper.claimMultiplayerMint.
 */
package com.ralvivel.user.twoPlayer

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.ralvivel.user.R
import com.ralvivel.user.auth.FirebaseFunctionsHelper

class ResultActivity : AppCompatActivity() {

    private val db = FirebaseFirestore.getInstance()
    /**
     * Kept so the listener can detach itself once the result is shown, and so onDestroy can detach
     * it if the screen closes first.
     */
    private var resultListener: ListenerRegistration? = null

    private lateinit var matchId: String
    private lateinit var gameType: String
    private var myScore = 0L
    /**
     * Picks which of score1 and score2 belongs to this player; it is false when the extra is
     * absent.
     */
    private var isPlayer1 = false


    private lateinit var titleText: TextView
    private lateinit var subTitleText: TextView
    private lateinit var myScoreText: TextView
    private lateinit var opponentScoreText: TextView
    private lateinit var claimMintText: TextView
    private lateinit var rematchBtn: Button
    private lateinit var backBtn: Button
    private lateinit var claimMintBtn: Button

    private var isWinner = false
    /**
     * Set on the first snapshot that has both scores, so any later snapshot leaves the shown
     * result untouched.
     */
    private var resultLocked = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)

        makeFullScreen()
        bindViews()
        readIntent()
        listenForResult()
        setupButtons()
    }

    override fun onDestroy() {
        super.onDestroy()
        resultListener?.remove()
    }


    private fun bindViews() {
        titleText = findViewById(R.id.titleText)
        subTitleText = findViewById(R.id.subTitleText)
        myScoreText = findViewById(R.id.myScoreText)
        opponentScoreText = findViewById(R.id.opponentScoreText)
        claimMintText = findViewById(R.id.claimMintText)
        rematchBtn = findViewById(R.id.rematchBtn)
        backBtn = findViewById(R.id.backBtn)
        claimMintBtn = findViewById(R.id.claimMintBtn)

        // The claim controls stay hidden and rematch stays disabled until the listener decides the
        // result; only a win reveals the claim controls.
        claimMintBtn.visibility = View.GONE
        claimMintText.visibility = View.GONE
        rematchBtn.isEnabled = false
    }


    private fun readIntent() {
        // A missing match id or game type calls finish and leaves that field unset.
        matchId = intent.getStringExtra("MATCH_ID") ?: run {
            finish()
            return
        }

        gameType = intent.getStringExtra("GAME_TYPE") ?: run {
            finish()
            return
        }

        isPlayer1 = intent.getBooleanExtra("IS_PLAYER_1", false)
        myScore = intent.getLongExtra("SCORE", 0L)
    }

    private fun listenForResult() {
        resultListener = db.collection("matches")
            .document(matchId)
            .addSnapshotListener { snap, _ ->

                if (snap == null || resultLocked) return@addSnapshotListener

                val score1 = snap.getLong("score1")
                val score2 = snap.getLong("score2")

                // Wait until both scores have been submitted
                if (score1 == null || score2 == null) return@addSnapshotListener

                // The lock is set before removal, so the result is rendered exactly once.
                resultLocked = true
                resultListener?.remove()

                val winnerId = snap.getString("winnerId")

                // For player 1 with score1 = 7 and score2 = 4, the own score shows 7 and the
                // opponent's shows 4; player 2 sees the reverse.
                val myFinalScore = if (isPlayer1) score1 else score2
                val opponentScore = if (isPlayer1) score2 else score1

                myScoreText.text = myFinalScore.toString()
                opponentScoreText.text = opponentScore.toString()

                val myUid = FirebaseAuth.getInstance().uid

                // winnerId is checked against the literal draw value first, then against the
                // signed-in uid; any other winnerId shows a loss.
                when {
                    winnerId == "draw" -> {
                        titleText.text = "DRAW \uD83E\uDD1D"
                        subTitleText.text = "Well played"
                    }

                    winnerId == myUid -> {
                        titleText.text = "CONGRATULATIONS \uD83C\uDF89"
                        subTitleText.text = "You Won!"
                        claimMintText.text = "+1 Mint \uD83E\uDE99"
                        claimMintText.visibility = View.VISIBLE
                        claimMintBtn.visibility = View.VISIBLE
                        isWinner = true
                    }

                    else -> {
                        titleText.text = "YOU LOST \uD83D\uDE14"
                        subTitleText.text = "Try again"
                    }
                }

                // Rematch is enabled for every outcome once the result is shown.
                rematchBtn.isEnabled = true
            }
    }


    private fun setupButtons() {

        // The checks run in order: claim already pending, connectivity, then ad availability. When
        // no ad is ready, one starts loading and the user has to tap again.
        claimMintBtn.setOnClickListener {

            if (!claimMintBtn.isClickable) {
                Toast.makeText(this, "Already claimed", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if(!isInternetAvailable()) {
                Toast.makeText(this,"No internet connection",Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (!RewardedAdManager.isReady()) {
                Toast.makeText(this, "Ad loading...", Toast.LENGTH_SHORT).show()
                RewardedAdManager.preload(this)
                return@setOnClickListener
            }
            // This blocks repeat taps while the ad and the claim are in flight. The no-reward
            // callback and onError make the button tappable again, while success disables it.
            claimMintBtn.isClickable = false


            // The claim is sent only after the ad is dismissed with its reward earned. Closing the
            // ad early never calls it, and makes the button tappable again.
            RewardedAdManager.show(this, { claimMintBtn.isClickable = true }) {


                FirebaseFunctionsHelper.claimMultiplayerMint(
                    matchId = matchId,
                    gameType = gameType,
                    onSuccess = {
                        claimMintBtn.isEnabled = false
                        claimMintBtn.text = "Mint Claimed"
                        Toast.makeText(this, "Mint claimed", Toast.LENGTH_SHORT).show()
                    },
                    onError = {
                        claimMintBtn.isClickable = true
                        Toast.makeText(this, "Claim failed", Toast.LENGTH_SHORT).show()
                    }
                )
            }
        }

        // Rematch requires a network with internet capability before leaving for matchmaking.
        rematchBtn.setOnClickListener {
            if (!isInternetAvailable()) {
                Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            startMatchmaking()
        }

        backBtn.setOnClickListener {
            finish()
        }
    }


    /**
     * Reports whether the active network declares internet capability; a missing network or
     * missing capabilities returns false. It does not test a real connection.
     */
    private fun isInternetAvailable(): Boolean {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val network = connectivityManager.activeNetwork ?: return false
        val capabilities =
            connectivityManager.getNetworkCapabilities(network) ?: return false

        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }



    /**
     * Starts matchmaking for the same game type and finishes this screen, so Back does not return
     * to the old result.
     */
    private fun startMatchmaking() {
        val i = Intent(this, MatchmakingActivity::class.java)
        i.putExtra("GAME_TYPE", gameType)
        startActivity(i)
        finish()
    }


    /**
     * Hides the status and navigation bars; with immersive sticky, a swipe shows them only
     * briefly.
     */
    private fun makeFullScreen() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}
