/*
 * Runs a timed knife-throwing round for a match and hands its score on to a result screen. The
 * activity reads the match id and player role from its intent, builds one GameView and forwards
 * pause, resume and destroy to it. Inside GameView, onDraw advances the game through updateGame on
 * every frame and then re-invalidates itself, while a main-looper Handler counts down two minutes
 * once a second and touches only launch a knife. A collision, the clock reaching zero or the view
 * being detached leads to submitScoreAndFinish, which reads the match document, submits through
 * FirebaseFunctionsHelper and then opens ResultActivity3. Hit and warning sounds are synthesized
 * on a background thread into two static AudioTracks, and a lock-guarded flag covers release
 * racing that thread.
 */
package com.ralvivel.user.mintPlay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.ralvivel.user.auth.FirebaseFunctionsHelper

class KnifeHitThree : AppCompatActivity() {

    /**
     * Stays empty when the intent has no MATCH_ID, and submitScoreAndFinish then returns without
     * submitting or leaving the screen.
     */
    private var matchId: String = ""
    /**
     * Defaults to true when the extra is absent and is only passed through to the result screen.
     */
    private var isPlayer1: Boolean = true

    // Kept so the GameView's audio can be released in onDestroy
    private var gameView: GameView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        matchId = intent.getStringExtra("MATCH_ID") ?: ""
        isPlayer1 = intent.getBooleanExtra("IS_PLAYER_1", true)

        // Immersive Mode
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)

        // GameView's init block starts the audio thread and the countdown as soon as it is built
        // here, before onResume runs.
        gameView = GameView(this, matchId, isPlayer1)
        setContentView(gameView)
    }

    // Leaving the screen stops the round's clock; coming back runs it on.
    override fun onPause() {
        super.onPause()
        gameView?.pauseTimer()
    }

    override fun onResume() {
        super.onResume()
        // resumeTimer ignores a resume that had no pause before it, so the first onResume after
        // onCreate does not start a second tick loop beside the one init started.
        gameView?.resumeTimer()
    }

    // --- Release Audio on Destroy ---
    override fun onDestroy() {
        super.onDestroy()
        // If the audio thread has not built its tracks yet, the audioReleased flag set here makes
        // that thread release them itself when it finishes.
        gameView?.releaseResources()
    }

    /**
     * Draws the board and runs the game loop. State is touched from the main thread by drawing,
     * touches and timer ticks, and from a worker thread only while audio is built.
     */
    class GameView(context: Context, private val matchId: String, private val isPlayer1: Boolean) : View(context) {

        private val db = FirebaseFirestore.getInstance()
        /**
         * Set by a collision or by the clock reaching zero; it stops updateGame, the timer loop
         * and new throws, and hides the flying knife and score from the frame.
         */
        private var isGameOver = false
        /**
         * While true, onDraw paints a dimmed overlay with a spinner and the submitting text over
         * the game.
         */
        private var isSubmitting = false
        private val loadingPaint = Paint().apply {
            color = Color.WHITE
            textSize = 60f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }
        private val loaderPaint = Paint().apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 10f
            isAntiAlias = true
        }
        /**
         * Grows by 6 degrees per frame while submitting; the spinner arc starts at this angle and
         * sweeps 110 degrees.
         */
        private var loaderAngle = 0f
        /**
         * Set before the network work starts, so a later collision, timeout or detach cannot run
         * the submit flow a second time.
         */
        private var scoreSubmitted = false

        // --- TIMER VARIABLES ---
        private var timeLeftMillis: Long = 120000 // 2 Minutes (in milliseconds)
        /**
         * Posting to the main looper runs each tick on the same thread as onDraw and touch
         * handling, so the tick and the game state never run at once.
         */
        private val timerHandler = Handler(Looper.getMainLooper())

        /**
         * Each run takes 1000 ms off and reposts itself one second later, so 120 ticks take the
         * clock from 120000 to 0. For example, the tick that brings 11000 to 10000 turns the text
         * red and beeps, and the tick from 1000 to 0 ends the round without a beep because 0 fails
         * the > 0 test.
         */
        private val timerRunnable = object : Runnable {
            override fun run() {
                // Once isGameOver is set, for example by a collision, the next tick does nothing
                // and does not repost, so the loop ends there.
                if (!isGameOver && timeLeftMillis > 0) {
                    timeLeftMillis -= 1000 // Decrease by 1 second

                    // Turn Red & Play sound if 10 seconds or less
                    if (timeLeftMillis <= 10000 && timeLeftMillis > 0) {
                        timerPaint.color = Color.RED
                        playWarningSound()
                    } else {
                        timerPaint.color = Color.YELLOW
                    }

                    // Check if time is up
                    if (timeLeftMillis <= 0) {
                        timeLeftMillis = 0
                        isGameOver = true
                        // No repost on this branch, so the countdown loop stops for good unless
                        // resetGame posts it again.
                        submitScoreAndFinish()
                    } else {
                        // Keep ticking
                        invalidate()
                        timerHandler.postDelayed(this, 1000)
                    }
                }
            }
        }

        // --- AUDIO ---
        private var audioTrackHit: AudioTrack? = null
        /**
         * Both tracks stay null until the audio thread finishes, and stay null if building them
         * throws; the play calls then do nothing.
         */
        private var audioTrackWarning: AudioTrack? = null
        /**
         * Raw 16-bit mono PCM in little-endian byte order, two bytes per sample.
         */
        private var hitSoundData: ByteArray? = null
        private var warningSoundData: ByteArray? = null
        /**
         * Release and the audio thread's final check both take this lock, so a release that
         * happens before the tracks exist is repeated by the thread that built them.
         */
        private val audioLock = Any()
        private var audioReleased = false

        // --- PALETTE ---
        private val COL_BG = Color.parseColor("#101018")
        private val COL_OVERLAY = Color.argb(235, 16, 16, 24)
        private val COL_BTN_RESTART = Color.parseColor("#00C853")
        private val COL_BTN_BACK = Color.parseColor("#00C853")
        private val COL_WOOD_DARK = Color.parseColor("#3E2723"); private val COL_WOOD_LIGHT = Color.parseColor("#795548")

        // Paints
        private val bgPaint = Paint().apply { color = COL_BG; style = Paint.Style.FILL }
        private val woodBodyPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val woodFacePaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true; color = COL_WOOD_LIGHT }
        private val woodRingPaint = Paint().apply { color = Color.parseColor("#5D4037"); style = Paint.Style.STROKE; strokeWidth = 3f; isAntiAlias = true }
        private val bladePaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val handlePaint = Paint().apply { color = Color.parseColor("#263238"); style = Paint.Style.FILL; isAntiAlias = true }
        private val handleDetailPaint = Paint().apply { color = Color.parseColor("#37474F"); style = Paint.Style.FILL; isAntiAlias = true }
        private val particlePaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }

        // --- TEXT PAINTS ---
        // Timer Paint (Yellow, Bold, Shadow)
        private val timerPaint = Paint().apply {
            color = Color.YELLOW
            textSize = 80f
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            setShadowLayer(10f, 0f, 0f, Color.BLACK)
        }
        private val scorePaint = Paint().apply {
            color = Color.WHITE
            // The only text size scaled by screen density; at density 3 it is 150 px, while the
            // other paints use fixed pixel sizes.
            textSize = 50f * resources.displayMetrics.density
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
            setShadowLayer(10f, 0f, 0f, Color.BLACK)
        }
        private val levelTextPaint = Paint().apply {
            color = Color.parseColor("#FFCC80")
            textSize = 60f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }

        private val ammoActivePaint = Paint().apply { color = Color.parseColor("#00E676"); style = Paint.Style.FILL; isAntiAlias = true }

        private val gameOverTitlePaint = Paint().apply { color = Color.parseColor("#FF4444"); textSize = 120f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); setShadowLayer(30f, 0f, 0f, Color.RED) }
        private val gameOverScorePaint = Paint().apply { color = Color.WHITE; textSize = 50f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD }
        private val buttonPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val btnTextPaint = Paint().apply { color = Color.WHITE; textSize = 50f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD }

        // Game State
        private var score = 0
        /**
         * Starts at 1 and rises by one each time knivesLeft reaches zero.
         */
        private var level = 1
        /**
         * Seven knives for level 1; later levels get 5 + level/2 by integer division, e.g. level 2
         * gives 6 and level 4 gives 7.
         */
        private var knivesLeft = 7
        /**
         * Degrees the target has turned; the float % in updateGame keeps the dividend's sign, so
         * with a negative speed it stays between -360 and 0.
         */
        private var rotation = 0f
        /**
         * Degrees added per frame, so spin speed follows the frame rate; the sign sets the
         * direction.
         */
        private var rotationSpeed = 3f
        private var targetRadius = 0f
        private var knifeW = 0f
        private var knifeH = 0f
        private var isFlying = false
        /**
         * -1 marks "no knife placed yet"; onDraw replaces it with knifeSpawnY before drawing.
         */
        private var activeKnifeY = -1f
        /**
         * Angles in degrees in the target's own frame, between 0 and 360, compared against each
         * new hit in updateGame. The list holds both thrown knives and random obstacles.
         */
        private val stuckKnives = ArrayList<Float>()
        private var screenW = 0f; private var screenH = 0f
        private var centerX = 0f; private var centerY = 0f
        private var knifeSpawnY = 0f
        private var targetY = 0f
        private var scoreY = 0f
        private var timerY = 0f // Y position for timer
        private val restartBtnRect = RectF(); private val backBtnRect = RectF()

        /**
         * life runs from 1 down to 0, is used as alpha and removes the particle when used up; vy
         * gains gravity every frame.
         */
        data class WoodParticle(var x: Float, var y: Float, var vx: Float, var vy: Float, var life: Float, var size: Float, val color: Int)
        private val particles = ArrayList<WoodParticle>()

        init {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            initAudioSystem()
            // The first tick runs on the next pass of the looper, so the clock shows 01:59 almost
            // at once.
            timerHandler.post(timerRunnable) // Start Timer
        }

        /**
         * The match document is read first, but its player ids are only logged; the score is
         * submitted whatever they contain. Every outcome of the fetch and of the submit ends in
         * goToResult.
         */
        private fun submitScoreAndFinish() {
            if (scoreSubmitted) return

            // Returns before scoreSubmitted and isSubmitting are set, so no overlay appears and
            // the ended game stays on screen.
            if (matchId.isEmpty()) {
                return
            }

            scoreSubmitted = true
            isSubmitting = true
            // Requests a frame so the submitting overlay shows while the network calls are
            // pending.
            invalidate()

            // May be null when no user is signed in; it is only written to the log.
            val myUid = FirebaseAuth.getInstance().uid
            val matchRef = db.collection("matches").document(matchId)

            matchRef.get()
                .addOnSuccessListener { document ->
                    val player1 = document.getString("player1Id")
                    val player2 = document.getString("player2Id")

                    Log.d("ROLE", "My UID: $myUid")
                    Log.d("ROLE", "Player1: $player1")
                    Log.d("ROLE", "Player2: $player2")

                    FirebaseFunctionsHelper.submitScore(
                        matchId,
                        score,
                        "KNIFE3",
                        {
                            Log.d("SCORE", "SUCCESS")
                            goToResult()
                        },
                        { e ->
                            Log.e("SCORE", "ERROR: $e")
                            Toast.makeText(context, e, Toast.LENGTH_LONG).show()
                            goToResult() // Still navigate to result
                        }
                    )
                }
                .addOnFailureListener {
                    Log.e("ROLE", "Failed to fetch match")
                    goToResult() // Fallback navigation
                }
        }

        private fun goToResult() {
            // The score goes out as a Long and the game type string matches the one given to
            // submitScore.
            val intent = Intent(context, ResultActivity3::class.java)
            intent.putExtra("MATCH_ID", matchId)
            intent.putExtra("IS_PLAYER_1", isPlayer1)
            intent.putExtra("SCORE", score.toLong())
            intent.putExtra("GAME_TYPE", "KNIFE3")
            context.startActivity(intent)
            (context as Activity).finish()
        }

        /**
         * All layout is derived from the view size. For a 1080 by 2400 px screen at density 3,
         * timerY is 90 + 80 = 170, targetY is 170 + 300 + 360 = 830, the radius is 270, knives
         * spawn at 1920 and are 54 by 360 px, and the score line sits at 360.
         */
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            screenW = w.toFloat(); screenH = h.toFloat()
            centerX = screenW / 2f; centerY = screenH / 2f

            val density = resources.displayMetrics.density

            // Timer at top (Small margin)
            timerY = (30 * density) + timerPaint.textSize

            // Target below timer
            targetY = timerY + (100 * density) + (120 * density)

            targetRadius = screenW * 0.25f
            knifeSpawnY = screenH * 0.8f
            knifeW = screenW * 0.05f; knifeH = screenH * 0.15f
            scoreY = screenH * 0.15f

            // The gradient is set in canvas coordinates from x = 0 to knifeW and mirrored beyond
            // that, so its stripes repeat across the width rather than following each knife.
            bladePaint.shader = LinearGradient(0f, 0f, knifeW, 0f, intArrayOf(Color.LTGRAY, Color.WHITE, Color.LTGRAY), null, Shader.TileMode.MIRROR)

            // Button sizes and offsets are fixed pixels, unlike the timer and target positions,
            // which scale with density and screen size.
            val btnW = 400f; val btnH = 120f
            restartBtnRect.set(centerX - btnW/2, centerY + 100, centerX + btnW/2, centerY + 100 + btnH)
            backBtnRect.set(centerX - btnW/2, centerY + 250, centerX + btnW/2, centerY + 250 + btnH)
        }

        // --- AUDIO: GENERATE SOUND DATA AND STATIC TRACKS ---
        private fun initAudioSystem() {
            // Building the clips means computing 8820 hit samples (17640 bytes) and 6615 warning
            // samples (13230 bytes) at 44.1 kHz, and this is done off the main thread.
            Thread {
                try {
                    val attributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    val format = AudioFormat.Builder().setSampleRate(44100).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()

                    // Generate HIT Sound (Wooden Thud)
                    val hitDuration = 0.2
                    val hitSamples = (44100 * hitDuration).toInt()
                    hitSoundData = ByteArray(hitSamples * 2)
                    for (i in 0 until hitSamples) {
                        val t = i.toDouble() / 44100.0
                        // A 150 Hz and a 600 Hz sine, each fading out at its own rate. Their peaks
                        // add up to at most 0.68, so the ±0.95 clamp is never reached.
                        val amp = (kotlin.math.sin(2.0 * kotlin.math.PI * 150.0 * t) * kotlin.math.exp(-20.0 * t) * 0.5) + (kotlin.math.sin(2.0 * kotlin.math.PI * 600.0 * t) * kotlin.math.exp(-35.0 * t) * 0.18)
                        val sample = (amp.coerceIn(-0.95, 0.95) * Short.MAX_VALUE).toInt().toShort()
                        // The low byte is written first, the order ENCODING_PCM_16BIT expects.
                        hitSoundData!![i*2] = (sample.toInt() and 0xff).toByte(); hitSoundData!![i*2+1] = (sample.toInt() shr 8 and 0xff).toByte()
                    }

                    // In static mode the buffer is exactly the clip size and the whole clip is
                    // written once, so each play needs only a rewind and no further writes.
                    audioTrackHit = AudioTrack.Builder().setAudioAttributes(attributes).setAudioFormat(format).setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(hitSoundData!!.size).build()
                    audioTrackHit?.write(hitSoundData!!, 0, hitSoundData!!.size)

                    // Generate WARNING Sound (High Beep)
                    val warnDuration = 0.15
                    val warnSamples = (44100 * warnDuration).toInt()
                    warningSoundData = ByteArray(warnSamples * 2)
                    for (i in 0 until warnSamples) {
                        val t = i.toDouble() / 44100.0
                        // A steady 880 Hz tone at half amplitude with no fade.
                        val amp = kotlin.math.sin(2.0 * kotlin.math.PI * 880.0 * t) * 0.5
                        val sample = (amp * Short.MAX_VALUE).toInt().toShort()
                        warningSoundData!![i*2] = (sample.toInt() and 0xff).toByte(); warningSoundData!![i*2+1] = (sample.toInt() shr 8 and 0xff).toByte()
                    }

                    audioTrackWarning = AudioTrack.Builder().setAudioAttributes(attributes).setAudioFormat(format).setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(warningSoundData!!.size).build()
                    audioTrackWarning?.write(warningSoundData!!, 0, warningSoundData!!.size)

                } catch (e: Exception) {}
                // Built after the activity was destroyed: released here, as releaseResources ran.
                synchronized(audioLock) { if (audioReleased) { releaseResources(); audioTrackHit = null; audioTrackWarning = null } }
            }.start()
        }

        private fun playHitSound() {
            try {
                // stop followed by reloadStaticData rewinds the clip to its start, so a hit that
                // lands while the last one is still playing restarts it.
                audioTrackHit?.apply { stop(); reloadStaticData(); play() }
            } catch (e: Exception) {}
        }

        private fun playWarningSound() {
            try {
                audioTrackWarning?.apply { stop(); reloadStaticData(); play() }
            } catch (e: Exception) {}
        }

        // --- RELEASE RESOURCES ---
        fun releaseResources() {
            timerHandler.removeCallbacks(timerRunnable)
            synchronized(audioLock) {
                audioReleased = true
                audioTrackHit?.release()
                audioTrackWarning?.release()
            }
        }

        private var timerPaused = false

        /**
         * Dropping the pending tick also drops the part of the second that had already passed, so
         * paused time is never taken off the clock.
         */
        fun pauseTimer() {
            timerPaused = true
            timerHandler.removeCallbacks(timerRunnable)
        }

        fun resumeTimer() {
            if (!timerPaused) return
            timerPaused = false
            // Waits a full second before the next tick rather than running one at once.
            timerHandler.postDelayed(timerRunnable, 1000)
        }

        /**
         * Draws a darkened full-size base, a lightened rectangle shrunk by depth on the right and
         * bottom, and a face inset by depth/2 inside it. The text baseline is moved down by half
         * the font height minus the descent, which centers the glyphs vertically in the top
         * rectangle.
         */
        private fun draw3DButton(canvas: Canvas, rect: RectF, color: Int, text: String) {
            val depth = 10f
            buttonPaint.color = ColorUtils.blendARGB(color, Color.BLACK, 0.5f)
            canvas.drawRoundRect(rect, 30f, 30f, buttonPaint)
            val topRect = RectF(rect.left, rect.top, rect.right - depth, rect.bottom - depth)
            buttonPaint.color = ColorUtils.blendARGB(color, Color.WHITE, 0.3f)
            canvas.drawRoundRect(topRect, 30f, 30f, buttonPaint)
            buttonPaint.color = color
            canvas.drawRoundRect(topRect.left + depth/2, topRect.top + depth/2, topRect.right - depth/2, topRect.bottom - depth/2, 30f, 30f, buttonPaint)
            val fontMetrics = btnTextPaint.getFontMetrics()
            val textOffset = (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent
            canvas.drawText(text, topRect.centerX(), topRect.centerY() + textOffset, btnTextPaint)
        }

        /**
         * Each frame paints the background, runs one game step, then draws the clock, the rotated
         * target, the knife and HUD, the overlay and the particles. The invalidate at the end
         * keeps frames coming, and that is what drives the game.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            canvas.drawRect(0f, 0f, screenW, screenH, bgPaint)

            if (!isGameOver) updateGame()

            // For example, 119000 ms is 119 s, shown as 01:59.
            val minutes = (timeLeftMillis / 1000) / 60
            val seconds = (timeLeftMillis / 1000) % 60
            val timeString = String.format("%02d:%02d", minutes, seconds)
            canvas.drawText(timeString, centerX, timerY, timerPaint)

            // The canvas is rotated about the target's center, so the wood and the stuck knives
            // turn together.
            canvas.save(); canvas.rotate(rotation, centerX, targetY)
            woodBodyPaint.color = COL_WOOD_DARK; canvas.drawCircle(centerX, targetY, targetRadius, woodBodyPaint)
            canvas.drawCircle(centerX, targetY, targetRadius * 0.95f, woodFacePaint)
            // The rings sit at 0.82, 0.64, 0.46 and 0.28 of the face radius.
            for (i in 1..4) canvas.drawCircle(centerX, targetY, targetRadius * 0.95f * (1f - (i * 0.18f)), woodRingPaint)

            for (angle in stuckKnives) {
                // A knife drawn at the face's bottom lies at 90 degrees in screen coordinates, so
                // rotating by angle - 90 places it at its stored angle; with the outer rotation
                // its screen angle becomes angle + rotation.
                canvas.save(); canvas.rotate(angle - 90f, centerX, targetY)
                drawKnife(canvas, centerX, targetY + targetRadius * 0.95f, true)
                canvas.restore()
            }
            canvas.restore()

            if (!isGameOver) {
                // Resolves the -1 marker left after each hit, so the next knife appears at the
                // spawn point.
                if (activeKnifeY == -1f) activeKnifeY = knifeSpawnY
                drawKnife(canvas, centerX, activeKnifeY, false)

                canvas.drawText("${score}", centerX, scoreY, scorePaint)
                canvas.drawText("LEVEL $level", centerX, scoreY + 80f, levelTextPaint)
                drawAmmo(canvas)
            }

            // Drawn after the game, so it dims the target and HUD; particles drawn later still
            // show on top of it.
            if (isSubmitting) {
                canvas.drawColor(Color.argb(210, 0, 0, 0))
                loaderAngle += 6f
                loaderPaint.style = Paint.Style.STROKE
                loaderPaint.strokeWidth = 14f
                loaderPaint.color = Color.argb(60, 255, 255, 255)
                canvas.drawCircle(centerX, centerY, 70f, loaderPaint)
                loaderPaint.color = Color.WHITE
                loaderPaint.strokeCap = Paint.Cap.ROUND
                canvas.drawArc(
                    RectF(centerX - 70f, centerY - 70f, centerX + 70f, centerY + 70f),
                    loaderAngle, 110f, false, loaderPaint
                )
                loadingPaint.textSize = 54f
                loadingPaint.color = Color.WHITE
                canvas.drawText("Submitting Score", centerX, centerY + 170f, loadingPaint)
                loadingPaint.textSize = 34f
                loadingPaint.color = Color.LTGRAY
                canvas.drawText("Please wait...", centerX, centerY + 230f, loadingPaint)
                postInvalidateOnAnimation()
            }

            for (p in particles) {
                particlePaint.color = p.color; particlePaint.alpha = (p.life * 255).toInt()
                canvas.drawRect(p.x, p.y, p.x + p.size, p.y + p.size, particlePaint)
            }
            // Asks for the next frame, which runs the next game step.
            invalidate()
        }

        /**
         * One bar per knife left, stacked up from the bottom left 60 px apart; with 7 left the
         * bottoms run from screenH - 80 up to screenH - 440.
         */
        private fun drawAmmo(c: Canvas) {
            var y = screenH - 80f
            val w = 10f
            for (i in 0 until knivesLeft) { c.drawRect(60f - w/2, y - 50f, 60f + w/2, y, ammoActivePaint); y -= 60f }
        }

        /**
         * y is where the handle meets the blade. A free knife gets a blade of 0.65 knifeH above y
         * with a 40 px tip, and a handle of 0.35 knifeH below it. A stuck knife, drawn pointing
         * away from the center, shows only its handle and a 5 px strip of blade.
         */
        private fun drawKnife(c: Canvas, x: Float, y: Float, stuck: Boolean) {
            val hSize = knifeH * 0.35f
            val bSize = knifeH * 0.65f
            val sL = x - knifeW/2
            val sR = x + knifeW/2
            if (stuck) { c.drawRect(sL, y, sR, y + hSize, handlePaint); c.drawRect(sL, y - 5f, sR, y, bladePaint) }
            else {
                c.drawRect(sL, y, sR, y - bSize, bladePaint)
                val p = Path(); p.moveTo(sL, y-bSize); p.lineTo(sR, y-bSize); p.lineTo(x, y-bSize-40f); p.close()
                c.drawPath(p, bladePaint)
                c.drawRect(sL, y, sR, y + hSize, handlePaint)
            }
        }

        /**
         * Moves the knife up by 5% of the screen height per frame. With the sizes above it goes
         * from 1920 through 1800 and on down to 1080, reaching the 1100 edge on the seventh frame.
         */
        private fun updateGame() {
            rotation = (rotation + rotationSpeed) % 360f
            if (isFlying) {
                activeKnifeY -= screenH * 0.05f
                if (activeKnifeY <= targetY + targetRadius) {
                    // The impact point is straight below the center, 90 degrees on screen, so its
                    // angle in the target's frame is 90 - rotation, brought into 0 to 360. For
                    // example, rotation 30 gives 60 and rotation -30 gives 120.
                    var relative = (90f - rotation) % 360f; if (relative < 0) relative += 360f
                    for (stuck in stuckKnives) {
                        val diff = stuck - relative
                        // Angles closer than 12 degrees collide, and the second test handles the
                        // wrap at 360. For example, a stuck 355 against a new 5 differs by 350,
                        // and 360 - 350 = 10 counts as a hit.
                        if (Math.abs(diff) < 12f || (360f - Math.abs(diff)) < 12f) {
                            isGameOver = true

                            // --- CALL SUBMIT ON GAME OVER ---
                            submitScoreAndFinish()
                            return
                        }
                    }

                    // --- PLAY HIT SOUND ---
                    playHitSound()

                    // The knife is kept at its target-frame angle so it turns with the wood, and
                    // each stick is worth 10 points.
                    stuckKnives.add(relative); score += 10; spawnWoodChips(relative)
                    knivesLeft--; isFlying = false; activeKnifeY = -1f
                    if (knivesLeft == 0) {
                        // Clearing the list removes the level's knives, including the one just
                        // thrown. For example, level 3 gets 6 knives, a speed of 4.5 degrees per
                        // frame in a random direction and 2 random obstacles. From level 6 on the
                        // obstacles stay at 5.
                        level++; knivesLeft = 5 + (level/2); stuckKnives.clear()
                        rotationSpeed = (3f + level*0.5f) * (if(Math.random()>0.5) 1 else -1)
                        val obs = (level-1).coerceAtMost(5); for(i in 0 until obs) stuckKnives.add((Math.random()*360).toFloat())
                    }
                }
            }
            val it = particles.iterator()
            // Gravity adds 1.5 to vy each frame and life drops by 0.05, so a chip lasts about 20
            // frames.
            while(it.hasNext()){ val p = it.next(); p.x+=p.vx; p.y+=p.vy; p.vy+=1.5f; p.life-=0.05f; if(p.life<=0) it.remove() }
        }

        private fun spawnWoodChips(angle: Float) {
            // angle + rotation turns the target-frame angle back into a screen angle; for a fresh
            // hit that is 90 degrees, the bottom of the target.
            val rad = Math.toRadians((angle + rotation).toDouble()); val hitX = centerX + (Math.cos(rad)*targetRadius).toFloat(); val hitY = targetY + (Math.sin(rad)*targetRadius).toFloat()
            for(i in 0 until 8){
                // Each chip flies at 10 to 30 px per frame, within about 0.75 radians either side
                // of the outward direction, and is 10 to 25 px in size.
                val speed = Math.random().toFloat()*20f+10f; val spreadAngle = rad+((Math.random()-0.5)*1.5)
                particles.add(WoodParticle(hitX, hitY, (Math.cos(spreadAngle)*speed).toFloat(), (Math.sin(spreadAngle)*speed).toFloat(), 1f, Math.random().toFloat()*15f+10f, if(Math.random()>0.5) COL_WOOD_LIGHT else COL_WOOD_DARK))
            }
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            // Only one knife flies at a time; touches during a flight or after the round ends are
            // ignored.
            if(e.action == MotionEvent.ACTION_DOWN && !isGameOver && !isFlying) {
                isFlying = true
            }
            // Returning true for every event keeps the view receiving the rest of each gesture.
            return true
        }

        // --- RESET GAME FUNCTION ---
        private fun resetGame() {
            score = 0
            level = 1
            knivesLeft = 7
            stuckKnives.clear()
            particles.clear()
            rotationSpeed = 3f
            isFlying = false
            activeKnifeY = -1f
            isGameOver = false

            // Reset Timer
            timeLeftMillis = 120000
            timerPaint.color = Color.YELLOW
            // Removing any pending tick first means only one countdown loop runs after the repost.
            timerHandler.removeCallbacks(timerRunnable)
            timerHandler.post(timerRunnable)

            invalidate()
        }

        /**
         * Covers the view leaving the window before the round ends. After a normal finish,
         * scoreSubmitted makes this call return at once.
         */
        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            // Attempt to submit when the view is detached
            submitScoreAndFinish()
        }
    }
}
