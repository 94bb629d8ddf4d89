/*
 * Runs the search for a two-player opponent: it asks the cloud helper for a match, listens to that
 * match's Firestore document until its status becomes playing, shows a 3-2-1-GO countdown and then
 * launches the activity for the chosen game type. Three main-thread handlers drive the dot
 * animation, the 60-second timeout and the countdown, and cleanup clears all of them along with
 * the snapshot listener. The enabled state of the cancel button also marks whether searching is
 * still live, while countdownStarted and gameLaunched keep each stage from running twice.
 */
package com.ralvivel.user.twoPlayer

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.ralvivel.user.R
import com.ralvivel.user.auth.FirebaseFunctionsHelper

class MatchmakingActivity : AppCompatActivity() {

    private lateinit var statusText: TextView
    private lateinit var countdownText: TextView
    private lateinit var cancelBtn: Button
    private lateinit var progress: ProgressBar

    private var dotCount = 0
    private var dotRunnable: Runnable? = null

    private var uid: String? = null
    private var matchId: String? = null
    private var gameType: String = ""
    private var isPlayer1 = false
    private var countdownStarted = false
    private var gameLaunched = false
    private var isTimeout = false

    private val MODE_FREE = "FREE"

    private val handler        = Handler(Looper.getMainLooper())
    private val timeoutHandler = Handler(Looper.getMainLooper())
    private val dotHandler     = Handler(Looper.getMainLooper())

    private var timeoutRunnable: Runnable? = null
    private var matchListener: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_matchmaking)

        statusText    = findViewById(R.id.statusText)
        countdownText = findViewById(R.id.countdownText)
        cancelBtn     = findViewById(R.id.cancelBtn)
        progress      = findViewById(R.id.progress)

        // Without a signed-in user or a game type there is nothing to match, so the activity
        // closes before any handler or network work starts.
        uid = FirebaseAuth.getInstance().currentUser?.uid ?: run {
            finish(); return
        }

        gameType = intent.getStringExtra("GAME_TYPE") ?: run {
            finish(); return
        }

        setupCancelButton()
        startDotAnimation()
        makeFullScreen()
        startMatchmakingCloud()
    }

    private fun startCountdown() {
        // The timeout must not fire once an opponent is found, and the dots would otherwise
        // overwrite the status text.
        timeoutRunnable?.let { timeoutHandler.removeCallbacks(it) }
        stopDotAnimation()

        statusText.text = "Opponent Found!"
        progress.visibility = View.GONE
        // Disabling Cancel also makes the snapshot listener ignore later updates and keeps
        // onDestroy from cancelling the found match.
        cancelBtn.isEnabled = false
        countdownText.visibility = View.VISIBLE

        val steps = listOf("3", "2", "1", "GO!")
        var i = 0

        // Each step shows for 1000 ms and GO! for 400 ms before startGame, so launch comes about
        // 3.4 s after this post; i only advances on non-final steps, so it never passes index 3.
        handler.post(object : Runnable {
            override fun run() {
                countdownText.text = steps[i]
                if (steps[i] == "GO!") {
                    handler.postDelayed({ startGame() }, 400L)
                } else {
                    i++
                    handler.postDelayed(this, 1000L)
                }
            }
        })
    }

    private fun startGame() {
        if (gameLaunched) return
        gameLaunched = true
        // cleanup runs before the new activity starts so no pending handler post or snapshot
        // callback can act on this finishing activity.
        cleanup()

        // An unknown game type returns here without starting anything.
        val nextActivity = when (gameType) {
            "BLOCK" -> BlockPuzzleTwo::class.java
            "SNAKE" -> SnakeTwo::class.java
            "KNIFE" -> KnifeHitTwo::class.java
            else    -> return
        }

        val intent = Intent(this, nextActivity).apply {
            putExtra("MATCH_ID",    matchId)
            putExtra("IS_PLAYER_1", isPlayer1)
            putExtra("GAME_TYPE",   gameType)
        }
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        // Leaving (Back) while still searching takes this player out of the server's queue, as
        // Cancel does; Cancel and the countdown have disabled the button already.
        if (isFinishing && !gameLaunched && cancelBtn.isEnabled) FirebaseFunctionsHelper.cancelMatch({}, {})
        cleanup()
        super.onDestroy()
    }
    /**
     * Repeated calls only clear empty handlers again, since the listener reference is nulled after
     * removal; onComplete runs right after, on the same thread.
     */
    private fun cleanup(onComplete: (() -> Unit)? = null) {
        timeoutHandler.removeCallbacksAndMessages(null)
        dotHandler.removeCallbacksAndMessages(null)
        handler.removeCallbacksAndMessages(null)
        matchListener?.remove()
        matchListener = null
        onComplete?.invoke()
    }

    private fun startTimeout() {
        // The check covers a timeout that was already queued when a match was found; it is also
        // removed in startCountdown.
        timeoutRunnable = Runnable {
            if (!countdownStarted && !gameLaunched) {
                onTimeout()
            }
        }
        timeoutHandler.postDelayed(timeoutRunnable!!, 60000)
    }

    private fun onTimeout() {
        // Both outcomes of the cancel request end the same way, so the rematch screen appears even
        // if the server call fails.
        FirebaseFunctionsHelper.cancelMatch(
            {
                cleanup()
                showRematchUI()
            },
            {
                cleanup()
                showRematchUI()
            }
        )
    }

    private fun showRematchUI() {
        statusText.text = "No opponent available!"
        progress.visibility = View.GONE
        countdownText.visibility = View.GONE
        cancelBtn.text = "Rematch"
        cancelBtn.isEnabled = true
        // Rematch replaces the cancel listener and restarts the whole activity, which begins a
        // fresh search with a new timeout.
        cancelBtn.setOnClickListener { recreate() }
    }

    private fun setupCancelButton() {
        cancelBtn.setOnClickListener {
            if (isTimeout) {
                cancelBtn.text      = "Cancel"
                progress.visibility = View.VISIBLE
                statusText.text     = "Searching..."
                isTimeout           = false
                startDotAnimation()
                startMatchmakingCloud()
            } else {
                cancelBtn.isEnabled  = false
                statusText.text      = "Cancelling..."
                progress.visibility  = View.VISIBLE
                stopDotAnimation()
                // finish is chained through cleanup so the activity closes only after the server
                // call returns, on either outcome.
                FirebaseFunctionsHelper.cancelMatch(
                    { cleanup { finish() } },
                    { cleanup { finish() } }
                )
            }
        }
    }

    private fun startDotAnimation() {
        dotRunnable = object : Runnable {
            override fun run() {
                // dotCount % 4 cycles zero to three dots every 500 ms; for example dotCount 6
                // gives two dots.
                statusText.text = "Searching for opponent" + ".".repeat(dotCount % 4)
                dotCount++
                dotHandler.postDelayed(this, 500)
            }
        }
        dotHandler.post(dotRunnable!!)
    }

    private fun stopDotAnimation() {
        dotRunnable?.let { dotHandler.removeCallbacks(it) }
    }

    private fun makeFullScreen() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
    }

    private fun startMatchmakingCloud() {
        // The 60-second timeout starts before the request, so a slow or failing findMatch still
        // ends in the rematch screen.
        startTimeout()
        FirebaseFunctionsHelper.findMatch(
            MODE_FREE,
            0,
            { mId, isP1 ->
                matchId   = mId
                if (isP1) startListeningMatch() else startListeningMatch()
            },
            { toast("Match failed: $it") },
            gameType
        )
    }

    private fun startListeningMatch() {
        matchListener?.remove()
        matchListener = FirebaseFirestore.getInstance()
            .collection("matches")
            .document(matchId!!)
            .addSnapshotListener { snap, _ ->
                if (!cancelBtn.isEnabled) return@addSnapshotListener
                if (snap == null || !snap.exists()) return@addSnapshotListener
                if (countdownStarted || gameLaunched) return@addSnapshotListener
                if (snap.getString("status") == "playing") {
                    val player1 = snap.getString("player1Id")
                    // The player role comes from the document's player1Id compared with this
                    // user's uid, not from the findMatch callback.
                    isPlayer1 = (player1 == uid)
                    countdownStarted = true
                    startCountdown()
                }
            }
    }

    private fun toast(msg: String) =
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
