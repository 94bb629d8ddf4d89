/*
 * Runs a timed knife-throwing round for one player of a two-player match, drawn entirely on a
 * custom View inside a full-screen activity. The activity reads the match id and role from its
 * intent and hands them to GameView, which holds all game state. onDraw steps the game with
 * updateGame and then calls invalidate, so simulation and drawing share one per-frame loop on the
 * main thread, while a one-second Handler runnable counts down a two-minute clock. The clock
 * reaching zero, a knife striking another knife, or the view being detached all lead to
 * submitScoreAndFinish, which reads the match document, submits the score and opens
 * ResultActivity. Sound effects are synthesized on a background thread into static AudioTracks,
 * and a lock shared with releaseResources decides which side frees them.
 */
package com.ralvivel.user.twoPlayer

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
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
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.ralvivel.user.auth.FirebaseFunctionsHelper
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin

/**
 * Full-screen host whose only content is a GameView; it forwards back presses and destruction to
 * that view.
 */
class KnifeHitTwo : AppCompatActivity() {
    private var gameView: GameView? = null
    private var matchId = ""
    private var isPlayer1 = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra becomes an empty id, and submitScoreAndFinish then returns without
        // submitting or leaving the screen.
        matchId = intent.getStringExtra("MATCH_ID") ?: ""
        isPlayer1 = intent.getBooleanExtra("IS_PLAYER_1", true)
        // Hides the status and navigation bars; the sticky immersive flag lets a swipe show them
        // only for a while.
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        gameView = GameView(this, matchId, isPlayer1)
        setContentView(gameView)
    }

    override fun onDestroy() {
        super.onDestroy()
        // gameView is null only if onCreate never ran; this stops the countdown and frees the
        // audio tracks.
        gameView?.releaseResources()
    }

    /**
     * super is not called, so Back never closes the screen by itself; only the dialog's Yes button
     * does.
     */
    override fun onBackPressed() {
        gameView?.showQuitDialog()
    }

    /**
     * Plays the round and owns every piece of state: layout values from onSizeChanged, game values
     * changed by updateGame and onTouchEvent, the countdown runnable, the audio tracks and the
     * submission flags that stop the round from ending twice.
     */
    @SuppressLint("ViewConstructor")
    class GameView(
        context: Context,
        private val matchId: String,
        private val isPlayer1: Boolean
    ) : View(context) {
        /**
         * Used only to read the match document before the score is submitted.
         */
        private val db = FirebaseFirestore.getInstance()

        /**
         * Set by the dialog's Yes button before the activity finishes, so onDetachedFromWindow
         * does not submit the current score on top of the quit score of 0.
         */
        private var isQuitting = false
        /**
         * Turns on the dimmed "Submitting Score" overlay in onDraw; it is only ever set to true
         * here.
         */
        private var isSubmitting = false
        private val loadingPaint = Paint().apply {
            color = Color.WHITE
            textSize = 60f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }
        /**
         * Start angle of the spinner arc in degrees; it grows by 6 each frame while submitting,
         * which makes the arc turn.
         */
        private var loaderAngle = 0f
        private val loaderPaint = Paint().apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 10f
            isAntiAlias = true
        }

        // --- Timer & State ---
        private var scoreSubmitted = false
        /**
         * The first run is posted without delay and takes off a second straight away, so the clock
         * reads 01:59 almost at once and reaches zero about 119 s after start.
         */
        private var timeLeftMillis: Long = 120000L // 120 seconds
        private val timerHandler = Handler(Looper.getMainLooper())
        /**
         * Each run takes off one second and reposts itself 1000 ms later. Example from 120000: the
         * 110th run leaves 10000 and turns the text red with a beep, runs 110 to 119 beep ten
         * times, and the 120th reaches 0 and ends the round.
         */
        private val timerRunnable = object : Runnable {
            override fun run() {
                // Once a crash has set isGameOver, the run returns without reposting, which ends
                // the countdown.
                if (!isGameOver && timeLeftMillis > 0) {
                    timeLeftMillis -= 1000

                    // Warning logic: Red text in the last 10 seconds
                    if (timeLeftMillis <= 10000 && timeLeftMillis > 0) {
                        timerPaint.color = Color.RED
                        playWarningSound()
                    } else {
                        // Also taken on the final run at 0, since the red branch needs a value
                        // above 0.
                        timerPaint.color = Color.YELLOW
                    }

                    // No repost at zero; submitScoreAndFinish has its own guard if a crash already
                    // called it.
                    if (timeLeftMillis <= 0) {
                        timeLeftMillis = 0
                        isGameOver = true
                        submitScoreAndFinish()
                    } else {
                        invalidate()
                        timerHandler.postDelayed(this, 1000)
                    }
                }
            }
        }

        // --- Audio (Synthesized) ---
        private var audioTrackHit: AudioTrack? = null
        private var audioTrackWarning: AudioTrack? = null
        /**
         * Shared by releaseResources and the end of the audio thread, so whichever runs second
         * sees the other's result.
         */
        private val audioLock = Any()
        /**
         * Once true, the audio thread releases the tracks itself if it finishes building them
         * afterwards.
         */
        private var audioReleased = false
        /**
         * 16-bit mono PCM at 44100 Hz, two bytes per sample with the low byte first.
         */
        private var hitSoundData: ByteArray? = null
        private var warningSoundData: ByteArray? = null

        // --- Dark Theme Palette ---
        private val COL_BG = Color.parseColor("#101018") // Deep Dark Blue/Black
        private val COL_OVERLAY = Color.argb(235, 16, 16, 24)
        private val COL_BTN_RESTART = Color.parseColor("#00C853")
        private val COL_BTN_BACK = Color.parseColor("#00C853")

        /**
         * The dark shade fills the wheel's outer band, and both shades colour the wood chips.
         */
        private val COL_WOOD_DARK = Color.parseColor("#3E2723") // Darker wood
        private val COL_WOOD_LIGHT = Color.parseColor("#795548") // Lighter wood for contrast

        // Paints
        private val bgPaint = Paint().apply { color = COL_BG; style = Paint.Style.FILL }
        /**
         * Its colour is set to COL_WOOD_DARK on every frame in onDraw.
         */
        private val woodBodyPaint =
            Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val woodFacePaint =
            Paint().apply { style = Paint.Style.FILL; isAntiAlias = true; color = COL_WOOD_LIGHT }
        private val woodRingPaint = Paint().apply {
            color = Color.parseColor("#5D4037"); style = Paint.Style.STROKE; strokeWidth =
            3f; isAntiAlias = true
        }
        /**
         * onSizeChanged gives it a gradient from canvas x 0 to knifeW, mirrored beyond, so a
         * blade's shading depends on its horizontal position on the screen.
         */
        private val bladePaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val handlePaint = Paint().apply {
            color = Color.parseColor("#263238"); style = Paint.Style.FILL; isAntiAlias = true
        }
        private val handleDetailPaint = Paint().apply {
            color = Color.parseColor("#37474F"); style = Paint.Style.FILL; isAntiAlias = true
        }
        private val particlePaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }

        // Timer & Text Paints
        private val timerPaint = Paint().apply {
            color = Color.YELLOW // Initial color
            textSize = 80f
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            // Subtle drop shadow for readability only
            setShadowLayer(10f, 0f, 0f, Color.BLACK)
        }

        /**
         * Unlike the other text sizes, this one scales with density: at density 3 it is 150 px.
         */
        private val scorePaint = Paint().apply {
            color = Color.WHITE; textSize = 50f * context.resources.displayMetrics.density; typeface =
            Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER; setShadowLayer(
                10f,
                0f,
                0f,
                Color.BLACK
            )
        }
        private val levelTextPaint = Paint().apply {
            color = Color.parseColor("#FFCC80"); textSize = 60f; textAlign =
            Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD
        }
        private val ammoActivePaint = Paint().apply {
            color = Color.parseColor("#00E676"); style = Paint.Style.FILL; isAntiAlias = true
        }

        private val gameOverTitlePaint = Paint().apply {
            color = Color.parseColor("#FF4444"); textSize = 120f; textAlign =
            Paint.Align.CENTER; isAntiAlias = true; typeface =
            Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setShadowLayer(30f, 0f, 0f, Color.RED)
        }
        private val gameOverScorePaint = Paint().apply {
            color = Color.WHITE; textSize = 50f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface =
            Typeface.DEFAULT_BOLD
        }

        // --- Button Paints ---
        private val buttonPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val btnTextPaint = Paint().apply {
            color = Color.WHITE; textSize = 50f; textAlign = Paint.Align.CENTER; isAntiAlias =
            true; typeface =
            Typeface.DEFAULT_BOLD
        }

        // Game State
        private var score = 0
        /**
         * Each level raises the knife count and the wheel speed and adds pre-stuck obstacle
         * knives.
         */
        private var level = 1
        /**
         * Counts down on each successful hit; reaching 0 starts the next level.
         */
        private var knivesLeft = 7
        /**
         * Degrees. Kotlin's % keeps the sign of the dividend, so with a negative speed this runs
         * from 0 down toward -360.
         */
        private var rotation = 0f
        /**
         * Degrees added per frame; the sign sets the direction of spin.
         */
        private var rotationSpeed = 3f
        /**
         * True from a tap until the knife either sticks or crashes.
         */
        private var isFlying = false
        private var isGameOver = false
        /**
         * Y of the point where the blade meets the handle; -1 means "not placed", and onDraw
         * replaces it with knifeSpawnY.
         */
        private var activeKnifeY = -1f

        /**
         * All layout values stay 0 until the first onSizeChanged.
         */
        private var screenW = 0f
        private var screenH = 0f
        private var centerX = 0f
        private var centerY = 0f
        private var targetY = 0f
        private var knifeSpawnY = 0f
        private var targetRadius = 0f
        private var knifeW = 0f
        private var knifeH = 0f
        private var timerY = 0f
        private var scoreY = 0f

        /**
         * Angles in wheel degrees: a knife at angle a is drawn at screen angle a + rotation,
         * measured clockwise from the right, so a new hit is stored as the angle that sits at the
         * bottom.
         */
        private var stuckKnives = ArrayList<Float>()
        /**
         * Both button rects are 400 by 120 px, centred, with tops 100 and 250 px below the screen
         * centre.
         */
        private var restartBtnRect = RectF()
        private var backBtnRect = RectF()
        /**
         * Chips that fly from each hit and fade out over 20 frames.
         */
        private val particles = ArrayList<WoodParticle>()

        /**
         * Drawing goes through the software renderer; the audio build runs in the background, and
         * the countdown starts as soon as the view is made.
         */
        init {
            setLayerType(LAYER_TYPE_SOFTWARE, null)
            initAudioSystem()
            timerHandler.post(timerRunnable)
        }

        /**
         * Ends the round once. It marks the score as sent, shows the overlay, reads the match
         * document, and then submits the score; each path, including a failed read or a failed
         * submit, ends in goToResult.
         */
        private fun submitScoreAndFinish() {
            // A crash, the timer and detaching from the window can each call this; only the first
            // call gets past this check.
            if (scoreSubmitted) return
            // Returns before any flag is set, so with no match id the round stays over with no
            // overlay and no navigation.
            if (matchId.isEmpty()) return

            // Set before the asynchronous calls so that any call made while they run returns at
            // once.
            scoreSubmitted = true
            isSubmitting = true
            invalidate()

            // This uid and the two player ids below are used only for logging.
            val myUid = FirebaseAuth.getInstance().uid

            db.collection("matches")
                .document(matchId)
                .get()
                .addOnSuccessListener { doc ->
                    val player1 = doc.getString("player1Id")
                    val player2 = doc.getString("player2Id")

                    Log.d("ROLE", "My UID: $myUid")
                    Log.d("ROLE", "Player1: $player1")
                    Log.d("ROLE", "Player2: $player2")

                    // score is read when this callback runs; updateGame no longer runs once
                    // isGameOver is set, so the value is the final one.
                    FirebaseFunctionsHelper.submitScore(
                        matchId = matchId,
                        score = score,
                        gameType = "KNIFE",
                        onSuccess = {
                            Log.d("SCORE", "SUCCESS")
                            goToResult()
                        },
                        onError = { msg ->
                            Log.e("SCORE", "ERROR: $msg")
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                            goToResult()
                        }
                    )
                }
                .addOnFailureListener {
                    // The score is not submitted on this path, but the result screen still opens.
                    Log.e("ROLE", "Failed to fetch match")
                    goToResult()
                }
        }

        /**
         * Passes the score as a Long along with the match id, role and game type. The context cast
         * works because GameView is only made by KnifeHitTwo; finishing it leads to onDestroy and
         * releaseResources.
         */
        private fun goToResult() {
            val intent = Intent(context, ResultActivity::class.java)

            intent.putExtra("MATCH_ID", matchId)
            intent.putExtra("IS_PLAYER_1", isPlayer1)
            intent.putExtra("SCORE", score.toLong())
            intent.putExtra("GAME_TYPE", "KNIFE")

            context.startActivity(intent)
            (context as Activity).finish()
        }

        /**
         * Derives all layout from the size. Example, 1080 by 2400 at density 3: timerY 90+80=170,
         * targetY 170+300+360=830, targetRadius 270, knifeSpawnY 1920, knifeW 54, knifeH 360,
         * scoreY 360.
         */
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            screenW = w.toFloat(); screenH = h.toFloat(); centerX = screenW / 2f; centerY =
            screenH / 2f

            // --- POSITIONING ---
            val dp = context.resources.displayMetrics.density
            timerY = 30f * dp + timerPaint.textSize
            targetY = timerY + (100f * dp) + (120f * dp)

            targetRadius = screenW * 0.25f
            knifeSpawnY = screenH * 0.8f
            knifeW = screenW * 0.05f; knifeH = screenH * 0.15f
            scoreY = screenH * 0.15f

            // The shader has to be rebuilt here because knifeW is only known once the size is.
            bladePaint.shader = LinearGradient(
                0f, 0f, knifeW, 0f,
                intArrayOf(Color.LTGRAY, Color.WHITE, Color.LTGRAY), null, Shader.TileMode.MIRROR
            )

            // Button sizes and offsets are raw pixels, not scaled by density.
            val btnWidth = 400f; val btnHeight = 120f
            restartBtnRect.set(
                centerX - btnWidth / 2,
                centerY + 100,
                centerX + btnWidth / 2,
                centerY + 100 + btnHeight
            )
            backBtnRect.set(
                centerX - btnWidth / 2,
                centerY + 250,
                centerX + btnWidth / 2,
                centerY + 250 + btnHeight
            )
        }

        // --- AUDIO: Synthesized sound effects ---
        private fun initAudioSystem() {
            // Until this thread assigns the tracks they are null, and the play methods do nothing.
            Thread {
                try {
                    val audioAttr = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    val format = AudioFormat.Builder()
                        .setSampleRate(44100).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()

                    // 1. Knife Hit: "Rich Wood Thud"
                    val hitDuration = 0.2f
                    // 44100 × 0.2 gives 8820 samples, which is 17640 bytes.
                    val hitSamples = (44100 * hitDuration).toInt()
                    hitSoundData = ByteArray(hitSamples * 2)

                    // Generate a thud using a modulated sine wave and rapid decay
                    for (i in 0 until hitSamples) {
                        // A 150 Hz tone decaying as exp(-20t), down to about 0.018 at 0.2 s, plus
                        // a 600 Hz tick decaying as exp(-35t).
                        val t = i / 44100.0
                        // Base Wave: A deep sine wave (wood resonance)
                        val wave = sin(2 * Math.PI * 150.0 * t) * exp(-t * 20.0)
                        // Transient: a higher, faster-decaying sine (the "impact")
                        val noise =
                            sin(2 * Math.PI * 600.0 * t) * exp(-t * 35.0) // Simple impact tick

                        // Mix
                        val rawSample = (wave * 0.5 + noise * 0.18).coerceIn(-0.95, 0.95)
                        // The mix peaks at 0.5 + 0.18 = 0.68, inside the ±0.95 clamp; scaling by
                        // 32767 turns 0.5 into 16383.
                        val sample = (rawSample * Short.MAX_VALUE).toInt().toShort()
                        // Little-endian split: 16383 (0x3FFF) becomes 0xFF then 0x3F, and -1
                        // becomes 0xFF, 0xFF, because shr keeps the sign before the mask.
                        hitSoundData!![i * 2] = sample.toInt().and(0xFF).toByte()
                        hitSoundData!![i * 2 + 1] = sample.toInt().shr(8).and(0xFF).toByte()
                    }

                    // Static mode with a buffer exactly the size of the clip: the data is written
                    // once and replayed with reloadStaticData.
                    audioTrackHit = AudioTrack.Builder().setAudioAttributes(audioAttr)
                        .setAudioFormat(format).setTransferMode(AudioTrack.MODE_STATIC)
                        .setBufferSizeInBytes(hitSoundData!!.size).build()
                    audioTrackHit?.write(hitSoundData!!, 0, hitSoundData!!.size)

                    // 2. Timer Warning: "Soft Digital Pulse"
                    val warnDuration = 0.15f
                    // 44100 × 0.15 gives about 6615 samples.
                    val warnSamples = (44100 * warnDuration).toInt()
                    warningSoundData = ByteArray(warnSamples * 2)
                    for (i in 0 until warnSamples) {
                        val t = i / 44100.0
                        // Pure sine wave 880Hz (A5) - distinct but soft
                        val rawSample = (sin(2 * Math.PI * 880.0 * t) * 0.5).coerceIn(-0.95, 0.95)
                        // A steady 880 Hz tone at amplitude 0.5, so the clamp never changes it.
                        val sample = (rawSample * Short.MAX_VALUE).toInt().toShort()
                        warningSoundData!![i * 2] = sample.toInt().and(0xFF).toByte()
                        warningSoundData!![i * 2 + 1] = sample.toInt().shr(8).and(0xFF).toByte()
                    }
                    audioTrackWarning = AudioTrack.Builder().setAudioAttributes(audioAttr)
                        .setAudioFormat(format).setTransferMode(AudioTrack.MODE_STATIC)
                        .setBufferSizeInBytes(warningSoundData!!.size).build()
                    audioTrackWarning?.write(warningSoundData!!, 0, warningSoundData!!.size)
                    // Destroyed while these were built: releaseResources found them null, so they go now.
                    synchronized(audioLock) { if (audioReleased) { releaseResources(); audioTrackHit = null; audioTrackWarning = null } }
                } catch (e: Exception) {
                }
            }.start()
        }

        /**
         * stop and reloadStaticData rewind the clip, so a new hit restarts the sound and cuts off
         * the one still playing; exceptions, including those on a released track, are swallowed.
         */
        private fun playHitSound() {
            try {
                audioTrackHit?.apply {
                    stop()
                    reloadStaticData()
                    play()
                }
            } catch (e: Exception) {
            }
        }

        /**
         * The same rewind-and-play as playHitSound, used once per second during the last ten
         * seconds.
         */
        private fun playWarningSound() {
            try {
                audioTrackWarning?.apply {
                    stop()
                    reloadStaticData()
                    play()
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Called from onDestroy, and also from the audio thread when it finishes after release;
         * either way the pending countdown run is removed.
         */
        fun releaseResources() {
            timerHandler.removeCallbacks(timerRunnable)
            // The flag is set under the lock, so a track still being built is freed by the audio
            // thread once it is done.
            synchronized(audioLock) {
                audioReleased = true
                audioTrackHit?.release()
                audioTrackWarning?.release()
            }
        }

        // --- UTILS ---
        private fun draw3DButton(canvas: Canvas, rect: RectF, color: Int, text: String) {
            // The shadow is the colour halfway to black, and the highlight is 30% toward white.
            val shadowColor = ColorUtils.blendARGB(color, Color.BLACK, 0.5f)
            val highlightColor = ColorUtils.blendARGB(color, Color.WHITE, 0.3f)
            // Three stacked rounded rects: a full-size shadow, a lighter body 10 px smaller on the
            // right and bottom, and the base colour inset 5 px inside that.
            buttonPaint.color = shadowColor
            canvas.drawRoundRect(rect, 30f, 30f, buttonPaint)
            val bodyRect =
                RectF(rect.left, rect.top, rect.right - 10f, rect.bottom - 10f); buttonPaint.color =
                highlightColor; canvas.drawRoundRect(bodyRect, 30f, 30f, buttonPaint)
            buttonPaint.color = color; val innerRect =
                RectF(
                    bodyRect.left + 10f / 2,
                    bodyRect.top + 10f / 2,
                    bodyRect.right - 10f / 2,
                    bodyRect.bottom - 10f / 2
                ); canvas.drawRoundRect(innerRect, 30f, 30f, buttonPaint)
            // Centres the text vertically using the font metrics. For instance, with ascent -46
            // and descent 12 the baseline sits 58/2-12=17 px below the centre.
            val fontMetrics = btnTextPaint.fontMetrics; val textY =
                innerRect.centerY() + ((fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent); canvas.drawText(
            text, innerRect.centerX(), textY, btnTextPaint
        )
        }

        // --- MAIN RENDER ---
        override fun onDraw(canvas: Canvas) {
            // Draws in order: background, game step, clock, wheel with its knives, the flying
            // knife and HUD, the overlay, then particles, which end up on top of the overlay.
            super.onDraw(canvas)
            canvas.drawRect(0f, 0f, screenW, screenH, bgPaint)

            // The simulation advances once per drawn frame, so game speed follows the frame rate.
            if (!isGameOver) updateGame()


            // TIMER (Dynamic Color)
            val seconds = timeLeftMillis / 1000
            // Example: 75000 ms gives 75 s, shown as "01:15".
            val timeStr = String.format("%02d:%02d", seconds / 60, seconds % 60)
            canvas.drawText(timeStr, centerX, timerY, timerPaint)

            // --- TARGET WHEEL ---
            canvas.save()
            // The wheel and its stuck knives are drawn in one rotated frame, undone by the outer
            // restore.
            canvas.rotate(rotation, centerX, targetY)
            woodBodyPaint.color = COL_WOOD_DARK
            canvas.drawCircle(centerX, targetY, targetRadius, woodBodyPaint)
            val faceR = targetRadius * 0.95f
            canvas.drawCircle(centerX, targetY, faceR, woodFacePaint)
            // Ring radii are 0.82, 0.64, 0.46 and 0.28 of faceR.
            for (i in 1..4) canvas.drawCircle(
                centerX,
                targetY,
                faceR * (1f - (i * 0.18f)),
                woodRingPaint
            )

            for (angle in stuckKnives) {
                canvas.save()
                // The knife is drawn below the centre, at screen angle 90, so turning by angle-90
                // puts it at screen angle angle + rotation. Example: angle 0 with rotation 0 puts
                // it on the right side.
                canvas.rotate(angle - 90f, centerX, targetY)
                // For a stuck knife the handle points outward from the rim, and a 5 px strip of
                // blade shows inside the face.
                drawKnife(canvas, centerX, targetY + faceR, true)
                canvas.restore()
            }
            canvas.restore()

            // --- KNIFE & UI ---
            if (!isGameOver) {
                // Places a new knife after a hit reset the position to -1.
                if (activeKnifeY == -1f) activeKnifeY = knifeSpawnY
                drawKnife(canvas, centerX, activeKnifeY, false)
                // Score, level and ammo are hidden once the round is over.
                canvas.drawText(score.toString(), centerX, scoreY, scorePaint)
                canvas.drawText("LEVEL $level", centerX, scoreY + 80f, levelTextPaint)
                drawAmmo(canvas)
            }

            // --- SUBMITTING OVERLAY ---
            if (isSubmitting) {
                // Dims everything drawn so far before drawing the spinner.
                canvas.drawColor(Color.argb(210, 0, 0, 0))

                // Turns the arc 6° per frame.
                loaderAngle += 6f

                // soft glow ring
                loaderPaint.style = Paint.Style.STROKE
                loaderPaint.strokeWidth = 14f
                loaderPaint.color = Color.argb(60, 255, 255, 255)
                canvas.drawCircle(centerX, centerY, 70f, loaderPaint)

                // main arc
                loaderPaint.color = Color.WHITE
                loaderPaint.strokeCap = Paint.Cap.ROUND
                canvas.drawArc(
                    RectF(centerX - 70f, centerY - 70f, centerX + 70f, centerY + 70f),
                    loaderAngle,
                    110f,
                    false,
                    loaderPaint
                )

                loadingPaint.textSize = 54f
                loadingPaint.color = Color.WHITE
                canvas.drawText("Submitting Score", centerX, centerY + 170f, loadingPaint)

                loadingPaint.textSize = 34f
                loadingPaint.color = Color.LTGRAY
                canvas.drawText("Please wait...", centerX, centerY + 230f, loadingPaint)

                // Asks for another frame; the invalidate at the end also does this on every frame.
                postInvalidateOnAnimation()
            }

            // --- PARTICLES ---
            for (p in particles) {
                // Alpha is set after the colour, so life sets the fade: 1 gives 255, and 0.5 gives
                // 127.
                particlePaint.color = p.color; particlePaint.alpha =
                (p.life * 255).toInt(); canvas.drawRect(
                    p.x,
                    p.y,
                    p.x + p.size,
                    p.y + p.size,
                    particlePaint
                )
            }


            // Keeps redrawing without end, which drives updateGame.
            invalidate()
        }

        /**
         * One 10 by 50 px bar per knife left, at x 55 to 65, stacked upward every 60 px from 80 px
         * above the bottom; with 7 knives the top bar starts at screenH-490.
         */
        private fun drawAmmo(c: Canvas) {
            var startY = screenH - 80f
            for (i in 0 until knivesLeft) {
                c.drawRect(20f * 3 - 5f, startY - 50, 20f * 3 + 5f, startY, ammoActivePaint); startY -= 60f
            }
        }

        /**
         * y is the point where blade meets handle: the blade runs upward bLen with a 40 px
         * triangular tip, and the handle runs downward hLen. With knifeH 360, hLen is 126 and bLen
         * 234.
         */
        private fun drawKnife(c: Canvas, x: Float, y: Float, stuck: Boolean) {
            val hLen = knifeH * 0.35f
            val bLen = knifeH * 0.65f
            if (stuck) {
                // Stuck Knife
                c.drawRect(x - knifeW / 2, y, x + knifeW / 2, y + hLen, handlePaint)
                c.drawRect(x - knifeW / 2, y - 5f, x + knifeW / 2, y, bladePaint)
            } else {
                // Active (Flying) Knife
                // Blade
                c.drawRect(x - knifeW / 2, y, x + knifeW / 2, y - bLen, bladePaint)
                val path = Path().apply {
                    moveTo(x - knifeW / 2, y - bLen)
                    lineTo(x + knifeW / 2, y - bLen)
                    lineTo(x, y - bLen - 40f)
                    close()
                }
                c.drawPath(path, bladePaint)
                // Handle
                c.drawRect(x - knifeW / 2, y, x + knifeW / 2, y + hLen, handlePaint)
            }
        }

        /**
         * Turns the wheel, moves the flying knife, checks for a hit or a crash, handles the
         * level-up, and then steps the particles.
         */
        private fun updateGame() {
            rotation = (rotation + rotationSpeed) % 360f
            if (isFlying) {
                // The knife moves 5% of the screen height per frame.
                activeKnifeY -= (screenH * 0.05f)
                // Contact happens when the blade base passes the wheel's bottom rim. Example from
                // onSizeChanged: starting at 1920 in steps of 120, the knife reaches 1080 ≤ 1100
                // on the 7th frame.
                if (activeKnifeY <= targetY + targetRadius) {
                    // Gives the wheel angle now at the screen bottom, folded into 0..360. Example:
                    // rotation 120 gives -30, which becomes 330; rotation -200 gives 290.
                    var hitAngle = (90f - rotation) % 360f; if (hitAngle < 0) hitAngle += 360f
                    var crash = false
                    for (ang in stuckKnives) {
                        // A crash is any stuck knife within 12°, across the wrap: 355 against 5
                        // gives diff 350, and 360-350=10 counts as a crash.
                        val diff = ang - hitAngle; if (abs(diff) < 12f || (360 - abs(diff) < 12f)) {
                            crash = true; break
                        }
                    }
                    if (crash) {
                        // Returning here skips the particle step for this frame; the knife stays
                        // in flight but is no longer drawn.
                        isGameOver = true; submitScoreAndFinish(); return
                    } else {
                        // On a clean hit the knife sticks, scores 10, throws chips, uses up one
                        // knife and frees the thrower for the next tap.
                        playHitSound(); stuckKnives.add(hitAngle); score += 10; spawnWoodChips(
                        hitAngle
                    ); knivesLeft--; isFlying = false; activeKnifeY = -1f
                        // Integer division: level 2 and 3 give 6 knives, level 4 gives 7. Speed is
                        // 3+0.5×level with a random sign, so level 2 spins at ±4°/frame.
                        if (knivesLeft == 0) {
                            level++; knivesLeft = 5 + (level / 2); stuckKnives.clear(); rotationSpeed =
                            (3f + (level * 0.5f)) * (if (Math.random() > 0.5) 1 else -1)
                            // Obstacle count is level-1, capped at 5: one at level 2 and five from
                            // level 6 on, at random angles that can fall close to each other.
                            val obs = (level - 1).coerceAtMost(5); for (i in 0 until obs) stuckKnives.add(
                                (Math.random() * 360).toFloat()
                            )
                        }
                    }
                }
            }
            // Removing through the iterator lets expired particles go while the list is looped
            // over.
            val iterator =
                particles.iterator(); while (iterator.hasNext()) {
                // Gravity adds 1.5 px/frame to vy, and life drops 0.05 per frame, so each chip
                // lasts 20 frames.
                val p =
                    iterator.next(); p.x += p.vx; p.y += p.vy; p.vy += 1.5f; p.life -= 0.05f; if
                            (p.life
                            <= 0
                        ) iterator.remove()
            }
        }

        /**
         * Throws 8 chips from the rim point of the hit, each heading outward from the centre
         * within ±0.75 rad, at a speed of 10 to 30 px/frame and a size of 10 to 25 px.
         */
        private fun spawnWoodChips(angle: Float) {
            // The angle is on the wheel, which is drawn turned by rotation: the hit is at screen
            // angle angle + rotation, the bottom for a knife that has just landed.
            val angleRad = Math.toRadians((angle + rotation).toDouble())
            // Uses the outer radius, so chips start at the wood's edge.
            val hitX = centerX + (Math.cos(angleRad) * targetRadius).toFloat()
            val hitY = targetY + (Math.sin(angleRad) * targetRadius).toFloat()
            for (i in 0..7) {
                val speed = 10f + Math.random().toFloat() * 20f; val angleVar =
                    angleRad + (Math.random() - 0.5) * 1.5
                particles.add(
                    WoodParticle(
                        hitX,
                        hitY,
                        (Math.cos(angleVar) * speed).toFloat(),
                        (Math.sin(angleVar) * speed).toFloat(),
                        1f,
                        10f + Math.random().toFloat() * 15f,
                        if (Math.random() > 0.5) COL_WOOD_LIGHT else COL_WOOD_DARK
                    )
                )
            }
        }

        /**
         * Only ACTION_DOWN throws, and only when no knife is flying and the round is still on.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (!isGameOver && !isFlying) isFlying = true
            }
            // Returning true keeps the rest of the gesture coming to this view.
            return true
        }

        /**
         * Restores the starting values of level 1 and a full two-minute clock.
         */
        private fun resetGame() {
            score = 0; level = 1; knivesLeft = 7; stuckKnives.clear(); particles.clear(); rotationSpeed =
            3f; isFlying = false; activeKnifeY = -1f; isGameOver = false
            timeLeftMillis = 120000L // Reset Timer
            timerPaint.color = Color.YELLOW // Reset Timer Color

            // Removing before posting keeps a single countdown chain running.
            timerHandler.removeCallbacks(timerRunnable)
            timerHandler.post(timerRunnable)

            invalidate()
        }

        // --- QUIT HANDLING ---
        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            // Detaching while not quitting, as when the activity is torn down, sends the current
            // score; after goToResult the scoreSubmitted check makes this return.
            if (!isQuitting) {
                submitScoreAndFinish()
            }
        }

        /**
         * Yes sets isQuitting before finishing, so the detach path skips its own submission, and
         * then submits a score of 0 with callbacks that do nothing.
         */
        fun showQuitDialog() {
            val dialog = AlertDialog.Builder(context)
                .setTitle("")
                .setMessage("Are you sure you want to quit?")
                .setPositiveButton("Yes") { _, _ ->
                    isQuitting = true

                    (context as Activity).finish()

                    FirebaseFunctionsHelper.submitScore(
                        matchId = matchId,
                        score = 0,
                        gameType = "KNIFE",
                        onSuccess = { },
                        onError = { msg -> }
                    )
                }
                .setNegativeButton("No", null)
                .create()

            // The dialog is styled only after show, since its text views and buttons are reached
            // through the shown window.
            dialog.show()

            // White dialog background
            dialog.window?.setBackgroundDrawable(
                GradientDrawable().apply {
                    setColor(Color.WHITE)
                    // A 10 dp corner radius, converted to pixels.
                    cornerRadius = 10 * resources.displayMetrics.density
                }
            )

            // Body text (gray)
            dialog.findViewById<TextView>(android.R.id.message)
                ?.setTextColor(Color.GRAY)

            // Title text (black)
            dialog.findViewById<TextView>(
                context.resources.getIdentifier("alertTitle", "id", "android")
            )?.setTextColor(Color.BLACK)

            // Color buttons by role (Yes=positive, No=negative)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                ?.setTextColor(Color.RED)        // Yes -> RED

            // Safe calls leave the default colours if a button is not found.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                ?.setTextColor(Color.parseColor("#00A651"))  // No -> GREEN
        }
        /**
         * Position and velocity are in pixels and pixels per frame; life runs from 1 down to 0 and
         * also sets the alpha.
         */
        data class WoodParticle(
            var x: Float,
            var y: Float,
            var vx: Float,
            var vy: Float,
            var life: Float,
            var size: Float,
            val color: Int
        )
    }

}
