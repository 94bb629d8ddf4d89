/*
 * Runs a timed knife-throwing game in one activity, whose custom view both updates and draws the
 * game on every frame. Each onDraw call first advances the state through updateGame (wheel spin,
 * the flying knife, wood chips), then paints it, and ends with invalidate so the next frame
 * follows. A touch launches a knife. A knife landing within 12 degrees of a stuck one, the timer
 * running out, or the view being detached all lead to submitScoreAndFinish, which runs once, sends
 * the score through FirebaseFunctionsHelper and opens SoloResult. Sound clips are synthesized on a
 * background thread, and releaseResources, called from onDestroy, stops the timer and frees them.
 */
package com.ralvivel.user.soloPlayer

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
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import com.google.firebase.firestore.FirebaseFirestore
import com.ralvivel.user.auth.FirebaseFunctionsHelper
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class KnifeHitSolo : AppCompatActivity() {

    private var gameView: GameView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Immersive sticky mode hides the status and navigation bars, and brings them back only
        // briefly after a swipe from the edge.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                )

        // The activity itself is the view's context; GameView later casts that context to Activity
        // in order to finish it.
        gameView = GameView(this)
        setContentView(gameView)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stops the one-second timer chain and frees both AudioTracks. If the sound thread is
        // still building them, the released flag makes that thread free them when it is done.
        gameView?.releaseResources()
    }

    override fun onBackPressed() {
        // super is not called, so Back on its own never closes the game; the activity finishes
        // only if the user confirms in the dialog.
        gameView?.showQuitDialog()
    }

    class GameView(context: Context) : View(context) {

        // --- FIREBASE ---
        private val db = FirebaseFirestore.getInstance()

        // --- COLORS ---
        private val COL_BG = Color.parseColor("#101018")
        private val COL_OVERLAY = Color.argb(235, 16, 16, 24)
        private val COL_BTN_RESTART = Color.parseColor("#00C853")
        private val COL_BTN_BACK = Color.parseColor("#00C853")

        private val COL_WOOD_DARK = Color.parseColor("#3E2723")
        private val COL_WOOD_LIGHT = Color.parseColor("#795548")

        // --- PAINTS ---
        private val bgPaint = Paint().apply { color = COL_BG; style = Paint.Style.FILL }
        private val woodBodyPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val woodFacePaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true; color = COL_WOOD_LIGHT }
        private val woodRingPaint = Paint().apply { color = Color.parseColor("#5D4037"); style = Paint.Style.STROKE; strokeWidth = 3f; isAntiAlias = true }
        private val bladePaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val handlePaint = Paint().apply { color = Color.parseColor("#263238"); style = Paint.Style.FILL; isAntiAlias = true }
        private val handleDetailPaint = Paint().apply { color = Color.parseColor("#37474F"); style = Paint.Style.FILL; isAntiAlias = true }
        private val particlePaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val timerPaint = Paint().apply {
            color = Color.YELLOW; textSize = 80f; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER; isAntiAlias = true
            setShadowLayer(10f, 0f, 0f, Color.BLACK)
        }

        // --- UI PAINTS ---
        private val scorePaint = Paint().apply {
            color = Color.WHITE
            textSize = resources.displayMetrics.density * 50f
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
            setShadowLayer(10f, 0f, 0f, Color.BLACK)
        }
        private val levelTextPaint = Paint().apply { color = Color.parseColor("#FFCC80"); textSize = 60f; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
        private val ammoActivePaint = Paint().apply { color = Color.parseColor("#00E676"); style = Paint.Style.FILL; isAntiAlias = true }

        private val gameOverTitlePaint = Paint().apply { color = Color.parseColor("#FF4444"); textSize = 120f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); setShadowLayer(30f, 0f, 0f, Color.RED) }
        private val gameOverScorePaint = Paint().apply { color = Color.WHITE; textSize = 50f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD }
        private val buttonPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val btnTextPaint = Paint().apply { color = Color.WHITE; textSize = 50f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD }

        // --- GAME PROPERTIES ---
        private var centerX = 0f
        private var centerY = 0f
        private var screenW = 0f
        private var screenH = 0f
        private var timerY = 0f
        private var knifeSpawnY = 0f

        private var targetRadius = 0f
        private var targetY = 0f

        private var knifeW = 0f
        private var knifeH = 0f

        private var score = 0
        private var level = 1
        /**
         * Knives still to throw in the current level; the level ends when this reaches zero.
         */
        private var knivesLeft = 7
        /**
         * Wheel angle in degrees, advanced by rotationSpeed once per drawn frame. Kotlin's % keeps
         * the sign, so with a negative speed this value runs between -360 and 0.
         */
        private var rotation = 0f
        private var rotationSpeed = 3f

        /**
         * -1 marks that no knife is placed; onDraw then puts a new knife at knifeSpawnY.
         */
        private var activeKnifeY = -1f
        private var isFlying = false
        /**
         * Angles of stuck knives in the wheel's own frame, so they turn with the wheel without
         * being updated.
         */
        private val stuckKnives = ArrayList<Float>()

        private var isGameOver = false
        private var timeLeftMillis = 120000L // 2 minutes
        private var scoreY = 0f
        /**
         * Set on the first call to submitScoreAndFinish, so later calls from the timer, a
         * collision or detaching do nothing.
         */
        private var scoreSubmitted = false

        // Submission loader state
        private var isSubmitting = false
        private var loaderAngle = 0f
        private val loadingPaint = Paint().apply {
            color = Color.WHITE; textSize = 60f; textAlign = Paint.Align.CENTER; isAntiAlias = true
        }
        private val loaderPaint = Paint().apply {
            color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 10f; isAntiAlias = true
        }

        // Quit dialog state
        private var isQuitting = false

        private val restartBtnRect = RectF()
        private val backBtnRect = RectF()

        // AUDIO SYSTEM - AudioTrack
        private var audioTrackHit: AudioTrack? = null
        private var audioTrackWarning: AudioTrack? = null
        /**
         * Guards audioReleased and the release calls between the main thread and the
         * sound-building thread.
         */
        private val audioLock = Any()
        private var audioReleased = false
        private var hitSoundData: ByteArray? = null
        private var warningSoundData: ByteArray? = null

        /**
         * A chip moves by (vx, vy) each frame and fades as life drops from 1 to 0; size is the
         * side of its square in pixels.
         */
        data class WoodParticle(var x: Float, var y: Float, var vx: Float, var vy: Float, var life: Float, var size: Float, val color: Int)
        private val particles = ArrayList<WoodParticle>()

        private val timerHandler = Handler(Looper.getMainLooper())

        /**
         * Ticks once a second on the main looper. Each run takes 1000 ms off and posts itself
         * again until time reaches zero or the game is over.
         */
        private val timerRunnable = object : Runnable {
            override fun run() {
                if (!isGameOver && timeLeftMillis > 0) {
                    timeLeftMillis -= 1000

                    // From 10000 ms down to 1000 ms the clock turns red and beeps on every tick;
                    // at 0 the else branch runs, but the game ends at that point anyway.
                    if (timeLeftMillis <= 10000 && timeLeftMillis > 0) {
                        timerPaint.color = Color.RED
                        playWarningSound()
                    } else {
                        timerPaint.color = Color.YELLOW
                    }

                    // At zero the chain is not re-posted, so the timer stops for good unless
                    // resetGame posts it again.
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

        init {
            // Software layer so that shadow layers on text are rendered
            setLayerType(LAYER_TYPE_SOFTWARE, null)
            initAudioSystem()
            // post runs without a delay, so the first tick takes 1000 ms off at once and the clock
            // first shows 01:59.
            timerHandler.post(timerRunnable)
        }

        /**
         * isSubmitting makes onDraw show the spinner overlay until one of the callbacks opens the
         * result screen.
         */
        private fun submitScoreAndFinish() {
            if (scoreSubmitted) return
            scoreSubmitted = true
            isGameOver = true
            isSubmitting = true
            invalidate()

            // The same handler is passed for both callbacks, so the result screen opens whether or
            // not the submission succeeds.
            FirebaseFunctionsHelper.submitSoloScore(
                "knife",
                score,
                { openResult() },
                { openResult() }
            )
        }

        /**
         * The context cast only holds while the view sits in an Activity, as it does when
         * KnifeHitSolo creates it.
         */
        private fun openResult() {
            val intent = Intent(context, SoloResult::class.java)
            intent.putExtra("GAME", "knife")
            intent.putExtra("SCORE", score)
            intent.putExtra("TARGET_SCORE", 300)
            context.startActivity(intent)
            (context as Activity).finish()
        }

        /**
         * All layout depends on the view size. For example, at density 2 with timer text size 80,
         * timerY = 60 + 80 = 140 and targetY = 140 + 200 + 240 = 580. On a 1080 px wide view the
         * wheel radius is 270.
         */
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            screenW = w.toFloat()
            screenH = h.toFloat()
            centerX = screenW / 2f
            centerY = screenH / 2f

            // Setup UI positions based on density
            val density = resources.displayMetrics.density

            // Tempo (posição fixa)
            timerY = 30f * density + timerPaint.textSize

            // Posição Inicial do Alvo (abaixo do tempo)
            targetY = timerY + (100f * density) + (120f * density)

            targetRadius = screenW * 0.25f
            knifeSpawnY = screenH * 0.8f

            knifeW = screenW * 0.05f
            knifeH = screenH * 0.15f

            scoreY = screenH * 0.15f // ~15% from top

            // The gradient runs across the knife width, light grey to white to light grey, and
            // mirrors beyond it, giving every blade a shine down its centre.
            bladePaint.shader = LinearGradient(0f, 0f, knifeW, 0f, intArrayOf(Color.LTGRAY, Color.WHITE, Color.LTGRAY), null, Shader.TileMode.MIRROR)

            val btnW = 400f
            val btnH = 120f
            // Both rects are 400 by 120 px and centred horizontally; their tops sit 100 px and 250
            // px below the screen centre.
            restartBtnRect.set(centerX - btnW/2, centerY + 100, centerX + btnW/2, centerY + 100 + btnH)
            backBtnRect.set(centerX - btnW/2, centerY + 250, centerX + btnW/2, centerY + 250 + btnH)
        }

        // ==========================================
        // AUDIO SYSTEM - AudioTrack
        // ==========================================

        private fun initAudioSystem() {
            // The tone tables are built off the main thread. Until it finishes, the track fields
            // stay null, and the play calls do nothing through ?.
            Thread {
                try {
                    // ========== SOM HIT ==========
                    val hitDuration = 0.20
                    val sampleRate = 44100
                    // 44100 × 0.20 gives 8820 samples, or 17640 bytes of 16-bit mono audio.
                    val hitSamples = (sampleRate * hitDuration).toInt()
                    hitSoundData = ByteArray(hitSamples * 2) // 16-bit = 2 bytes por sample

                    for (i in 0 until hitSamples) {
                        val t = i.toDouble() / sampleRate
                        // The hit sound mixes a 150 Hz tone, which decays with rate 20 per second,
                        // with a quieter 600 Hz tone that decays faster.
                        val env1 = Math.exp(-20.0 * t)
                        val wave1 = Math.sin(2.0 * Math.PI * 150.0 * t) * env1
                        val env2 = Math.exp(-35.0 * t)
                        val wave2 = Math.sin(2.0 * Math.PI * 600.0 * t) * 0.18 * env2
                        var mixed = wave1 * 0.5 + wave2
                        // Clamping keeps the sum inside the 16-bit range before it is scaled by
                        // Short.MAX_VALUE.
                        mixed = mixed.coerceIn(-0.95, 0.95)
                        val sample16 = (mixed * Short.MAX_VALUE).toInt().toShort()

                        // Samples are stored little-endian, low byte first, as PCM 16-bit byte
                        // data for AudioTrack is expected.
                        hitSoundData!![i * 2] = (sample16.toInt() and 0xFF).toByte()
                        hitSoundData!![i * 2 + 1] = ((sample16.toInt() shr 8) and 0xFF).toByte()
                    }

                    // In static mode the buffer is exactly the clip's size, and the data is
                    // written once; playback then replays that buffer.
                    audioTrackHit = AudioTrack.Builder()
                        .setAudioAttributes(AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                        .setAudioFormat(AudioFormat.Builder()
                            .setSampleRate(sampleRate)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .setBufferSizeInBytes(hitSoundData!!.size)
                        .build()

                    audioTrackHit?.write(hitSoundData!!, 0, hitSoundData!!.size)

                    // ========== SOM WARNING ==========
                    val warnDuration = 0.15
                    val warnSamples = (sampleRate * warnDuration).toInt()
                    warningSoundData = ByteArray(warnSamples * 2)

                    for (i in 0 until warnSamples) {
                        val t = i.toDouble() / sampleRate
                        // The warning beep is a steady 880 Hz tone at half amplitude for 6615
                        // samples (13230 bytes).
                        val sample = Math.sin(2.0 * Math.PI * 880.0 * t) * 0.5
                        val sample16 = (sample * Short.MAX_VALUE).toInt().toShort()

                        warningSoundData!![i * 2] = (sample16.toInt() and 0xFF).toByte()
                        warningSoundData!![i * 2 + 1] = ((sample16.toInt() shr 8) and 0xFF).toByte()
                    }

                    audioTrackWarning = AudioTrack.Builder()
                        .setAudioAttributes(AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                        .setAudioFormat(AudioFormat.Builder()
                            .setSampleRate(sampleRate)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .setBufferSizeInBytes(warningSoundData!!.size)
                        .build()

                    audioTrackWarning?.write(warningSoundData!!, 0, warningSoundData!!.size)
                    // Destroyed while these were built: releaseResources found them null, so they go now.
                    synchronized(audioLock) { if (audioReleased) { releaseResources(); audioTrackHit = null; audioTrackWarning = null } }

                } catch (e: Exception) {
                    // Ignore
                }
            }.start()
        }

        /**
         * Calling stop and then reloadStaticData rewinds the static clip, so a new hit restarts
         * the sound from its start even if the last one is still playing. Errors, such as calling
         * it after release, are swallowed.
         */
        private fun playHitSound() {
            try {
                audioTrackHit?.apply {
                    stop()
                    reloadStaticData()
                    play()
                }
            } catch (e: Exception) {}
        }

        private fun playWarningSound() {
            try {
                audioTrackWarning?.apply {
                    stop()
                    reloadStaticData()
                    play()
                }
            } catch (e: Exception) {}
        }

        /**
         * audioReleased is set even if the tracks are still null, which tells the building thread
         * to release them itself.
         */
        fun releaseResources() {
            timerHandler.removeCallbacks(timerRunnable)
            synchronized(audioLock) {
                audioReleased = true
                audioTrackHit?.release()
                audioTrackWarning?.release()
            }
        }

        /**
         * Draws three rounded layers: a dark base on the full rect, a lighter face inset 10 px
         * from the right and bottom, and the base colour inset a further 5 px on every side.
         */
        private fun draw3DButton(canvas: Canvas, rect: RectF, color: Int, text: String) {
            val depth = 10f
            buttonPaint.color = ColorUtils.blendARGB(color, Color.BLACK, 0.5f)
            canvas.drawRoundRect(rect, 30f, 30f, buttonPaint)
            val frontRect = RectF(rect.left, rect.top, rect.right - depth, rect.bottom - depth)
            buttonPaint.color = ColorUtils.blendARGB(color, Color.WHITE, 0.3f)
            canvas.drawRoundRect(frontRect, 30f, 30f, buttonPaint)
            buttonPaint.color = color
            val innerRect = RectF(frontRect.left + depth/2, frontRect.top + depth/2, frontRect.right - depth/2, frontRect.bottom - depth/2)
            canvas.drawRoundRect(innerRect, 30f, 30f, buttonPaint)
            val fm = btnTextPaint.fontMetrics
            // This offset moves the baseline so that the text box between ascent and descent is
            // centred vertically on the face.
            val textOffset = (fm.descent - fm.ascent) / 2 - fm.descent
            canvas.drawText(text, frontRect.centerX(), frontRect.centerY() + textOffset, btnTextPaint)
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            canvas.drawRect(0f, 0f, screenW, screenH, bgPaint)

            // State is updated inside drawing, so every speed in updateGame is measured per frame,
            // not per second.
            if (!isGameOver) updateGame()

            // Integer division gives minutes and seconds; for example, 75000 ms gives 75 s, shown
            // as 01:15.
            val sec = timeLeftMillis / 1000
            val min = sec / 60
            val s = sec % 60
            canvas.drawText(String.format("%02d:%02d", min, s), centerX, timerY, timerPaint)

            canvas.save()
            // Everything up to the matching restore turns with the wheel: the body, the rings and
            // the stuck knives.
            canvas.rotate(rotation, centerX, targetY)

            woodBodyPaint.color = COL_WOOD_DARK
            canvas.drawCircle(centerX, targetY, targetRadius, woodBodyPaint)
            val faceRadius = targetRadius * 0.95f
            canvas.drawCircle(centerX, targetY, faceRadius, woodFacePaint)

            // The four rings sit at 82, 64, 46 and 28 percent of the face radius.
            for (i in 1..4) {
                val r = faceRadius * (1f - (i * 0.18f))
                canvas.drawCircle(centerX, targetY, r, woodRingPaint)
            }

            for (angle in stuckKnives) {
                canvas.save()
                // A knife is drawn at the bottom of the face, which is screen angle 90, so turning
                // by angle − 90 places it at its stored wheel angle.
                canvas.rotate(angle - 90f, centerX, targetY)
                drawKnife(canvas, centerX, targetY + faceRadius, true)
                canvas.restore()
            }

            canvas.restore()

            if (!isGameOver) {
                // Spawning happens here, not in onSizeChanged, so a thrown knife reappears at the
                // spawn point on the next frame.
                if (activeKnifeY == -1f) activeKnifeY = knifeSpawnY
                drawKnife(canvas, centerX, activeKnifeY, false)

                canvas.drawText("$score", centerX, scoreY, scorePaint)
                canvas.drawText("LEVEL $level", centerX, scoreY + 80f, levelTextPaint)
                drawAmmo(canvas)
            }

            // --- SUBMIT LOADER ---
            if (isSubmitting) {
                canvas.drawColor(Color.argb(210, 0, 0, 0))
                // The arc advances 6 degrees per frame; postInvalidateOnAnimation keeps the frames
                // coming while the overlay is shown.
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

            val particleIterator = particles.iterator()
            while (particleIterator.hasNext()) {
                val p = particleIterator.next()
                particlePaint.color = p.color
                particlePaint.alpha = (p.life * 255).toInt()
                canvas.drawRect(p.x, p.y, p.x + p.size, p.y + p.size, particlePaint)
            }
            // This unconditional invalidate keeps onDraw running every frame, even after the game
            // is over.
            invalidate()
        }

        private fun drawAmmo(c: Canvas) {
            // One 10 by 50 px bar is drawn per remaining knife, stacked upward from 80 px above
            // the bottom edge, 60 px apart.
            var ammoY = screenH - 80f
            val x = 60f
            for (i in 0 until knivesLeft) {
                c.drawRect(x - 5f, ammoY - 50f, x + 5f, ammoY, ammoActivePaint)
                ammoY -= 60f
            }
        }

        private fun drawKnife(c: Canvas, x: Float, y: Float, stuck: Boolean) {
            val handleH = knifeH * 0.35f
            val bladeH = knifeH * 0.65f
            val w = knifeW

            // A stuck knife shows its handle pointing outward and only a 5 px strip of blade, as
            // if the rest were in the wood.
            if (stuck) {
                val l = x - w/2; val r = x + w/2
                c.drawRect(l, y, r, y + handleH, handlePaint)
                c.drawRect(l, y - 5f, r, y, bladePaint)
            } else {
                val l = x - w/2; val r = x + w/2
                // y is where the blade meets the handle. The blade rises bladeH above it and ends
                // in a triangle tip 40 px higher, and the handle hangs below.
                c.drawRect(l, y, r, y - bladeH, bladePaint)
                val p = Path(); p.moveTo(l, y - bladeH); p.lineTo(r, y - bladeH); p.lineTo(x, y - bladeH - 40f); p.close()
                c.drawPath(p, bladePaint)
                c.drawRect(l, y, r, y + handleH, handlePaint)
            }
        }

        private fun updateGame() {
            rotation = (rotation + rotationSpeed) % 360f

            if (isFlying) {
                // The knife moves up 5 percent of the screen height per frame. It counts as landed
                // once y passes the wheel's lowest point at targetY + targetRadius.
                activeKnifeY -= screenH * 0.05f
                if (activeKnifeY <= targetY + targetRadius) {
                    // The knife lands at screen angle 90, so its wheel angle is 90 − rotation,
                    // brought into 0..360. For example, rotation 200 gives −110, which becomes
                    // 250, and rotation −300 gives 30.
                    var knifeAngle = (90f - rotation) % 360f
                    if (knifeAngle < 0) knifeAngle += 360f

                    for (stuckAngle in stuckKnives) {
                        val diff = stuckAngle - knifeAngle
                        // The second test handles the wrap at 0/360. For example, a stuck knife at
                        // 355 and a throw at 5 differ by 350, and 360 − 350 = 10 is under 12, so
                        // the game ends.
                        if (Math.abs(diff) < 12f || (360f - Math.abs(diff)) < 12f) {
                            isGameOver = true
                            submitScoreAndFinish()
                            return
                        }
                    }

                    playHitSound()
                    stuckKnives.add(knifeAngle)
                    score += 10
                    spawnWoodChips(knifeAngle)
                    knivesLeft--
                    isFlying = false
                    activeKnifeY = -1f

                    // A new level gives 5 + level / 2 knives in integer division (level 2 and 3:
                    // 6, level 4: 7) and a speed of 3 + 0.5 × level degrees per frame in a random
                    // direction.
                    if (knivesLeft == 0) {
                        level++
                        knivesLeft = 5 + (level / 2)
                        stuckKnives.clear()
                        val dir = if (Math.random() > 0.5) 1 else -1
                        rotationSpeed = (3.0f + (level * 0.5f)) * dir
                        // Pre-placed obstacle knives at random angles number level − 1, capped at
                        // 5, so there is 1 at level 2 and 5 from level 6 on.
                        for (i in 0 until min(level - 1, 5)) {
                            stuckKnives.add((Math.random() * 360f).toFloat())
                        }
                    }
                }
            }
            val pIt = particles.iterator()
            while (pIt.hasNext()) {
                val p = pIt.next()
                // Gravity adds 1.5 to vy each frame, and life falls by 0.05, so a chip lasts 20
                // frames and fades out through the alpha in onDraw.
                p.x += p.vx; p.y += p.vy; p.vy += 1.5f; p.life -= 0.05f
                if (p.life <= 0) pIt.remove()
            }
        }

        private fun spawnWoodChips(angleDegrees: Float) {
            // The angle is on the wheel, which is drawn turned by rotation: the hit is at screen
            // angle angle + rotation, the bottom for a knife that has just landed.
            val rad = Math.toRadians((angleDegrees + rotation).toDouble())
            val hitX = (centerX + (targetRadius * cos(rad))).toFloat()
            val hitY = (targetY + (targetRadius * sin(rad))).toFloat()
            // Eight chips leave at 10 to 30 px per frame, within ±0.75 rad of the outward
            // direction from the wheel centre, and measure 10 to 25 px square.
            for (i in 0 until 8) {
                val speed = 10f + Math.random().toFloat() * 20f
                val spreadAngle = rad + (Math.random() - 0.5) * 1.5
                val colorChoice = if (Math.random() > 0.5) COL_WOOD_LIGHT else COL_WOOD_DARK
                particles.add(WoodParticle(hitX, hitY, (cos(spreadAngle) * speed).toFloat(), (sin(spreadAngle) * speed).toFloat(), 1f, 10f + Math.random().toFloat() * 15f, colorChoice))
            }
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Only a press starts a throw, and a press during a flight is ignored, so one
                // knife flies at a time. Returning true keeps the rest of the gesture coming to
                // this view.
                if (!isGameOver && !isFlying) isFlying = true
            }
            return true
        }

        /**
         * Restores the level-1 values and restarts the clock.
         */
        private fun resetGame() {
            score = 0
            level = 1
            knivesLeft = 7
            stuckKnives.clear()
            particles.clear()
            rotationSpeed = 3.0f
            isFlying = false
            activeKnifeY = -1f

            // Reset Timer
            isGameOver = false
            timeLeftMillis = 120000L
            timerPaint.color = Color.YELLOW
            // Removing the callback before posting keeps a single tick chain, so the clock cannot
            // run at double speed.
            timerHandler.removeCallbacks(timerRunnable)
            timerHandler.post(timerRunnable)
            invalidate()
        }

        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            // Leaving the screen any other way than through the confirmed quit dialog still
            // submits the score; the scoreSubmitted guard stops a second submission.
            if (!isQuitting) {
                submitScoreAndFinish()
            }
        }

        /**
         * "Yes" sets isQuitting before finishing, so onDetachedFromWindow skips submission and no
         * result screen opens.
         */
        fun showQuitDialog() {
            val dialog = AlertDialog.Builder(context)
                .setTitle("")
                .setMessage("Are you sure you want to quit?")
                .setPositiveButton("Yes") { _, _ ->
                    isQuitting = true
                    (context as Activity).finish()
                }
                .setNegativeButton("No", null)
                .create()

            // The styling below is applied after show, because the dialog's window, title, message
            // and buttons exist only once it is shown.
            dialog.show()

            dialog.window?.let { window ->
                val background = GradientDrawable()
                background.setColor(Color.WHITE)
                background.cornerRadius = 10f * resources.displayMetrics.density
                window.setBackgroundDrawable(background)
            }

            dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(Color.GRAY)
            // The title view is looked up by the platform's alertTitle id; the safe calls leave
            // the colour unchanged if that view is not found.
            val titleId = context.resources.getIdentifier("alertTitle", "id", "android")
            dialog.findViewById<TextView>(titleId)?.setTextColor(Color.BLACK)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.RED)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(Color.parseColor("#00A651"))
        }
    }
}
