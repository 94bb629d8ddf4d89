/*
 * Runs a matchmaking screen: it reads the signed-in user, a game type and an entry fee, then asks
 * the cloud helper for a coin match. It waits on the match's Firestore document until its status
 * is "playing", plays a 3-2-1-GO countdown and opens that game's activity with the match id and
 * whether this user is player1. Three main-looper handlers drive the countdown, a 60-second
 * timeout and the searching-dots text, and cleanup clears them along with the listener. A timeout
 * or Cancel asks the server to cancel the match. The flags countdownStarted, gameLaunched and
 * isTimeout keep a late callback from starting a second countdown or launch.
 */
package com.ralvivel.user.mintPlay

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

class ThreeMatchmakingActivity : AppCompatActivity() {

    /**
     * The signed-in user's id, compared with the document's player1Id to set isPlayer1.
     */
    private lateinit var uid: String

    /**
     * Runs the countdown steps and the delayed startGame, and is cleared by cleanup.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var statusText: TextView
    private lateinit var countdownText: TextView
    private lateinit var cancelBtn: Button
    private lateinit var progress: ProgressBar

    /**
     * Set by findMatch's success callback, before startListeningMatch reads it.
     */
    private var matchId: String? = null
    private var isPlayer1 = false
    // ================= COUNTDOWN =================
    private var countdownStarted = false

    // ================= RESOURCES =================
    private val timeoutHandler = Handler(Looper.getMainLooper())
    private val dotHandler = Handler(Looper.getMainLooper())
    private var timeoutRunnable: Runnable? = null
    private var matchListener: ListenerRegistration? = null
    private var dotRunnable: Runnable? = null
    /**
     * True from the moment the 60s timer fires, and it keeps onDestroy from sending another
     * cancel.
     */
    private var isTimeout = false

    // ================= ANIMATION =================
    private var dotCount = 0

    // ================= PARAMS =================
    private var entryFee: Long = 0L
    /**
     * Picks the game activity in startGame.
     */
    private lateinit var gameType: String

    companion object {
        /**
         * Mode string sent to findMatch with every search.
         */
        private const val MATCH_MODE = "COIN"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_matchmaking)

        statusText = findViewById(R.id.statusText)
        countdownText = findViewById(R.id.countdownText)
        cancelBtn = findViewById(R.id.cancelBtn)
        progress = findViewById(R.id.progress)

        // Without a signed-in user or a GAME_TYPE extra, the screen finishes before any timer,
        // animation or cloud call starts.
        uid = FirebaseAuth.getInstance().currentUser?.uid ?: run { finish(); return }

        gameType = intent.getStringExtra("GAME_TYPE") ?: run { finish(); return }
        // Falls back to a fee of 3 when the extra is absent.
        entryFee = intent.getLongExtra("ENTRY_FEE", 3L)

        setupCancelButton()
        startDotAnimation()
        startMatchmakingCloud()
        makeFullScreen()
    }

    // =====================================================
    // COUNTDOWN (3 → 2 → 1 → GO!)
    // =====================================================
    private fun startCountdown() {
        // Stops the 60s timer so it can't cancel a match that was just found.
        timeoutRunnable?.let { timeoutHandler.removeCallbacks(it) }
        stopDotAnimation()

        statusText.text = "Opponent Found!"
        progress.visibility = View.GONE
        // A disabled button also makes the snapshot listener drop further updates and keeps
        // onDestroy from cancelling the match.
        cancelBtn.isEnabled = false
        countdownText.visibility = View.VISIBLE

        val steps = listOf("3", "2", "1", "GO!")
        var i = 0

        // i goes 0 to 3: "3", "2" and "1" each show for 1000 ms, then "GO!" shows for 400 ms
        // before startGame, about 3.4 s in all.
        handler.post(object : Runnable {
            override fun run() {
                countdownText.text = steps[i]

                if (steps[i] == "GO!") {
                    handler.postDelayed({ startGame() }, 400)
                } else {
                    i++
                    handler.postDelayed(this, 1000)
                }
            }
        })
    }

    // =====================================================
    // START GAME
    // =====================================================
    private var gameLaunched = false

    private fun startGame() {
        // Guards against a second launch if startGame is reached twice.
        if (gameLaunched) return
        gameLaunched = true
        // Removes the listener and every pending post before leaving, so nothing fires on a
        // finished screen.
        cleanup()

        val intent = when (gameType) {
            "KNIFE3" -> Intent(this, KnifeHitThree::class.java)
            "SNAKE3" -> Intent(this, SnakeThree::class.java)
            "BLOCK3" -> Intent(this, BlockPuzzleThree::class.java)
            else -> return
        }

        intent.apply {
            putExtra("MATCH_ID", matchId)
            putExtra("IS_PLAYER_1", isPlayer1)
            putExtra("GAME_TYPE", gameType)
        }

        startActivity(intent)
        finish()
    }

    // =====================================================
    // LIFECYCLE CLEANUP
    // =====================================================
    override fun onDestroy() {
        // Leaving (Back) while still searching takes this player out of the server's queue, as
        // Cancel does; Cancel and the countdown have disabled the button already.
        if (isFinishing && !gameLaunched && !isTimeout && cancelBtn.isEnabled) FirebaseFunctionsHelper.cancelMatch({}, {})
        cleanup()
        super.onDestroy()
    }

    private fun cleanup(onComplete: (() -> Unit)? = null) {
        // With a null token, each handler drops every queued runnable, not just one.
        timeoutHandler.removeCallbacksAndMessages(null)
        dotHandler.removeCallbacksAndMessages(null)
        handler.removeCallbacksAndMessages(null)
        matchListener?.remove()
        matchListener = null
        // Runs only after teardown, which lets Cancel finish the activity last.
        onComplete?.invoke()
    }

    // =====================================================
    // TIMEOUT (60s)
    // =====================================================
    private fun startTimeout() {
        timeoutRunnable = Runnable {
            // Does nothing if a match was found in the meantime.
            if (!countdownStarted && !gameLaunched) {
                onTimeout()
            }
        }
        timeoutHandler.postDelayed(timeoutRunnable!!, 60000L)
    }

    private fun onTimeout() {
        isTimeout = true
        // The success and failure callbacks do the same thing, so the rematch UI appears whatever
        // the server answers.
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
        // Replaces the listener set in setupCancelButton, and the rematch restarts the whole
        // screen through recreate.
        cancelBtn.setOnClickListener { recreate() }
    }

    // =====================================================
    // CANCEL BUTTON
    // =====================================================
    private fun setupCancelButton() {
        cancelBtn.setOnClickListener {

            // REMATCH from timeout state
            if (isTimeout) {
                cancelBtn.text = "Cancel"
                progress.visibility = View.VISIBLE
                statusText.text = "Searching..."
                isTimeout = false
                startDotAnimation()
                startMatchmakingCloud()
                return@setOnClickListener
            }

            // REGULAR CANCEL
            cancelBtn.isEnabled = false
            statusText.text = "Cancelling..."
            progress.visibility = View.VISIBLE
            stopDotAnimation()

            FirebaseFunctionsHelper.cancelMatch(
                { cleanup { finish() } },
                { cleanup { finish() } }
            )
        }
    }

    // =====================================================
    // ANIMATION
    // =====================================================
    private fun startDotAnimation() {
        dotRunnable = object : Runnable {
            override fun run() {
                // dotCount % 4 cycles through 0 to 3 dots. For example, dotCount 5 shows one dot,
                // and a full cycle takes 2 s at 500 ms per tick.
                statusText.text = "Searching for opponent" + ".".repeat(dotCount % 4)
                dotCount++
                dotHandler.postDelayed(this, 500)
            }
        }
        dotHandler.post(dotRunnable!!)
    }

    private fun stopDotAnimation() {
        // Removes only the runnable stored last in dotRunnable.
        dotRunnable?.let { dotHandler.removeCallbacks(it) }
    }

    // =====================================================
    // FULLSCREEN
    // =====================================================
    private fun makeFullScreen() {
        // Hides the status and navigation bars, and the sticky flag lets a swipe show them only
        // briefly.
        window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    // =====================================================
    // MATCHMAKING (CLOUD CALL)
    // =====================================================
    private fun startMatchmakingCloud() {
        // The timer starts before the request, so the 60 s also covers the cloud call itself.
        startTimeout()

        // findMatch takes the fee as an Int.
        val entry = entryFee.toInt()

        FirebaseFunctionsHelper.findMatch(
            MATCH_MODE,
            entry,
            { id, _ ->
                matchId = id
                startListeningMatch()
            },
            {
                // A failed search only shows a toast, and the running timeout later cancels the
                // search and offers a rematch.
                toast("Match failed: $it")
            },
            gameType
        )
    }

    // =====================================================
    // LISTEN MATCH STATUS
    // =====================================================
    private fun startListeningMatch() {
        // Drops any earlier listener so a repeated search never has two listeners on the document.
        matchListener?.remove()

        val db = FirebaseFirestore.getInstance()
        // The matchId!! assertion holds because the only caller runs right after matchId is
        // assigned.
        val ref = db.collection("matches").document(matchId!!)

        // Snapshots are ignored while the cancel button is disabled (cancelling or counting down),
        // when the document is missing, and once the countdown or game has started. A listen
        // error is shown like a failed search.
        matchListener = ref.addSnapshotListener { snap, err ->

            if (!cancelBtn.isEnabled) return@addSnapshotListener
            if (err != null) { toast("Match failed: ${err.message}"); return@addSnapshotListener }
            if (snap == null || !snap.exists()) return@addSnapshotListener

            // Guard against starting the countdown twice
            if (countdownStarted || gameLaunched) return@addSnapshotListener

            // Only trigger the countdown once the match is playing
            if (snap.getString("status") == "playing") {
                val player1 = snap.getString("player1Id")
                // isPlayer1 is false when player1Id is missing or belongs to the other player.
                isPlayer1 = (player1 == uid)

                // Set before the countdown starts so later snapshots stop at the guard above.
                countdownStarted = true   // lock countdown
                startCountdown()
            }
        }
    }

    /**
     * Shows a short toast on this activity.
     */
    private fun toast(msg: String) =
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
