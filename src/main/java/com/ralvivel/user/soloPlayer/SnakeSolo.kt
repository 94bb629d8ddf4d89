/*
 * Runs a timed solo snake game in one activity, where a custom view owns all the state, drawing,
 * input and sound. A main-thread Handler reposts a Runnable every tick, and each tick advances the
 * snake, ages the particles and redraws. Swipes only set the next direction, which takes effect at
 * the next tick. Grid size comes from onSizeChanged, so movement and food placement wait until the
 * view has been measured. When the clock runs out or the head hits the body, the score is
 * submitted and the result screen opens whether the submission succeeds or fails.
 */
package com.ralvivel.user.soloPlayer

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.SoundPool
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils

import com.ralvivel.user.auth.FirebaseFunctionsHelper

import java.util.LinkedList

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * Hosts a single GameView full screen and passes lifecycle and back-button events on to it.
 */
class SnakeSolo : AppCompatActivity() {

    // We keep the reference to properly manage lifecycle manually if needed
    private var gameView: GameView? = null
    private var activityAlive = true

    /**
     * Constructing the view runs its init block, which starts the game at once, before layout has
     * given the view a size.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        gameView = GameView(this)
        setContentView(gameView)

        // Hide system UI for immersive experience
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
    }

    override fun onDestroy() {
        super.onDestroy()
        activityAlive = false
        // Audio is released before the loop stops, and releaseResources sets audioReleased so the
        // audio thread, if it is still building, releases what it finishes later.
        gameView?.releaseResources()
        // Tell GameView to kill the loop if we leave via Gesture/Home button
        gameView?.stopGameSafely()
    }

    /**
     * super is not called, so back only opens the dialog, and the game keeps ticking while the
     * dialog is shown.
     */
    override fun onBackPressed() {
        // Force the quit dialog instead of just closing
        gameView?.showQuitDialog()
    }

    // --- ENUMS & DATA CLASSES ---
    enum class Direction { UP, DOWN, LEFT, RIGHT }

    /**
     * A cell in tile units, not pixels. The fields are var so updateGame can shift a copied head
     * in place and spawnFood can move the one food instance.
     */
    data class GamePoint(var x: Int, var y: Int)

    // 'life' doubles as opacity (1.0 = Full, 0.0 = Gone)
    data class Particle(
        var x: Float, var y: Float,
        var vx: Float, var vy: Float,
        var life: Float,
        val color: Int,
        val size: Float,
        var angle: Float,
        var vAngle: Float
    )

    // --- INNER GAMEPLAY VIEW ---
    inner class GameView(context: Context) : View(context) {

        // --- SUBMISSION STATE ---
        private var scoreSubmitted = false
        /**
         * Set when submission starts and never cleared in this view. While it is true, onDraw
         * draws the spinner overlay.
         */
        private var isSubmitting = false

        // --- AUDIO & SOUND ---
        private var audioTrackEat: AudioTrack? = null
        private var audioTrackWarning: AudioTrack? = null
        private var soundPool: SoundPool? = null
        /**
         * Guards audioReleased and the release calls. releaseResources runs on the main thread
         * while initAudioSystem builds the players on its own thread.
         */
        private val audioLock = Any()
        private var audioReleased = false
        /**
         * 0 means no game-over sound is loaded, and playGameOverSound checks for that before
         * playing.
         */
        private var gameOverSoundId = 0

        // --- CONFIGURATION ---
        private val GRID_SIZE = 50
        private val TICK_MS = 100L
        /**
         * Inset in pixels on each side of a tile, so a 50-pixel tile draws 42 pixels wide and
         * neighbouring tiles show an 8-pixel gutter.
         */
        private val GAP = 4f
        private val START_TIME_MS = 2 * 60 * 1000L

        // --- DYNAMIC LAYOUT VALUES ---
        private var startX = 0f
        /**
         * startX and startY hold the ACTION_DOWN position for swipe detection. startGame and
         * onSizeChanged declare local variables with the same names that shadow these.
         */
        private var startY = 0f
        private var centerX = 0f
        private var centerY = 0f
        /**
         * Set only in onSizeChanged. tileCount stays 0 until then, and updateGame and spawnFood
         * return early while it is 0.
         */
        private var tileCount = 0; private var offsetX = 0f; private var offsetY = 0f; private var boardSize = 0

        private var score = 0
        private var timeLeftMs = START_TIME_MS

        // --- LOADER STATE ---
        private var loaderAngle = 0f

        // Stops game updates once set
        internal var isGameOver = false

        /**
         * Controls whether the loop reposts itself. Clearing it lets the current tick finish but
         * schedules no further tick.
         */
        internal var isRunning = false

        /**
         * Set only by the dialog's Yes button, so that onDetachedFromWindow skips submitting.
         */
        private var isQuitting = false

        /**
         * The whole second of the last warning beep, or -1 before any beep. For example, 9900 ms
         * and 9000 ms both give 9, so only the first of them beeps.
         */
        private var lastWarningSecond = -1

        // --- 3D MATH HELPERS ---
        private fun lighten(color: Int, factor: Float): Int {
            // blendARGB with factor 0 returns the colour unchanged and with factor 1 returns
            // white. darken does the same towards black.
            return ColorUtils.blendARGB(color, Color.WHITE, factor)
        }

        private fun darken(color: Int, factor: Float): Int {
            return ColorUtils.blendARGB(color, Color.BLACK, factor)
        }

        // --- COLORS ---
        private val COL_BG = Color.parseColor("#101018")
        private val COL_GRID_EMPTY = Color.parseColor("#20202A")
        private val COL_OVERLAY = Color.argb(235, 16, 16, 24)
        private val COL_SNAKE_HEAD = Color.parseColor("#FFFFFF")
        private val COL_SNAKE_BODY = Color.parseColor("#FF00B140")
        private val COL_FOOD = Color.parseColor("#FF0055")

        // --- TOOLS ---
        private val blockPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val gridPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val framePaint = Paint().apply { color = Color.parseColor("#444455"); style = Paint.Style.STROKE; strokeWidth = 8f; isAntiAlias = true }
        private val particlePaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val buttonPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val btnTextPaint = Paint().apply { color = Color.WHITE; textSize = 50f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD }
        private val timerPaint = Paint().apply { color = Color.YELLOW; textSize = 80f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.MONOSPACE }
        private val scoreLabelPaint = Paint().apply { color = Color.LTGRAY; textSize = 40f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD }
        private val scoreNumberPaint = Paint().apply { color = Color.WHITE; textSize = 100f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); setShadowLayer(10f, 0f, 0f, Color.DKGRAY) }
        private val gameOverTitlePaint = Paint().apply { color = Color.parseColor("#FF4444"); textSize = 120f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); setShadowLayer(30f, 0f, 0f, Color.RED) }
        private val gameOverScorePaint = Paint().apply { color = Color.WHITE; textSize = 50f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD }

        // --- GAME DATA ---
        private var snake = LinkedList<GamePoint>()
        /**
         * One instance reused for the whole game: spawnFood changes its fields rather than
         * replacing it.
         */
        private var food = GamePoint(0, 0)
        private var direction = Direction.RIGHT
        /**
         * direction is what the last tick moved in, and swipes write nextDirection, which
         * updateGame copies at its start. Reversal checks compare against direction, so of several
         * swipes in one tick only the last accepted one counts.
         */
        private var nextDirection = Direction.RIGHT

        private val restartButtonRect = RectF()
        private val backButtonRect = RectF()
        /**
         * Only touched on the main thread: particles are added in updateGame, aged in
         * updateParticles and drawn in onDraw.
         */
        private val particles = ArrayList<Particle>()
        /**
         * Bound to the main looper, so ticks run on the UI thread along with onDraw and touch
         * handling, and the game state needs no locking.
         */
        private val handler = Handler(Looper.getMainLooper())

        // SAFE LOOP: This checks isRunning to decide if it should repost itself
        private val loop = object : Runnable {
            // Each tick moves the snake, takes time off the clock, ages particles, redraws and
            // reposts. A tick that ends the game still reposts once, and the next run sees
            // isRunning false and stops.
            override fun run() {
                // Check if we should still be running
                if (isRunning) {
                    if (!isGameOver) {
                        updateGame()
                        // TICK_MS is both the repost delay and the time taken off the clock, so
                        // each tick costs 100 ms. START_TIME_MS of 120000 therefore lasts 1200
                        // ticks.
                        timeLeftMs -= TICK_MS
                        // If updateGame already ended the game this tick, scoreSubmitted makes
                        // this second submitScoreAndFinish call return at once.
                        if (timeLeftMs <= 0) {
                            timeLeftMs = 0
                            isGameOver = true
                            playGameOverSound()
                            // Submit score and navigate to shared result screen
                            submitScoreAndFinish()
                        }
                    }
                    // This runs even after game over while isRunning is still true, so explosions
                    // keep fading.
                    updateParticles()
                    invalidate()

                    // Only re-post if still running
                    handler.postDelayed(this, TICK_MS)
                }
            }
        }

        /**
         * The minimum travel in pixels along the dominant axis for a touch to count as a swipe.
         * Shorter moves change nothing.
         */
        private val SWIPE_THRESH = 80

        /**
         * Property initialisers and init blocks run in declaration order, so the handler, loop and
         * snake declared above already exist here. Audio builds on its own thread, so the first
         * ticks may run before any sound exists, and the play methods skip null players.
         */
        init {
            // Enable software layer for Shadows/Glow Rendering
            setLayerType(LAYER_TYPE_SOFTWARE, null)
            initAudioSystem()
            startGame()
        }

        // Public method to safely stop the loop from outside
        fun stopGameSafely() {
            // Clearing isRunning stops a tick that is already running from reposting, and
            // removeCallbacksAndMessages(null) drops the pending one, so no further tick runs.
            isRunning = false
            handler.removeCallbacksAndMessages(null)
        }

        /**
         * Submits the score, then opens the shared SoloResult screen
         * whether the submission succeeded or failed.
         */
        private fun submitScoreAndFinish() {
            // This runs at most once per view, whether it is reached by timeout, collision or
            // detachment.
            if (scoreSubmitted) return
            scoreSubmitted = true
            // Ends the loop after the current tick. isSubmitting makes onDraw show the overlay,
            // which keeps itself animating without the loop.
            isRunning = false
            isSubmitting = true
            invalidate()

            // Asynchronous; both callbacks open the result screen
            FirebaseFunctionsHelper.submitSoloScore(
                "snake",
                score,
                {
                    openResult()
                },
                { _ ->
                    openResult()
                }
            )
        }

        /**
         * Passes the game key, the final score and a fixed target of 250 (25 foods at 10 points
         * each), starts SoloResult and finishes the hosting activity, which runs onDestroy.
         */
        private fun openResult() {
            val intent = Intent(context, SoloResult::class.java).apply {
                putExtra("GAME", "snake")
                putExtra("SCORE", score)
                putExtra("TARGET_SCORE", 250)
            }
            context.startActivity(intent)
            (context as Activity).finish()
        }

        // --- AUDIO GENERATION (SYNTHESIZER) ---
        private fun initAudioSystem() {
            // Synthesis and player setup run off the main thread. Each field is assigned as soon
            // as its player is built, so the eat track can exist before the warning track does.
            Thread {
                val sampleRate = 44100
                try {
                    // 1. Generate Eat Sound (Short Beep)
                    val durationEat = 0.1
                    // 0.1 s at 44100 Hz gives 4410 samples, and at two bytes per sample the buffer
                    // is 8820 bytes.
                    val numSamplesEat = (durationEat * sampleRate).toInt()
                    val soundDataEat = ByteArray(2 * numSamplesEat)

                    for (i in 0 until numSamplesEat) {
                        val time = i / sampleRate.toDouble()
                        // Sine wave at 1000Hz
                        val frequency = 1000.0
                        var sample = Math.sin(2 * Math.PI * frequency * time)
                        // A linear rise over the first 10 ms, then exponential decay. At 0.1 s the
                        // factor is e^(-15 × 0.09), about 0.26.
                        val envelope = if (time < 0.01) time / 0.01 else Math.exp(-15.0 * (time - 0.01))

                        // Convert to 16bit PCM (Volume reduced to 0.5)
                        val digitalSample = (sample * envelope * 0.5 * Short.MAX_VALUE).toInt().toShort()
                        // Little-endian 16-bit PCM, low byte first, as ENCODING_PCM_16BIT expects.
                        soundDataEat[i * 2] = (digitalSample.toInt() and 0xFF).toByte()
                        soundDataEat[i * 2 + 1] = (digitalSample.toInt() shr 8 and 0xFF).toByte()
                    }

                    val attributesEat = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()

                    val formatEat = AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build()

                    // In MODE_STATIC the whole clip is written once here, so later plays only
                    // rewind it with reloadStaticData and never rewrite the data.
                    audioTrackEat = AudioTrack.Builder()
                        .setAudioAttributes(attributesEat)
                        .setAudioFormat(formatEat)
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .setBufferSizeInBytes(soundDataEat.size)
                        .build()
                        .apply { write(soundDataEat, 0, soundDataEat.size) }

                    // 2. Generate Warning Beep (High Pitch Low Volume)
                    val durationWarn = 0.1
                    val numSamplesWarn = (durationWarn * sampleRate).toInt()
                    val soundDataWarn = ByteArray(2 * numSamplesWarn)

                    for (i in 0 until numSamplesWarn) {
                        val time = i / sampleRate.toDouble()
                        // Sine wave at 2000Hz - Higher pitch for urgency
                        val frequency = 2000.0
                        var sample = Math.sin(2 * Math.PI * frequency * time)
                        // Decays faster than the eat tone: at 0.1 s the factor is e^(-20 × 0.09),
                        // about 0.17.
                        val envelope = if (time < 0.01) time / 0.01 else Math.exp(-20.0 * (time - 0.01))

                        // Low Volume 0.4
                        val digitalSample = (sample * envelope * 0.4 * Short.MAX_VALUE).toInt().toShort()
                        soundDataWarn[i * 2] = (digitalSample.toInt() and 0xFF).toByte()
                        soundDataWarn[i * 2 + 1] = (digitalSample.toInt() shr 8 and 0xFF).toByte()
                    }

                    // Reuses the eat track's attributes and format, so only the sample data
                    // differs.
                    audioTrackWarning = AudioTrack.Builder()
                        .setAudioAttributes(attributesEat)
                        .setAudioFormat(formatEat)
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .setBufferSizeInBytes(soundDataWarn.size)
                        .build()
                        .apply { write(soundDataWarn, 0, soundDataWarn.size) }

                    // 3. Setup SoundPool for Game Over (Loads from res/raw/game_over)
                    soundPool = SoundPool.Builder()
                        .setMaxStreams(2) // Support overlapping sounds
                        .setAudioAttributes(attributesEat)
                        .build()

                    // Looks the raw resource up by name at run time. A result of 0 means it is
                    // absent, and the game-over sound then stays off.
                    val resourceId = context.resources.getIdentifier("game_over", "raw", context.packageName)

                    if (resourceId != 0) {
                        gameOverSoundId = soundPool?.load(context, resourceId, 1) ?: 0
                    }
                    // Destroyed while these were built: releaseResources found them null, so they go now.
                    synchronized(audioLock) { if (audioReleased) { releaseResources(); audioTrackEat = null; audioTrackWarning = null; soundPool = null } }

                } catch (e: Exception) {
                    // A failure here leaves the players that were not yet built null, and their
                    // play methods then do nothing.
                    e.printStackTrace()
                }
            }.start()
        }

        /**
         * stop, reloadStaticData and play restart the static clip from its first sample, so eating
         * again during the 0.1 s beep cuts it off and starts it over.
         */
        private fun playEatSound() {
            audioTrackEat?.apply {
                stop()
                reloadStaticData()
                play()
            }
        }

        /**
         * Restarts the warning clip the same way as playEatSound.
         */
        private fun playWarningSound() {
            audioTrackWarning?.apply {
                stop()
                reloadStaticData()
                play()
            }
        }

        /**
         * Does nothing if the resource was missing or audio setup failed before the sound was
         * loaded.
         */
        internal fun playGameOverSound() {
            if (gameOverSoundId != 0) {
                soundPool?.play(gameOverSoundId, 1f, 1f, 1, 0, 1f)
            }
        }

        /**
         * Sets audioReleased under the lock before releasing. The audio thread checks the same
         * flag under the same lock, so it releases any player it finishes after this call.
         */
        fun releaseResources() {
            synchronized(audioLock) {
                audioReleased = true
                audioTrackEat?.release()
                audioTrackWarning?.release()
                soundPool?.release()
            }
        }

        // --- DRAWING HELPERS ---
        private fun draw3DEmptySlot(canvas: Canvas, x: Float, y: Float, size: Float) {
            val radius = size * 0.2f
            val depth = size * 0.12f

            val left = x + GAP; val top = y + GAP; val right = x + size - GAP; val bottom = y + size - GAP

            // 1. Draw Recessed Shadow (Background is darker)
            gridPaint.color = darken(COL_BG, 0.6f)
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, gridPaint)

            // 2. Floor (Standard Gray)
            gridPaint.color = lighten(COL_GRID_EMPTY, 0.05f)
            canvas.drawRoundRect(left, top, right - depth, bottom - depth, radius, radius, gridPaint)

            // 3. Inner Face
            gridPaint.color = COL_GRID_EMPTY
            canvas.drawRoundRect(left + depth, top + depth, right - depth, bottom - depth, radius, radius, gridPaint)
        }

        /**
         * Layered like draw3DEmptySlot but with a lighter middle layer, then a translucent
         * highlight. At size 50 the highlight spans x+10 to x+29 and y+10 to y+24.
         */
        private fun draw3DBlock(canvas: Canvas, x: Float, y: Float, size: Float, color: Int) {
            val radius = size * 0.2f
            val depth = size * 0.12f

            val left = x + GAP; val top = y + GAP; val right = x + size - GAP; val bottom = y + size - GAP

            // 1. Draw Shadow
            blockPaint.color = darken(color, 0.4f)
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, blockPaint)

            // 2. Draw Side/Walls
            blockPaint.color = lighten(color, 0.3f)
            canvas.drawRoundRect(left, top, right - depth, bottom - depth, radius, radius, blockPaint)

            // 3. Draw Top Face
            blockPaint.color = color
            canvas.drawRoundRect(left + depth, top + depth, right - depth, bottom - depth, radius, radius, blockPaint)

            // 4. Draw Shine
            blockPaint.color = Color.argb(80, 255, 255, 255)
            canvas.drawRoundRect(left + depth, top + depth, left + size*0.5f, top + size*0.4f, radius, radius, blockPaint)
        }

        /**
         * Translates to the particle's centre before rotating, so it turns about its middle, and
         * save and restore keep the transform out of later draws. A corner radius of half the size
         * makes a circle, and the alpha comes from life: life 0.5 gives 127.
         */
        private fun draw3DParticle(canvas: Canvas, p: Particle) {
            canvas.save()
            canvas.translate(p.x + p.size / 2, p.y + p.size / 2)
            canvas.rotate(p.angle)
            particlePaint.color = p.color
            particlePaint.alpha = (p.life * 255).toInt().coerceIn(0, 255)
            canvas.drawRoundRect(-p.size / 2, -p.size / 2, p.size / 2, p.size / 2, p.size * 0.5f, p.size * 0.5f, particlePaint)
            canvas.restore()
        }

        private fun draw3DButton(canvas: Canvas, rect: RectF, color: Int, text: String) {
            val radius = 30f; val depth = 10f
            buttonPaint.color = darken(color, 0.5f)
            canvas.drawRoundRect(rect, radius, radius, buttonPaint)
            val topRect = RectF(rect.left, rect.top, rect.right - depth, rect.bottom - depth)
            buttonPaint.color = color
            canvas.drawRoundRect(topRect, radius, radius, buttonPaint)
            // Moves the baseline so that the box from ascent to descent is centred vertically on
            // the button face.
            val offset = (btnTextPaint.fontMetrics.descent - btnTextPaint.fontMetrics.ascent) / 2 - btnTextPaint.fontMetrics.descent
            canvas.drawText(text, topRect.centerX(), topRect.centerY() + offset, btnTextPaint)
        }

        /**
         * Truncates to whole seconds: 119950 ms shows 01:59, and 0 shows 00:00.
         */
        private fun formatTime(ms: Long): String {
            return String.format("%02d:%02d", ms / 1000 / 60, (ms / 1000) % 60)
        }

        // --- GAME LOGIC ---
        private fun startGame() {
            // Called from init before layout, so tileCount is 0. The snake starts at (5,5) heading
            // right, and spawnFood returns at once, leaving food at (0,0) until it is eaten.
            snake.clear()
            val startX = if (tileCount > 0) tileCount / 2 else 5
            val startY = if (tileCount > 0) tileCount / 2 else 5
            snake.add(GamePoint(startX, startY))
            snake.add(GamePoint(startX - 1, startY))
            snake.add(GamePoint(startX - 2, startY))

            direction = Direction.RIGHT; nextDirection = Direction.RIGHT
            score = 0; timeLeftMs = START_TIME_MS; lastWarningSecond = -1
            isGameOver = false
            isRunning = true

            particles.clear()
            spawnFood()

            // Removing any pending run first means a restart never leaves two reposting chains
            // running.
            handler.removeCallbacks(loop) // Remove any pending loops
            handler.post(loop) // Start the new loop chain
        }

        /**
         * Picks random cells until one is off the snake. With tileCount 0 it returns and leaves
         * food where it was.
         */
        private fun spawnFood() {
            if (tileCount == 0) return
            var valid = false
            while (!valid) {
                val x = Random.nextInt(tileCount); val y = Random.nextInt(tileCount)
                valid = true
                for (part in snake) { if (part.x == x && part.y == y) { valid = false; break } }
                if (valid) { food.x = x; food.y = y }
            }
        }

        /**
         * Copies the head rather than moving it, so after addFirst the old head becomes the first
         * body segment.
         */
        internal fun updateGame() {
            if (tileCount == 0) return
            direction = nextDirection
            val head = snake.first()
            val newHead = GamePoint(head.x, head.y)

            when (direction) {
                Direction.UP -> newHead.y--
                Direction.DOWN -> newHead.y++
                Direction.LEFT -> newHead.x--
                Direction.RIGHT -> newHead.x++
            }

            // Wrap around logic
            if (newHead.x < 0) newHead.x = tileCount - 1; if (newHead.x >= tileCount) newHead.x = 0
            // With tileCount 20, a step up from y 0 gives -1, which becomes 19, and a step down
            // from 19 gives 20, which becomes 0. x wraps the same way on the line above.
            if (newHead.y < 0) newHead.y = tileCount - 1; if (newHead.y >= tileCount) newHead.y = 0

            // Self collision; the tail leaves its cell this tick unless the head eats, so moving
            // onto it is legal then.
            for (part in snake) {
                if (part === snake.last() && (newHead.x != food.x || newHead.y != food.y)) continue
                if (part.x == newHead.x && part.y == newHead.y) {
                    // Returns before addFirst, so the snake keeps the position it had before the
                    // fatal move.
                    isGameOver = true;
                    playGameOverSound()
                    // Submit score and navigate to shared result screen
                    submitScoreAndFinish()
                    return
                }
            }

            // The head is added before the food check. On a miss removeLast drops the tail, so the
            // length stays the same, and on a hit the snake grows by one.
            snake.addFirst(newHead)

            if (newHead.x == food.x && newHead.y == food.y) {
                score += 10; playEatSound() // PLAY SHORT BEEP
                // The explosion uses the new head's cell, which is where the eaten food was.
                spawnExplosion(newHead.x, newHead.y, COL_FOOD)
                spawnFood()
            } else {
                snake.removeLast()
            }

            // The loop decrements the clock after this runs, so the beeps come at 10000, 9900,
            // 8900 … 900 ms, once for each whole second.
            if (timeLeftMs <= 10000 && timeLeftMs > 0) {
                val secondsLeft = (timeLeftMs / 1000).toInt()
                if (secondsLeft != lastWarningSecond) {
                    lastWarningSecond = secondsLeft
                    playWarningSound() // PLAY WARNING BEEP
                }
            }
        }

        /**
         * Each particle moves by its velocity, gains 1.5 px of downward speed per tick and loses
         * 0.035 life. A fresh particle is removed on its 29th tick, after about 2.9 s. Removing
         * through the iterator keeps the loop valid.
         */
        internal fun updateParticles() {
            val i = particles.iterator()
            while (i.hasNext()) {
                val p = i.next()
                p.x += p.vx; p.y += p.vy; p.vy += 1.5f
                p.life -= 0.035f

                if (p.life <= 0f) i.remove()
            }
        }

        /**
         * Converts the cell to its pixel centre: cell (2,3) with offsets 40 and 100 gives
         * (165,275). It then adds 12 particles in random directions at 6 to 18 px per tick.
         */
        private fun spawnExplosion(gx: Int, gy: Int, color: Int) {
            val cX = offsetX + gx * GRID_SIZE + GRID_SIZE / 2f
            val cY = offsetY + gy * GRID_SIZE + GRID_SIZE / 2f
            for (i in 0..11) {
                val angle = Random.nextFloat() * 6.28f
                val speed = Random.nextFloat() * 12f + 6f
                particles.add(
                    Particle(
                        cX, cY,
                        cos(angle) * speed, sin(angle) * speed,
                        1f, color, 10f,
                        0f, 0f
                    )
                )
            }
        }

        /**
         * Fits whole tiles into the smaller side minus 80 px, centres the board and raises it 50
         * px. For example, 1080×1920 gives 20 tiles, a board of 1000, offsetX 40 and offsetY 410.
         */
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            val availableSize = min(w, h)
            centerX = w / 2f; centerY = h / 2f
            tileCount = (availableSize - 80) / GRID_SIZE
            boardSize = tileCount * GRID_SIZE
            offsetX = (w - boardSize) / 2f; offsetY = (h - boardSize) / 2f - 50f

            val bW = 400f; val startX = centerX - bW/2; val endX = centerX + bW/2
            restartButtonRect.set(startX, centerY + 100, endX, centerY + 220)
            backButtonRect.set(startX, centerY + 250, endX, centerY + 370)
        }

        /**
         * Later draws cover earlier ones, so particles lie over the snake and the submission
         * overlay lies over everything.
         */
        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(COL_BG)
            val d = resources.displayMetrics.density
            val safeTop = 30f * d

            // Turns red once 10000 ms or less remain, the same window in which updateGame beeps.
            timerPaint.color = if (timeLeftMs <= 10000) Color.RED else Color.YELLOW
            canvas.drawText(formatTime(timeLeftMs), width / 2f, safeTop + timerPaint.textSize, timerPaint)

            val scoreY = safeTop + timerPaint.textSize + (80f * d)
            canvas.drawText("SCORE", width / 2f, scoreY, scoreLabelPaint)
            canvas.drawText(score.toString(), width / 2f, scoreY + (50f * d), scoreNumberPaint)

            // --- FRAME DRAWING ---
            val frameOffset = 10f
            canvas.drawRect(offsetX - frameOffset, offsetY - frameOffset, offsetX + boardSize + frameOffset, offsetY + boardSize + frameOffset, framePaint)

            // --- DRAW GRID SLOTS ---
            for (i in 0 until tileCount) {
                for (j in 0 until tileCount) {
                    val gx = offsetX + i * GRID_SIZE
                    val gy = offsetY + j * GRID_SIZE
                    draw3DEmptySlot(canvas, gx, gy, GRID_SIZE.toFloat())
                }
            }

            // --- DRAW FOOD & SNAKE ---
            val fX = offsetX + food.x * GRID_SIZE; val fY = offsetY + food.y * GRID_SIZE
            draw3DBlock(canvas, fX, fY, GRID_SIZE.toFloat(), COL_FOOD)

            for ((i, p) in snake.withIndex()) {
                val px = offsetX + p.x * GRID_SIZE; val py = offsetY + p.y * GRID_SIZE
                val col = if (i == 0) COL_SNAKE_HEAD else COL_SNAKE_BODY
                draw3DBlock(canvas, px, py, GRID_SIZE.toFloat(), col)
            }

            for (p in particles) draw3DParticle(canvas, p)

            // --- SUBMISSION LOADING OVERLAY ---
            if (isSubmitting) {
                canvas.drawColor(Color.argb(200, 0, 0, 0))
                // Advances 6 degrees per frame, so at 60 frames per second the arc makes one turn
                // each second.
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

                loadingTextPaint.textSize = 54f
                canvas.drawText("Submitting Score", centerX, centerY + 170f, loadingTextPaint)

                loadingTextPaint.textSize = 34f
                loadingTextPaint.color = Color.LTGRAY
                canvas.drawText("Please wait...", centerX, centerY + 230f, loadingTextPaint)
                loadingTextPaint.color = Color.WHITE

                // Keeps the frames coming after the tick loop has stopped, because nothing else
                // invalidates the view once isRunning is false.
                postInvalidateOnAnimation() // Keep animating the spinner
            }
        }

        /**
         * Declared after the init block, so this is initialised after startGame runs. Only onDraw
         * uses it, and onDraw runs later.
         */
        private val loaderPaint = Paint().apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 10f
            isAntiAlias = true
        }
        private val loadingTextPaint = Paint().apply {
            color = Color.WHITE
            textSize = 48f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
        }

        /**
         * A swipe is judged on ACTION_UP from the ACTION_DOWN point, and the larger axis wins. dx
         * 120 with dy -30 gives RIGHT unless the snake is moving LEFT. Returning true for
         * ACTION_DOWN keeps the rest of the gesture coming to this view.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> { startX = event.x; startY = event.y; return true }
                MotionEvent.ACTION_UP -> {
                    val dx = event.x - startX; val dy = event.y - startY
                    if (abs(dx) > abs(dy) && abs(dx) > SWIPE_THRESH) {
                        if (dx > 0 && direction != Direction.LEFT) nextDirection = Direction.RIGHT
                        else if (dx < 0 && direction != Direction.RIGHT) nextDirection = Direction.LEFT
                    } else if (abs(dy) > SWIPE_THRESH) {
                        if (dy > 0 && direction != Direction.UP) nextDirection = Direction.DOWN
                        else if (dy < 0 && direction != Direction.DOWN) nextDirection = Direction.UP
                    }
                }
            }
            return true
        }

        // Submits the score when the view goes away without an explicit quit
        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            // isQuitting is set only by Yes, so leaving any other way, including the finish in
            // openResult, calls submitScoreAndFinish, where scoreSubmitted stops a second
            // submission.
            if (!isQuitting) {
                submitScoreAndFinish()
            }
        }

        /**
         * The colours are applied after show(), and each view or window lookup is null-checked and
         * skipped if it is missing.
         */
        fun showQuitDialog() {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("")
            builder.setMessage("Are you sure you want to quit?")

            builder.setPositiveButton("Yes") { _, _ ->
                isQuitting = true
                // Finish the activity, which will trigger onDestroy, which triggers stopGameSafely
                (context as Activity).finish()
            }

            // A null listener means No only dismisses the dialog, and the game carries on.
            builder.setNegativeButton("No", null)

            val dialog = builder.create()
            dialog.show()

            val window = dialog.window
            if (window != null) {
                val backgroundDrawable = GradientDrawable()
                backgroundDrawable.setColor(Color.WHITE)

                val density = resources.displayMetrics.density
                backgroundDrawable.cornerRadius = 10f * density

                window.setBackgroundDrawable(backgroundDrawable)
            }

            val textViewMsg = dialog.findViewById<TextView>(android.R.id.message)
            textViewMsg?.setTextColor(Color.GRAY)

            // Looks up the platform's title view id by name. If it is not found, textViewTitle is
            // null and the title colour is left unchanged.
            val titleId = context.resources.getIdentifier("alertTitle", "id", "android")
            val textViewTitle = dialog.findViewById<TextView>(titleId)
            textViewTitle?.setTextColor(Color.BLACK)

            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton?.setTextColor(Color.RED)

            val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            negativeButton?.setTextColor(Color.parseColor("#00A651"))
        }
    }
}
