/*
 * Runs a timed snake game inside a two-player match and reports the final score. SnakeTwo reads
 * the match id and player side from the launching Intent, shows a full-screen GameView, and passes
 * back presses and destruction on to it. GameView holds all game state: a main-thread Handler runs
 * a fixed 100 ms tick that moves the snake, counts down a two-minute clock and animates particles,
 * while onSizeChanged sizes the grid and onDraw renders it. The game ends on self-collision or
 * when time runs out, and either path submits the score once through FirebaseFunctionsHelper and
 * then opens ResultActivity. Sound effects are synthesized on a background thread, and audioLock
 * coordinates that thread with releaseResources.
 */
package com.ralvivel.user.twoPlayer

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.SoundPool
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils

import com.ralvivel.user.auth.FirebaseFunctionsHelper

import java.util.LinkedList

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

class SnakeTwo : AppCompatActivity() {

    /**
     * Null until onCreate builds the view, so onDestroy and onBackPressed reach it through safe
     * calls.
     */
    private var gameView: GameView? = null

    private var activityAlive = true

    // ✅ GAME FLOW
    private var matchId: String = ""
    /**
     * Defaults to true when the extra is absent, and is only passed on to ResultActivity.
     */
    private var isPlayer1: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ✅ Read Intent data
        matchId = intent.getStringExtra("MATCH_ID") ?: ""
        // A missing MATCH_ID leaves matchId empty, and submitScoreAndFinish then returns without
        // submitting or opening the result screen.
        isPlayer1 = intent.getBooleanExtra("IS_PLAYER_1", true)

        gameView = GameView(this)
        setContentView(gameView)

        val decorView = window.decorView
        // Sticky immersive mode hides the status and navigation bars, which come back only briefly
        // after an edge swipe.
        val uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        decorView.systemUiVisibility = uiOptions
    }

    /**
     * Both calls run on the main thread, as the tick does, so no tick can run between releasing
     * the audio and cancelling the loop.
     */
    override fun onDestroy() {
        super.onDestroy()
        activityAlive = false
        gameView?.releaseResources()
        gameView?.stopGameSafely()
    }

    /**
     * Replaces the default back action, so the activity finishes only if the player confirms in
     * the quit dialog.
     */
    override fun onBackPressed() {
        gameView?.showQuitDialog()
    }

    enum class Direction { UP, DOWN, LEFT, RIGHT }

    /**
     * Holds grid cell coordinates, not pixels; the fields are mutable so a copied head can be
     * shifted in place.
     */
    data class GamePoint(var x: Int, var y: Int)

    /**
     * Position and velocity are in pixels per tick; life starts at 1 and drives the drawn alpha,
     * and angle sets the drawn rotation.
     */
    data class Particle(
        var x: Float, var y: Float,
        var vx: Float, var vy: Float,
        var life: Float,
        val color: Int,
        val size: Float,
        var angle: Float,
        var vAngle: Float
    )

    /**
     * An inner class, so it reads matchId and isPlayer1 straight from the enclosing activity.
     */
    inner class GameView(context: Context) : View(context) {

        /**
         * Pixel size of one cell; the number of cells per side (tileCount) is derived from the
         * view size in onSizeChanged.
         */
        private val GRID_SIZE = 50
        private var boardSize = 0
        /**
         * Stays zero until the first onSizeChanged, and while it is zero updateGame and spawnFood
         * do nothing.
         */
        private var tileCount = 0
        private var offsetX = 0f
        private var offsetY = 0f

        // 🔊 Audio
        private var soundPool: SoundPool? = null
        private var gameOverSoundId = 0
        private var audioTrackEat: AudioTrack? = null
        private var audioTrackWarning: AudioTrack? = null
        /**
         * Guards releaseResources against the end of the audio build thread, so players built
         * after release are still freed.
         */
        private val audioLock = Any()
        private var audioReleased = false

        // Game tick interval (ms)
        private val TICK_MS = 100L
        /**
         * isRunning keeps the loop rescheduling itself; isGameOver stops movement and the clock,
         * but particles and redraws keep going.
         */
        private var isRunning = false
        private var isGameOver = false
        /**
         * Inset in pixels on each side of a cell, which leaves 8 px between neighbouring blocks.
         */
        private val GAP = 4f

        // ⏱️ TIMER (2 Minutes)
        private val START_TIME_MS = 2 * 60 * 1000L
        /**
         * 120000 ms, which the loop uses up in 1200 ticks of 100 ms.
         */
        private var timeLeftMs = START_TIME_MS
        /**
         * The whole second whose warning beep has already played; -1 means no beep has played yet.
         */
        private var lastWarningSecond = -1

        // 📦 SCORE
        private var score = 0

        // ✅ SCORE SUBMIT FLAG + LOADER
        private var isSubmitting = false
        /**
         * scoreSubmitted limits submission to once; isSubmitting switches onDraw to the loader
         * overlay.
         */
        private var scoreSubmitted = false

        // 🎨 3D COLOR PALETTE
        private val COL_BG = Color.parseColor("#101018")
        private val COL_GRID_EMPTY = Color.parseColor("#20202A")
        private val COL_OVERLAY = Color.argb(235, 16, 16, 24)
        private val COL_SNAKE_HEAD = Color.parseColor("#FFFFFF")
        private val COL_SNAKE_BODY = Color.parseColor("#FF00B140")
        private val COL_FOOD = Color.parseColor("#FF0055")

        // 🖌️ PAINTS
        private val blockPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val gridPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val framePaint = Paint().apply { color = Color.parseColor("#444455"); style = Paint.Style.STROKE; strokeWidth = 8f; isAntiAlias = true }
        private val particlePaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val buttonPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }

        private val btnTextPaint = Paint().apply { color = Color.WHITE; textSize = 50f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD }
        private val timerPaint = Paint().apply { color = Color.YELLOW; textSize = 80f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.MONOSPACE }
        private val scoreLabelPaint = Paint().apply { color = Color.LTGRAY; textSize = 40f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD }
        private val scoreNumberPaint = Paint().apply { color = Color.WHITE; textSize = 100f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); setShadowLayer(10f, 0f, 0f, Color.DKGRAY) }

        private val gameOverTitlePaint = Paint().apply {
            color = Color.parseColor("#FF4444")
            textSize = 120f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setShadowLayer(30f, 0f, 0f, Color.RED)
        }

        private val gameOverScorePaint = Paint().apply { color = Color.WHITE; textSize = 50f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD }

        /**
         * The head is the first element and the tail is the last.
         */
        private var snake = LinkedList<GamePoint>()
        private var food = GamePoint(0, 0)
        private var direction = Direction.RIGHT
        /**
         * Swipes set only nextDirection, and updateGame copies it into direction at the start of a
         * tick, so if several swipes fall within one tick only the last one counts.
         */
        private var nextDirection = Direction.RIGHT

        /**
         * Touch-down position, used to measure the swipe on release.
         */
        private var startX = 0f; private var startY = 0f
        private val restartButtonRect = RectF()
        private val backButtonRect = RectF()
        private var centerX = 0f; private var centerY = 0f

        /**
         * Set when the player confirms quitting, so onDetachedFromWindow skips the regular score
         * submission.
         */
        private var isQuitting = false

        private val particles = ArrayList<Particle>()
        private val handler = Handler(Looper.getMainLooper())
        /**
         * The clock counts ticks, not wall-clock time, and drops by 100 ms after each move. The
         * runnable reposts itself only while isRunning is true, so clearing that flag ends the
         * chain.
         */
        private val loop = object : Runnable {
            override fun run() {
                if (isRunning) {
                    if (!isGameOver) {
                        updateGame()
                        timeLeftMs -= TICK_MS
                        if (timeLeftMs <= 0) {
                            timeLeftMs = 0
                            isGameOver = true
                            playGameOverSound()
                            submitScoreAndFinish()
                        }
                    }
                    // Runs even after game over, so the last explosion keeps animating and the
                    // loader overlay keeps redrawing.
                    updateParticles()
                    invalidate()
                    handler.postDelayed(this, TICK_MS)
                }
            }
        }

        init {
            // Draws this view in software rather than through hardware acceleration.
            setLayerType(LAYER_TYPE_SOFTWARE, null)
            // The audio thread starts first, then startGame posts the first tick while tileCount
            // is still zero.
            initAudioSystem()
            startGame()
        }

        /**
         * removeCallbacksAndMessages(null) clears every pending post on this handler, not only the
         * loop.
         */
        fun stopGameSafely() {
            isRunning = false
            handler.removeCallbacksAndMessages(null)
        }

        /**
         * Minimum travel in pixels along the dominant axis for a touch to count as a swipe.
         */
        private val SWIPE_THRESH = 80

        /**
         * Reached from the timer running out, from a collision and from onDetachedFromWindow. The
         * scoreSubmitted guard makes every call after the first do nothing.
         */
        private fun submitScoreAndFinish() {
            if (scoreSubmitted || matchId.isEmpty()) return
            scoreSubmitted = true
            // Setting this flag makes the next onDraw show the dimmed loader until the activity is
            // replaced.
            isSubmitting = true   // ✅ start loading
            invalidate()

            // Both callbacks open the result screen, so a failed call still moves the player on.
            FirebaseFunctionsHelper.submitScore(
                matchId = matchId,
                score = score,
                gameType = "SNAKE",
                onSuccess = {
                    goToResult()
                },
                onError = {
                    goToResult()
                }
            )
        }

        // ✅ GO TO RESULT SCREEN
        private fun goToResult() {
            val intent = Intent(context, ResultActivity::class.java).apply {
                putExtra("MATCH_ID", matchId)
                putExtra("IS_PLAYER_1", isPlayer1)
                // Sent as a Long under the SCORE key.
                putExtra("SCORE", score.toLong())
                putExtra("GAME_TYPE", "SNAKE")
            }
            // The game activity finishes right after starting ResultActivity, so back does not
            // return to the ended game.
            context.startActivity(intent)
            (context as Activity).finish()
        }

        // 🔊 Audio Init
        private fun initAudioSystem() {
            // The tones are built off the main thread; the audio fields are assigned from this
            // thread.
            Thread {
                val sampleRate = 44100
                try {
                    val duration = 0.1
                    // 0.1 s at 44100 Hz gives 4410 samples; at two bytes each the buffer is 8820
                    // bytes.
                    val numSamples = (duration * sampleRate).toInt()
                    val attributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()

                    val audioFormat = AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build()

                    val generatedSnd = ByteArray(2 * numSamples)
                    for (i in 0 until numSamples) {
                        val t = i / sampleRate.toDouble()
                        // The envelope rises linearly over the first 10 ms and then decays; at t =
                        // 0.05 s it is exp(-0.6), about 0.55.
                        val env = if (t < 0.01) t / 0.01 else Math.exp(-15.0 * (t - 0.01))
                        val freq = 1000.0
                        // A 1000 Hz sine at half of full 16-bit amplitude, scaled by the envelope.
                        val valSample = (32767 * 0.5 * env * Math.sin(2.0 * PI * freq * t)).toInt().toShort()
                        val idx = i * 2
                        // 16-bit PCM is stored little-endian: the low byte first, then the high
                        // byte.
                        generatedSnd[idx] = (valSample.toInt() and 0xFF).toByte()
                        generatedSnd[idx + 1] = (valSample.toInt() shr 8 and 0xFF).toByte()
                    }
                    // In static mode the buffer is exactly the clip's size, so the whole clip is
                    // written once and replayed from memory.
                    audioTrackEat = AudioTrack.Builder().setAudioAttributes(attributes).setAudioFormat(audioFormat).setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(generatedSnd.size).build()
                    audioTrackEat?.write(generatedSnd, 0, generatedSnd.size)

                    val duration2 = 0.1
                    val numSamples2 = (duration2 * sampleRate).toInt()
                    val generatedSnd2 = ByteArray(2 * numSamples2)
                    for (i in 0 until numSamples2) {
                        val t = i / sampleRate.toDouble()
                        // The warning tone decays faster; at t = 0.05 s its envelope is exp(-0.8),
                        // about 0.45, on a 2000 Hz sine at 0.4 amplitude.
                        val env = if (t < 0.01) t / 0.01 else Math.exp(-20.0 * (t - 0.01))
                        val freq = 2000.0
                        val valSample = (32767 * 0.4 * env * Math.sin(2.0 * PI * freq * t)).toInt().toShort()
                        val idx = i * 2
                        generatedSnd2[idx] = (valSample.toInt() and 0xFF).toByte()
                        generatedSnd2[idx + 1] = (valSample.toInt() shr 8 and 0xFF).toByte()
                    }
                    audioTrackWarning = AudioTrack.Builder().setAudioAttributes(attributes).setAudioFormat(audioFormat).setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(generatedSnd2.size).build()
                    audioTrackWarning?.write(generatedSnd2, 0, generatedSnd2.size)

                    // Allows up to two simultaneous streams from this pool.
                    soundPool = SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attributes).build()
                    // Looks the raw resource up by name; if it is absent, resId is 0,
                    // gameOverSoundId stays 0 and playGameOverSound does nothing.
                    val resId = context.resources.getIdentifier("game_over", "raw", context.packageName)
                    if (resId != 0) {
                        gameOverSoundId = soundPool?.load(context, resId, 1) ?: 0
                    }
                    // Destroyed while these were built: releaseResources found them null, so they go now.
                    synchronized(audioLock) { if (audioReleased) { releaseResources(); audioTrackEat = null; audioTrackWarning = null; soundPool = null } }
                } catch (e: Exception) { e.printStackTrace() }
            }.start()
        }

        /**
         * Stop and then reloadStaticData rewind the static buffer, so the clip restarts from its
         * start even if it is still playing; errors are swallowed.
         */
        private fun playEatSound() { try { audioTrackEat?.apply { stop(); reloadStaticData(); play() } } catch (e: Exception) {} }
        private fun playWarningSound() { try { audioTrackWarning?.apply { stop(); reloadStaticData(); play() } } catch (e: Exception) {} }
        /**
         * Plays at full volume on both channels, priority 1, with no loop and normal rate.
         */
        private fun playGameOverSound() { if (gameOverSoundId != 0) soundPool?.play(gameOverSoundId, 1f, 1f, 1, 0, 1f) }

        /**
         * Sets audioReleased under the lock, so the build thread frees any player it finishes
         * afterwards.
         */
        fun releaseResources() {
            synchronized(audioLock) { audioReleased = true; audioTrackEat?.release(); audioTrackWarning?.release(); soundPool?.release() }
        }

        // 🧊 3D DRAWING FUNCTIONS
        private fun lighten(color: Int, fraction: Float): Int = ColorUtils.blendARGB(color, Color.WHITE, fraction)
        private fun darken(color: Int, fraction: Float): Int = ColorUtils.blendARGB(color, Color.BLACK, fraction)

        /**
         * Three stacked rounded rectangles: a dark backing, a slightly lighter layer pulled in
         * from the right and bottom, and the base colour inset on all sides.
         */
        private fun draw3DEmptySlot(canvas: Canvas, x: Float, y: Float, size: Float) {
            val radius = size * 0.2f
            val depth = size * 0.12f
            val left = x + GAP
            val top = y + GAP
            val right = x + size - GAP
            val bottom = y + size - GAP
            gridPaint.color = darken(COL_BG, 0.6f); canvas.drawRoundRect(left, top, right, bottom, radius, radius, gridPaint)
            gridPaint.color = lighten(COL_GRID_EMPTY, 0.05f); canvas.drawRoundRect(left, top, right - depth, bottom - depth, radius, radius, gridPaint)
            gridPaint.color = COL_GRID_EMPTY; canvas.drawRoundRect(left + depth, top + depth, right - depth, bottom - depth, radius, radius, gridPaint)
        }

        /**
         * With a 50 px cell, depth is 6 and radius is 10, and the block spans x+4 to x+46. The
         * lighter layer shows as a top-left rim, the dark layer as a bottom-right rim, and a
         * translucent highlight covers x+10..x+29 by y+10..y+24.
         */
        private fun draw3DBlock(canvas: Canvas, x: Float, y: Float, size: Float, color: Int) {
            val radius = size * 0.2f
            val depth = size * 0.12f
            val left = x + GAP
            val top = y + GAP
            val right = x + size - GAP
            val bottom = y + size - GAP
            blockPaint.color = darken(color, 0.4f); canvas.drawRoundRect(left, top, right, bottom, radius, radius, blockPaint)
            blockPaint.color = lighten(color, 0.3f); canvas.drawRoundRect(left, top, right - depth, bottom - depth, radius, radius, blockPaint)
            blockPaint.color = color; canvas.drawRoundRect(left + depth, top + depth, right - depth, bottom - depth, radius, radius, blockPaint)
            blockPaint.color = Color.argb(80, 255, 255, 255)
            canvas.drawRoundRect(left + depth, top + depth, left + size * 0.5f, top + size * 0.4f, radius, radius, blockPaint)
        }

        /**
         * Translates to the particle's centre before rotating, so it spins about its middle; alpha
         * follows life, so life 0.5 gives alpha 127.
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
            val depth = 10f
            val radius = 30f
            buttonPaint.color = darken(color, 0.5f); canvas.drawRoundRect(rect, radius, radius, buttonPaint)
            val topRect = RectF(rect.left, rect.top, rect.right - depth, rect.bottom - depth)
            buttonPaint.color = color; canvas.drawRoundRect(topRect, radius, radius, buttonPaint)
            val fm = btnTextPaint.fontMetrics; val baseline = topRect.centerY() + (fm.descent - fm.ascent) / 2 - fm.descent
            canvas.drawText(text, topRect.centerX(), baseline, btnTextPaint)
        }

        /**
         * Whole seconds as mm:ss; for example, 95000 ms gives 95 s and "01:35".
         */
        private fun formatTime(ms: Long): String {
            val sec = ms / 1000
            return String.format("%02d:%02d", sec / 60, sec % 60)
        }

        /**
         * Before the first layout tileCount is 0, so the snake starts at (5,5),(4,5),(3,5) heading
         * right, and spawnFood returns early, leaving food at its current cell. After layout it
         * starts from the centre cell.
         */
        private fun startGame() {
            snake.clear()
            val startX = if (tileCount > 0) tileCount / 2 else 5
            val startY = if (tileCount > 0) tileCount / 2 else 5
            snake.add(GamePoint(startX, startY))
            snake.add(GamePoint(startX - 1, startY))
            snake.add(GamePoint(startX - 2, startY))
            direction = Direction.RIGHT; nextDirection = Direction.RIGHT
            score = 0; timeLeftMs = START_TIME_MS; lastWarningSecond = -1; isGameOver = false; isRunning = true
            particles.clear(); spawnFood()
            // Removing the loop before posting it keeps exactly one tick chain running.
            handler.removeCallbacks(loop); handler.post(loop)
        }

        /**
         * Draws random cells until one is not covered by the snake, which picks uniformly among
         * the free cells.
         */
        private fun spawnFood() {
            if (tileCount == 0) return
            var valid = false
            while (!valid) {
                val fx = Random.nextInt(tileCount)
                val fy = Random.nextInt(tileCount)
                valid = true
                for (p in snake) { if (p.x == fx && p.y == fy) { valid = false; break } }
                if (valid) { food.x = fx; food.y = fy }
            }
        }

        /**
         * Steps the snake one cell, checks for a collision, then grows or moves and, near the end
         * of the clock, sounds the warning beep.
         */
        private fun updateGame() {
            if (tileCount == 0) return
            direction = nextDirection
            val head0 = snake.first
            // The head is copied, so the old head point stays unchanged as the second segment.
            val head = GamePoint(head0.x, head0.y)
            when (direction) {
                Direction.UP -> head.y--
                Direction.DOWN -> head.y++
                Direction.LEFT -> head.x--
                Direction.RIGHT -> head.x++
            }
            // Wraps at the edges: x = -1 becomes tileCount-1, and x = tileCount becomes 0.
            if (head.x < 0) head.x = tileCount - 1
            if (head.x >= tileCount) head.x = 0
            if (head.y < 0) head.y = tileCount - 1
            if (head.y >= tileCount) head.y = 0

            // This checks the whole snake but the tail when no food is eaten, as the tail leaves
            // its cell this tick; moving into the current tail cell is then legal.
            for (p in snake) {
                if (p === snake.last && (head.x != food.x || head.y != food.y)) continue
                if (p.x == head.x && p.y == head.y) {
                    isGameOver = true
                    playGameOverSound()
                    submitScoreAndFinish()
                    return
                }
            }

            // The new head is added before the tail is removed, so eating grows the snake by one
            // segment and otherwise its length stays the same.
            snake.addFirst(head)

            if (head.x == food.x && head.y == food.y) {
                // Each food is worth 10 points.
                score += 10
                playEatSound()
                spawnExplosion(head.x, head.y, COL_FOOD)
                spawnFood()
            } else snake.removeLast()

            // Runs before the loop subtracts the tick. At 10000 ms sec is 10 and it beeps, at 9900
            // sec is 9 and it beeps, and at 9800 it stays silent, so there is one beep for each
            // whole-second value from 10 down to 0.
            if (timeLeftMs <= 10000 && timeLeftMs > 0) {
                val sec = (timeLeftMs / 1000).toInt()
                if (sec != lastWarningSecond) { lastWarningSecond = sec; playWarningSound() }
            }
        }

        /**
         * Each tick moves a particle by its velocity, adds 1.5 px of gravity to vy and removes
         * 0.035 life; life 1.0 reaches zero or less on the 29th tick.
         */
        private fun updateParticles() {
            val iter = particles.iterator()
            while (iter.hasNext()) {
                val p = iter.next()
                p.x += p.vx; p.y += p.vy; p.vy += 1.5f; p.life -= 0.035f
                if (p.life <= 0) iter.remove()
            }
        }

        /**
         * Converts the grid cell to its centre in pixels, then sends 12 particles at random angles
         * from 0 to about 2π, with speeds of 6 to 18 px per tick.
         */
        private fun spawnExplosion(gx: Int, gy: Int, color: Int) {
            val cx = offsetX + gx * GRID_SIZE + GRID_SIZE / 2f
            val cy = offsetY + gy * GRID_SIZE + GRID_SIZE / 2f
            for (i in 0 until 12) {
                val angle = Random.nextFloat() * 6.28f
                val speed = Random.nextFloat() * 12f + 6f
                particles.add(Particle(cx, cy, cos(angle) * speed, sin(angle) * speed, 1.0f, color, 10f, 0f, 0f))
            }
        }

        /**
         * For a 1080-pixel short side: tileCount = (1080-80)/50 = 20 and boardSize = 1000. The
         * board is centred horizontally and raised 50 px above vertical centre.
         */
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            val minDim = min(w, h)
            centerX = w / 2f; centerY = h / 2f
            tileCount = (minDim - 80) / GRID_SIZE
            boardSize = tileCount * GRID_SIZE
            offsetX = (w - boardSize) / 2f
            offsetY = (h - boardSize) / 2f - 50f

            restartButtonRect.set(centerX - 200f, centerY + 100, centerX + 200f, centerY + 220)
            backButtonRect.set(centerX - 200f, centerY + 250, centerX + 200f, centerY + 370)
        }

        /**
         * Drawn back to front: the background, timer, score, frame, empty cells, food, snake,
         * particles, and last the loader overlay.
         */
        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(COL_BG)
            val screenDensity = resources.displayMetrics.density
            // The HUD spacing is scaled by screen density, while the board uses raw pixels.
            val topMargin = 30f * screenDensity

            // The timer turns red for the last ten seconds.
            timerPaint.color = if (timeLeftMs <= 10000) Color.RED else Color.YELLOW
            canvas.drawText(formatTime(timeLeftMs), width / 2f, topMargin + timerPaint.textSize, timerPaint)

            val scoreY = topMargin + timerPaint.textSize + (80f * screenDensity)
            canvas.drawText("SCORE", width / 2f, scoreY, scoreLabelPaint)
            canvas.drawText("$score", width / 2f, scoreY + (50f * screenDensity), scoreNumberPaint)

            val border = 10f
            canvas.drawRect(offsetX - border, offsetY - border, offsetX + boardSize + border, offsetY + boardSize + border, framePaint)

            // Paints all tileCount × tileCount empty slots on every frame.
            for (i in 0 until tileCount) {
                for (j in 0 until tileCount) draw3DEmptySlot(canvas, offsetX + i * GRID_SIZE, offsetY + j * GRID_SIZE, GRID_SIZE.toFloat())
            }

            draw3DBlock(canvas, offsetX + food.x * GRID_SIZE, offsetY + food.y * GRID_SIZE, GRID_SIZE.toFloat(), COL_FOOD)
            // Index 0 is the head, drawn white; every other segment is drawn in the body colour.
            for ((i, p) in snake.withIndex()) {
                draw3DBlock(canvas, offsetX + p.x * GRID_SIZE, offsetY + p.y * GRID_SIZE, GRID_SIZE.toFloat(), if (i == 0) COL_SNAKE_HEAD else COL_SNAKE_BODY)
            }
            for (p in particles) draw3DParticle(canvas, p)

            if (isSubmitting) {
                canvas.drawColor(Color.argb(200, 0, 0, 0)) // dim background

                val r = 70f
                // Advances the arc by 6° on each frame drawn.
                loaderAngle += 6f

                // Background circle
                loaderPaint.style = Paint.Style.STROKE
                loaderPaint.strokeWidth = 14f
                loaderPaint.color = Color.argb(60, 255, 255, 255)
                canvas.drawCircle(centerX, centerY, r, loaderPaint)

                // Rotating arc
                loaderPaint.color = Color.WHITE
                loaderPaint.strokeCap = Paint.Cap.ROUND
                canvas.drawArc(
                    RectF(centerX - r, centerY - r, centerX + r, centerY + r),
                    loaderAngle,
                    110f,
                    false,
                    loaderPaint
                )

                // Text
                loadingTextPaint.textSize = 54f
                canvas.drawText("Submitting Score", centerX, centerY + r + 100f, loadingTextPaint)

                loadingTextPaint.textSize = 34f
                loadingTextPaint.color = Color.LTGRAY
                canvas.drawText("Please wait...", centerX, centerY + r + 160f, loadingTextPaint)

                loadingTextPaint.color = Color.WHITE
                // Asks for another frame while submitting, so the loader keeps turning between
                // ticks.
                postInvalidateOnAnimation()
            }
        }

        /**
         * Returning true on ACTION_DOWN is what makes the view receive ACTION_UP. For dx = 150 and
         * dy = 40 the swipe counts as horizontal and turns right unless the snake is moving left;
         * reversals are checked against direction, not nextDirection.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) { startX = event.x; startY = event.y; return true }
            if (event.action == MotionEvent.ACTION_UP) {

                val dx = event.x - startX
                val dy = event.y - startY

                if (abs(dx) > abs(dy) && abs(dx) > SWIPE_THRESH) {
                    if (dx > 0 && direction != Direction.LEFT) nextDirection = Direction.RIGHT
                    else if (dx < 0 && direction != Direction.RIGHT) nextDirection = Direction.LEFT
                } else if (abs(dy) > SWIPE_THRESH) {
                    if (dy > 0 && direction != Direction.UP) nextDirection = Direction.DOWN
                    else if (dy < 0 && direction != Direction.DOWN) nextDirection = Direction.UP
                }

            }
            return true
        }

        /**
         * Submits the current score when the view leaves the window without a confirmed quit; if
         * the score was already submitted, the guard makes this do nothing.
         */
        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()

            if (!isQuitting) {
                submitScoreAndFinish()
            }
        }
        /**
         * On Yes, the activity finishes and a score of 0 is submitted with empty callbacks, so no
         * result screen is opened; No just closes the dialog.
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
                        gameType = "SNAKE",
                        onSuccess = { },
                        onError = { }
                    )
                }
                .setNegativeButton("No", null)
                .create()

            // The styling below comes after show() because the dialog's message view, title and
            // buttons exist only from then on.
            dialog.show()

            dialog.window?.setBackgroundDrawable(
                android.graphics.drawable.GradientDrawable().apply {
                    setColor(Color.WHITE)
                    cornerRadius = resources.displayMetrics.density * 10f
                }
            )

            dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(Color.GRAY)
            // The title view is found by identifier name in the android package; if it is not
            // found, the call does nothing.
            dialog.findViewById<TextView>(
                context.resources.getIdentifier("alertTitle", "id", "android")
            )?.setTextColor(Color.BLACK)

            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(Color.RED)
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(Color.parseColor("#00A651"))
        }
        /**
         * These fields are declared after init, but only onDraw reads them, and it runs after
         * construction is complete.
         */
        private var loaderAngle = 0f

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
    }
}
