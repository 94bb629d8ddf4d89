/*
 * Shows a staged waiting screen before a solo game: animated dots for three seconds, then a
 * 3-2-1-GO countdown, then the chosen game's activity with its target score, after which this
 * screen closes. Every delayed step is a post on a main-looper handler, so clearing the handlers
 * in onDestroy or on cancel stops the sequence. The GAME extra, defaulting to snake, selects both
 * the target score and the activity to open.
 */
package com.ralvivel.user.soloPlayer

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ralvivel.user.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SoloLoadingActivity : AppCompatActivity() {

    private lateinit var statusText: TextView
    private lateinit var countdownText: TextView
    private lateinit var targetText: TextView
    private lateinit var progress: ProgressBar
    private lateinit var cancelBtn: Button
    private lateinit var gameType: String
    private var timeoutRunnable: Runnable? = null
    private val timeoutHandler = Handler(Looper.getMainLooper())

    private var targetScore = 150
    /**
     * Carries both the three-second room delay and every countdown step, so clearing it stops the
     * whole sequence.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val dotHandler = Handler(Looper.getMainLooper())
    private var dotCount = 0
    private var dotRunnable: Runnable? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_solo_loading)

        statusText = findViewById(R.id.statusText)
        countdownText = findViewById(R.id.countdownText)
        targetText = findViewById(R.id.targetText)
        progress = findViewById(R.id.progress)
        cancelBtn = findViewById(R.id.cancelBtn)

        gameType = intent.getStringExtra("GAME") ?: "snake"

        setupTargetScore()

        makeFullScreen()

        startDotAnimation()
        setupCancelButton()



        // Simulate room creation after short delay
        handler.postDelayed({
            stopDotAnimation()
            showRoomCreated()

        }, 3000)
    }

    // ================= TARGET SCORE =================

    private fun setupTargetScore() {

        targetScore = when (gameType) {

            "snake" -> 250
            "knife" -> 300
            "block" -> 2500

            else -> 250
        }

        targetText.text = "Target Score: $targetScore"
    }

    // ================= DOT ANIMATION =================

    private fun startDotAnimation() {

        dotRunnable = object : Runnable {

            override fun run() {

                // dotCount % 4 cycles through 0 to 3 dots; the sixth tick, with dotCount 5, shows
                // one dot.
                statusText.text =
                    "Creating Solo Room" + ".".repeat(dotCount % 4)

                dotCount++

                dotHandler.postDelayed(this, 500)
            }
        }

        dotHandler.post(dotRunnable!!)
    }

    private fun stopDotAnimation() {
        dotRunnable?.let { dotHandler.removeCallbacks(it) }
    }

    // ================= ROOM CREATED =================

    private fun showRoomCreated() {

        statusText.text = "Solo Room Created!"

        progress.visibility = View.GONE

        countdownText.visibility = View.VISIBLE

        startCountdown()
    }

    // ================= COUNTDOWN =================
    private fun startCountdown() {

        timeoutRunnable?.let {
            timeoutHandler.removeCallbacks(it)
        }

        stopDotAnimation()

        progress.visibility = View.GONE

        countdownText.visibility = View.VISIBLE

        val countdown = listOf("3","2","1","GO!")

        var i = 0

        // i is captured by the runnable and advanced after each label, so each label stays for
        // 1000 ms before the next post.
        handler.post(object : Runnable {

            override fun run() {

                countdownText.text = countdown[i]

                // The GO! branch returns without reposting, ending the loop before i can pass the
                // last index.
                if (countdown[i] == "GO!") {

                    handler.postDelayed({
                        startGame()
                    }, 400)

                    return
                }

                i++

                handler.postDelayed(this, 1000)
            }
        })
    }
    private fun startGame() {

        // Only the three known game strings map to an activity; any other value returns without
        // launching or finishing.
        val intent = when (gameType) {
            "snake" -> Intent(this, SnakeSolo::class.java)
            "knife" -> Intent(this, KnifeHitSolo::class.java)
            "block" -> Intent(this, BlockPuzzleSolo::class.java)
            else -> return
        }

        // Passed as TARGET_SCORE so the game receives the value shown on this screen.
        intent.putExtra("TARGET_SCORE", targetScore)

        startActivity(intent)

        // Finishing removes this screen, so back from the game does not return to the countdown.
        finish()
    }
    // ================= FULLSCREEN =================

    private fun makeFullScreen() {

        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    override fun onDestroy() {

        super.onDestroy()

        // Dropping pending posts keeps a queued countdown step from launching a game after this
        // activity is gone.
        handler.removeCallbacksAndMessages(null)
        dotHandler.removeCallbacksAndMessages(null)
    }
    private fun setupCancelButton(){

        // Clears all three handlers at once so no countdown step or game launch can fire during
        // the two-second wait before finish.
        cancelBtn.setOnClickListener {

            // prevent multiple taps
            cancelBtn.isEnabled = false

            // update status
            statusText.text = "Cancelling..."

            // stop animations
            stopDotAnimation()

            // stop handlers
            handler.removeCallbacksAndMessages(null)
            timeoutHandler.removeCallbacksAndMessages(null)
            dotHandler.removeCallbacksAndMessages(null)

            // delay 2 seconds before cancel
            lifecycleScope.launch {

                // lifecycleScope cancels this coroutine if the activity is destroyed first, and
                // finish is then skipped.
                delay(2000)

                finish()
            }

        }

    }
}
