/*
 * Runs a two-minute snake round whose score is sent to a match service when the round ends, then
 * opens a result screen. The activity reads a match id and player flag from its intent and hosts
 * GameView, which does the game logic, drawing, touch input and sound. A main-thread Handler
 * drives a repeating tick that moves the snake, counts down the clock and redraws. When the snake
 * collides or the clock reaches zero, the score is submitted once and both callbacks lead to
 * ResultActivity3. Beeps are synthesized on a background thread, and audioLock and audioReleased
 * coordinate that thread with releaseResources.
 */
package com.ralvivel.user.mintPlay

import android.app.Activity
import android.content.Context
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

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils

import com.ralvivel.user.auth.FirebaseFunctionsHelper

import java.util.LinkedList

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.random.Random

class SnakeThree : AppCompatActivity() {

    private var gameView: GameView? = null
    private var matchId: String = ""
    private var isPlayer1: Boolean = true
    private var activityAlive = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing MATCH_ID becomes an empty string, which makes submitScoreAndFinish return at
        // once, so nothing is submitted and no result screen opens; a missing IS_PLAYER_1 defaults
        // to true.
        matchId = intent.getStringExtra("MATCH_ID") ?: ""
        isPlayer1 = intent.getBooleanExtra("IS_PLAYER_1", true)

        // The view is built with this activity as its context, which goToResult relies on when it
        // casts context to Activity to finish it.
        gameView = GameView(this)
        setContentView(gameView)

        // These deprecated flags hide the status and navigation bars; the sticky flag keeps them
        // hidden again after the user swipes them into view.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
                android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                        or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    // Leaving the screen stops the round's clock and snake; coming back runs them on.
    override fun onPause() {
        super.onPause()
        gameView?.stopGameSafely()
    }

    override fun onResume() {
        super.onResume()
        gameView?.resumeGame()
    }

    override fun onDestroy() {
        super.onDestroy()
        activityAlive = false
        // Audio is released before the tick is stopped; releaseResources also sets audioReleased,
        // so an audio thread still building its tracks frees them when it finishes.
        gameView?.releaseResources()
        gameView?.stopGameSafely()
    }

    enum class Direction { UP, DOWN, LEFT, RIGHT }
    /**
     * Mutable so that food can be moved in place and a new head can be shifted by one cell after
     * copying the old head.
     */
    data class GamePoint(var x: Int, var y: Int)

    /**
     * Positions and velocities are in view pixels per tick; life starts at 1 and sets the alpha
     * while it falls toward 0.
     */
    data class Particle(
        var x: Float, var y: Float,
        var vx: Float, var vy: Float,
        var life: Float, val color: Int,
        val size: Float, var angle: Float, var vAngle: Float
    )

    /**
     * Holds all game state on the main thread: the tick, touch events and onDraw all run there,
     * and only the audio fields are written from another thread.
     */
    inner class GameView(context: Context) : View(context) {

        // --- AUDIO ---
        private var audioTrackEat: AudioTrack? = null
        private var audioTrackWarning: AudioTrack? = null
        private var soundPool: SoundPool? = null
        private var gameOverSoundId: Int = 0
        /**
         * Guards audioReleased and the release calls, so release on the main thread and the audio
         * thread's final check cannot interleave.
         */
        private val audioLock = Any()
        private var audioReleased = false

        // --- GAME CONFIG ---
        private val GRID_SIZE = 50
        private val TICK_MS = 100L
        private val GAP = 4f

        /**
         * The round length in milliseconds, reduced by TICK_MS on every tick.
         */
        private val START_TIME_MS = 120_000L // 2 Minutes
        private var timeLeftMs = START_TIME_MS
        /**
         * Starts at -1 so the first second inside the warning window always differs from it and
         * beeps.
         */
        private var lastWarningSecond = -1

        /**
         * Stays 0 until onSizeChanged measures the view; several methods return early or use
         * fallbacks while it is 0.
         */
        private var tileCount = 0
        private var boardSize = 0
        private var offsetX = 0f
        private var offsetY = 0f
        private var centerX = 0f
        private var centerY = 0f

        // --- VARIABLES ---
        var isRunning = false
        /**
         * isRunning decides whether the tick keeps rescheduling itself; isGameOver only freezes
         * the snake and clock, so particles still animate after the round ends.
         */
        var isGameOver = false
        private var score = 0
        /**
         * scoreSubmitted makes submission happen at most once; isSubmitting turns on the spinner
         * overlay in onDraw.
         */
        private var scoreSubmitted = false
        private var isSubmitting = false
        private var loaderAngle = 0f

        // --- COLORS ---
        private val COL_BG = Color.parseColor("#101018")
        private val COL_GRID_EMPTY = Color.parseColor("#20202A")
        private val COL_OVERLAY = Color.argb(235, 16, 16, 24)

        private val COL_SNAKE_HEAD = Color.parseColor("#FFFFFF")
        private val COL_SNAKE_BODY = Color.parseColor("#FF00B140")
        private val COL_FOOD = Color.parseColor("#FF0055")

        // --- PAINTS ---
        private val blockPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val gridPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val framePaint = Paint().apply { color = Color.parseColor("#444455"); style = Paint.Style.STROKE; strokeWidth = 8f; isAntiAlias = true }
        private val particlePaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }

        private val buttonPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val btnTextPaint = Paint().apply { color = Color.WHITE; textSize = 50f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD }

        private val timerPaint = Paint().apply {
            color = Color.YELLOW
            textSize = 80f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            typeface = Typeface.MONOSPACE
        }

        private val scoreLabelPaint = Paint().apply {
            color = Color.LTGRAY
            textSize = 40f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
        }

        private val scoreNumberPaint = Paint().apply {
            color = Color.WHITE
            textSize = 100f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setShadowLayer(10f, 0f, 0f, Color.DKGRAY)
        }

        private val gameOverTitlePaint = Paint().apply {
            color = Color.parseColor("#FF4444")
            textSize = 120f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setShadowLayer(30f, 0f, 0f, Color.RED)
        }

        private val gameOverScorePaint = Paint().apply {
            color = Color.WHITE
            textSize = 50f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
        }

        private val loadingTextPaint = Paint().apply { color = Color.WHITE; textSize = 48f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD }
        private val loaderPaint = Paint().apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 10f; isAntiAlias = true }

        // --- GAME STATE ---
        private var snake = LinkedList<GamePoint>()
        /**
         * The snake is ordered head first: updateGame adds at the front and removes from the back.
         */
        private var food = GamePoint(0, 0)

        private var direction = Direction.RIGHT
        /**
         * Touch input writes only nextDirection, and updateGame copies it into direction at the
         * start of a tick, so a swipe takes effect on the next move.
         */
        private var nextDirection = Direction.RIGHT

        private val restartButtonRect = RectF()
        private val backButtonRect = RectF()
        private val particles = ArrayList<Particle>()

        private val handler = Handler(Looper.getMainLooper())

        // Game tick: advances the snake and the countdown, then reschedules itself
        private val loop = object : Runnable {
            override fun run() {
                if (isRunning) {
                    if (!isGameOver) {
                        updateGame()
                        // TICK_MS is the tick period in milliseconds, so the countdown follows
                        // ticks rather than wall time: 120000 / 100 = 1200 ticks.
                        timeLeftMs -= TICK_MS
                        if (timeLeftMs <= 0) {
                            timeLeftMs = 0
                            isGameOver = true
                            playGameOverSound()
                            submitScoreAndFinish()
                        }
                    }
                    // Runs even after game over, so an explosion from the last food eaten finishes
                    // fading while the loop still runs.
                    updateParticles()
                    invalidate()
                    // Each run posts the next one; once isRunning is false, run does nothing and
                    // the chain ends.
                    handler.postDelayed(this, TICK_MS)
                }
            }
        }

        init {
            // Audio is started before startGame, but it is built on its own thread, so the first
            // sounds may be silent.
            setLayerType(LAYER_TYPE_SOFTWARE, null)
            initAudioSystem()
            startGame()
        }

        // --- HELPER: SAFE STOP ---
        fun stopGameSafely() {
            isRunning = false
            // Removes every pending callback on this handler, including the already-posted loop,
            // so no stray tick runs after a pause.
            handler.removeCallbacksAndMessages(null)
        }

        fun resumeGame() {
            // On first launch startGame has already set isRunning and posted the loop, so the
            // onResume that follows returns here without posting a second loop.
            if (isRunning) return
            isRunning = true
            handler.post(loop)
        }

        // --- API CALL ---
        fun submitScoreAndFinish() {
            if (scoreSubmitted) return
            // Both checks come before the flags are set, so with an empty match id neither the
            // flag nor the overlay is set, and the view stays on the frozen game.
            if (matchId.isEmpty()) return

            // Set before the network call, so a later onDetachedFromWindow or second game-over
            // event cannot submit again.
            scoreSubmitted = true
            isSubmitting = true
            invalidate()

            // Success and failure callbacks both go to goToResult, so the player reaches the
            // result screen either way.
            FirebaseFunctionsHelper.submitScore(
                matchId,
                score,
                "SNAKE3",
                { goToResult() },
                { goToResult() }
            )
        }

        private fun goToResult() {
            val intent = Intent(context, ResultActivity3::class.java).apply {
                putExtra("MATCH_ID", matchId)
                putExtra("IS_PLAYER_1", isPlayer1)
                // Sent as a Long, so the reader of SCORE has to read it as a long extra.
                putExtra("SCORE", score.toLong())
                putExtra("GAME_TYPE", "SNAKE3")
            }
            context.startActivity(intent)
            (context as Activity).finish()
        }

        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            // Leaving the window, such as when the activity is destroyed mid-round, submits the
            // current score unless it was already submitted or the match id is empty.
            submitScoreAndFinish()
        }

        // --- AUDIO ---
        private fun initAudioSystem() {
            // Building the sample buffers and tracks runs off the main thread; the fields are
            // written here and read by the play methods on the main thread.
            Thread {
                try {
                    val sr = 44100
                    val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                    val fmt = AudioFormat.Builder().setSampleRate(sr).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()

                    // 1 kHz blip with a short attack and exponential decay
                    val numSamplesEat = (0.1 * sr).toInt(); val soundDataEat = ByteArray(numSamplesEat * 2)
                    // Each 16-bit sample is stored little-endian, low byte first, to match
                    // ENCODING_PCM_16BIT; 0.1 s at 44100 Hz gives 4410 samples and 8820 bytes.
                    for (i in 0 until numSamplesEat) {
                        val t = i.toDouble() / sr
                        // The envelope rises linearly over the first 10 ms and then decays; at t =
                        // 0.1 s it is about exp(-1.35), roughly 0.26, and the peak is half of full
                        // scale.
                        val env = if (t < 0.01) t / 0.01 else exp(-15.0 * (t - 0.01))
                        val v = (Short.MAX_VALUE * (sin(2.0 * Math.PI * 1000 * t) * env * 0.5)).toInt().toShort()
                        soundDataEat[i * 2] = (v.toInt() and 0xFF).toByte()
                        soundDataEat[i * 2 + 1] = (v.toInt() shr 8 and 0xFF).toByte()
                    }
                    // The static buffer is sized exactly to the generated bytes, so the whole blip
                    // is written with one write call.
                    audioTrackEat = AudioTrack.Builder().setAudioAttributes(attrs).setAudioFormat(fmt).setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(numSamplesEat * 2).build()
                    audioTrackEat?.write(soundDataEat, 0, soundDataEat.size)

                    // 2 kHz warning beep with a faster decay
                    val numSamplesWarn = (0.1 * sr).toInt(); val soundDataWarn = ByteArray(numSamplesWarn * 2)
                    for (i in 0 until numSamplesWarn) {
                        val t = i.toDouble() / sr
                        val env = if (t < 0.01) t / 0.01 else exp(-20.0 * (t - 0.01))
                        val v = (Short.MAX_VALUE * (sin(2.0 * Math.PI * 2000 * t) * env * 0.4)).toInt().toShort()
                        soundDataWarn[i * 2] = (v.toInt() and 0xFF).toByte()
                        soundDataWarn[i * 2 + 1] = (v.toInt() shr 8 and 0xFF).toByte()
                    }
                    audioTrackWarning = AudioTrack.Builder().setAudioAttributes(attrs).setAudioFormat(fmt).setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(numSamplesWarn * 2).build()
                    audioTrackWarning?.write(soundDataWarn, 0, soundDataWarn.size)

                    soundPool = SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attrs).build()
                    val packageName = context.packageName
                    // getIdentifier returns 0 when no raw resource of that name exists;
                    // gameOverSoundId then stays 0 and playGameOverSound does nothing.
                    val resId = resources.getIdentifier("game_over", "raw", packageName)
                    if (resId != 0) { gameOverSoundId = soundPool?.load(context, resId, 1) ?: 0 }
                } catch (e: Exception) { e.printStackTrace() }
                // Built after the activity was destroyed: released here, as releaseResources ran.
                synchronized(audioLock) { if (audioReleased) { releaseResources(); audioTrackEat = null; audioTrackWarning = null; soundPool = null } }
            }.start()
        }

        /**
         * A MODE_STATIC track plays from its current position, so stop and reloadStaticData rewind
         * to the start of the blip before each replay. The track is null, or throws while its data
         * is still being written, until the audio thread finishes, so earlier events are silent.
         */
        private fun playEatSound() { try { audioTrackEat?.apply { stop(); reloadStaticData(); play() } } catch (e: Exception) {} }
        private fun playWarningSound() { try { audioTrackWarning?.apply { stop(); reloadStaticData(); play() } } catch (e: Exception) {} }

        /**
         * Plays at full volume in both channels, once (loop 0), at normal rate.
         */
        fun playGameOverSound() { if (gameOverSoundId != 0) soundPool?.play(gameOverSoundId, 1f, 1f, 1, 0, 1f) }

        fun releaseResources() {
            // Any of the three fields may still be null if the audio thread has not reached it;
            // the flag tells that thread to release what it builds afterwards.
            synchronized(audioLock) { audioReleased = true; audioTrackEat?.release(); audioTrackWarning?.release(); soundPool?.release() }
        }

        // --- GRAPHICS HELPERS ---
        private fun lighten(color: Int, factor: Float): Int = ColorUtils.blendARGB(color, Color.WHITE, factor)
        private fun darken(color: Int, factor: Float): Int = ColorUtils.blendARGB(color, Color.BLACK, factor)

        /**
         * Three layered rounded rects make a bevel: a dark full cell, a lighter rect shrunk at
         * right and bottom, then the base colour inset on all sides. With size 50, GAP 4 and bevel
         * 6, the cell spans x+4 to x+46 and the face spans x+10 to x+40.
         */
        private fun draw3DEmptySlot(canvas: Canvas, x: Float, y: Float, size: Float) {
            val r = size * 0.2f; val bevel = size * 0.12f
            val left = x + GAP; val top = y + GAP; val right = x + size - GAP; val bottom = y + size - GAP
            gridPaint.color = darken(COL_BG, 0.6f); canvas.drawRoundRect(left, top, right, bottom, r, r, gridPaint)
            gridPaint.color = lighten(COL_GRID_EMPTY, 0.05f); canvas.drawRoundRect(left, top, right - bevel, bottom - bevel, r, r, gridPaint)
            gridPaint.color = COL_GRID_EMPTY; canvas.drawRoundRect(left + bevel, top + bevel, right - bevel, bottom - bevel, r, r, gridPaint)
        }

        private fun draw3DBlock(canvas: Canvas, x: Float, y: Float, size: Float, color: Int) {
            val r = size * 0.2f; val bevel = size * 0.12f
            val left = x + GAP; val top = y + GAP; val right = x + size - GAP; val bottom = y + size - GAP
            blockPaint.color = darken(color, 0.4f); canvas.drawRoundRect(left, top, right, bottom, r, r, blockPaint)
            blockPaint.color = lighten(color, 0.3f); canvas.drawRoundRect(left, top, right - bevel, bottom - bevel, r, r, blockPaint)
            blockPaint.color = color; canvas.drawRoundRect(left + bevel, top + bevel, right - bevel, bottom - bevel, r, r, blockPaint)
            // A translucent white patch at the top-left of the face adds a highlight that empty
            // slots do not have.
            blockPaint.color = Color.argb(80, 255, 255, 255); canvas.drawRoundRect(left + bevel, top + bevel, left + size * 0.5f, top + size * 0.4f, r, r, blockPaint)
        }

        private fun draw3DParticle(canvas: Canvas, p: Particle) {
            // The particle is drawn centred at x + size/2, y + size/2 after rotating by its angle;
            // save and restore keep the translate and rotate from leaking into later drawing.
            canvas.save(); canvas.translate(p.x + p.size / 2, p.y + p.size / 2); canvas.rotate(p.angle)
            particlePaint.color = p.color; particlePaint.alpha = (p.life * 255).toInt().coerceIn(0, 255)
            val r = p.size * 0.5f
            canvas.drawRoundRect(-p.size / 2, -p.size / 2, p.size / 2, p.size / 2, r, r, particlePaint); canvas.restore()
        }

        private fun draw3DButton(canvas: Canvas, rect: RectF, color: Int, text: String) {
            buttonPaint.color = darken(color, 0.5f); canvas.drawRoundRect(rect, 30f, 30f, buttonPaint)
            val innerRect = RectF(rect.left, rect.top, rect.right - 10f, rect.bottom - 10f)
            buttonPaint.color = color; canvas.drawRoundRect(innerRect, 30f, 30f, buttonPaint)
            val yPos = innerRect.centerY() + ((btnTextPaint.fontMetrics.descent - btnTextPaint.fontMetrics.ascent) / 2) - btnTextPaint.fontMetrics.descent
            canvas.drawText(text, innerRect.centerX(), yPos, btnTextPaint)
        }

        private fun formatTime(ms: Long): String {
            // Seconds are truncated, for example 120000 gives "02:00" and 9900 gives "00:09".
            val totalSeconds = ms / 1000; val minutes = totalSeconds / 60; val seconds = totalSeconds % 60
            return String.format("%02d:%02d", minutes, seconds)
        }

        // --- GAME LOGIC ---
        private fun startGame() {
            snake.clear()
            // When called from init, tileCount is still 0, so the snake starts at (5,5), (4,5),
            // (3,5), heading right with the head first.
            val cx = if (tileCount > 0) tileCount / 2 else 5
            val cy = if (tileCount > 0) tileCount / 2 else 5
            snake.add(GamePoint(cx, cy)); snake.add(GamePoint(cx - 1, cy)); snake.add(GamePoint(cx - 2, cy))

            direction = Direction.RIGHT; nextDirection = Direction.RIGHT
            score = 0
            timeLeftMs = START_TIME_MS
            lastWarningSecond = -1
            isGameOver = false
            isRunning = true
            // spawnFood returns at once while tileCount is 0, so the food stays at (0,0) until the
            // snake first eats it.
            particles.clear(); spawnFood()
            // Removing any pending loop before posting keeps a single tick chain running.
            handler.removeCallbacks(loop)
            handler.post(loop)
        }

        private fun spawnFood() {
            if (tileCount == 0) return
            var valid = false
            // Picks random cells until one is not on the snake, so the time this takes grows as
            // the snake fills the board.
            while (!valid) {
                val x = Random.nextInt(tileCount)
                val y = Random.nextInt(tileCount)
                val onSnake = snake.any { it.x == x && it.y == y }
                if (!onSnake) {
                    food.x = x; food.y = y; valid = true
                }
            }
        }

        fun updateGame() {
            // Until the view has a size, no move happens, although the loop still counts the clock
            // down.
            if (tileCount == 0) return

            direction = nextDirection
            val head = snake.first
            val newHead = GamePoint(head.x, head.y)

            when (direction) {
                Direction.UP -> newHead.y--
                Direction.DOWN -> newHead.y++
                Direction.LEFT -> newHead.x--
                Direction.RIGHT -> newHead.x++
            }

            // The board wraps at its edges; with tileCount 20, moving left from x = 0 gives -1,
            // which becomes 19.
            if (newHead.x < 0) newHead.x = tileCount - 1
            if (newHead.x >= tileCount) newHead.x = 0
            if (newHead.y < 0) newHead.y = tileCount - 1
            if (newHead.y >= tileCount) newHead.y = 0

            // The check covers every segment but the current tail when removeLast frees it this
            // tick (no food eaten), so stepping onto the tail's cell is then legal.
            val collision = snake.any { it.x == newHead.x && it.y == newHead.y && (it !== snake.last || (newHead.x == food.x && newHead.y == food.y)) }
            if (collision) {
                isGameOver = true
                playGameOverSound()
                submitScoreAndFinish()
                return
            }

            // The head is always added, and the tail is removed only when no food was eaten, so
            // eating grows the snake by one cell.
            snake.addFirst(newHead)
            if (newHead.x == food.x && newHead.y == food.y) {
                // Each food item is worth 10 points.
                score += 10
                playEatSound()
                spawnExplosion(newHead.x, newHead.y, COL_FOOD)
                spawnFood()
            } else {
                snake.removeLast()
            }

            // This reads the clock before the loop subtracts this tick's 100 ms: at 10000 the
            // second is 10 and it beeps, at 9900 the second is 9 and it beeps, then 9800 to 9000
            // stay 9 and are silent, giving about one beep a second.
            if (timeLeftMs <= 10000L && timeLeftMs > 0) {
                val currentSecond = (timeLeftMs / 1000).toInt()
                if (currentSecond != lastWarningSecond) {
                    lastWarningSecond = currentSecond
                    playWarningSound()
                }
            }
        }

        fun updateParticles() {
            val it = particles.iterator()
            while (it.hasNext()) {
                val p = it.next()
                // Gravity adds 1.5 px per tick to the downward speed, and life falls by 0.035 per
                // tick, so a particle lasts 29 ticks, about 2.9 s.
                p.x += p.vx; p.y += p.vy; p.vy += 1.5f; p.life -= 0.035f
                if (p.life <= 0f) it.remove()
            }
        }

        private fun spawnExplosion(gx: Int, gy: Int, color: Int) {
            // Converts the grid cell to the pixel centre of that cell using the board offset, for
            // example cell 3 at offsetX 40 gives 40 + 150 + 25 = 215.
            val cx = offsetX + gx * GRID_SIZE + GRID_SIZE / 2f
            val cy = offsetY + gy * GRID_SIZE + GRID_SIZE / 2f
            for (i in 0 until 12) {
                // Twelve particles fly out in random directions across about a full turn, at 6 to
                // 18 px per tick.
                val angle = Random.nextFloat() * 6.28f; val speed = Random.nextFloat() * 12f + 6f
                particles.add(Particle(cx, cy, cos(angle) * speed, sin(angle) * speed, 1f, color, 10f, 0f, 0f))
            }
        }

        // --- DRAWING ---
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            val min = Math.min(w, h)
            centerX = w / 2f; centerY = h / 2f
            // The board is square and leaves at least 80 px of margin; a 1080 px short side gives
            // (1080 - 80) / 50 = 20 tiles, a 1000 px board and offsetX 40 on a 1080 px width.
            tileCount = (min - 80) / GRID_SIZE
            boardSize = tileCount * GRID_SIZE
            offsetX = (w - boardSize) / 2f
            // The board is centred and then raised by 50 px.
            offsetY = (h - boardSize) / 2f - 50f

            val btnW = 400f
            val btnH = 120f
            restartButtonRect.set(centerX - btnW/2, centerY + 100, centerX + btnW/2, centerY + 100 + btnH)
            backButtonRect.set(centerX - btnW/2, centerY + 250, centerX + btnW/2, centerY + 250 + btnH)
        }

        override fun onDraw(canvas: Canvas) {
            // 1. Background
            canvas.drawColor(COL_BG)

            val topPadding = 30f * resources.displayMetrics.density

            // The timer turns red in the final 10 seconds, the same window in which updateGame
            // plays warning beeps.
            timerPaint.color = if (timeLeftMs <= 10000) Color.RED else Color.YELLOW
            canvas.drawText(formatTime(timeLeftMs), width / 2f, topPadding + timerPaint.textSize, timerPaint)

            // The gaps between the timer, label and score are scaled by screen density, while the
            // text sizes stay in raw pixels.
            val scoreStartY = topPadding + timerPaint.textSize + (80f * resources.displayMetrics.density)
            canvas.drawText("SCORE", width / 2f, scoreStartY, scoreLabelPaint)
            canvas.drawText("$score", width / 2f, scoreStartY + (50f * resources.displayMetrics.density), scoreNumberPaint)

            val pad = 10f
            canvas.drawRect(offsetX - pad, offsetY - pad, offsetX + boardSize + pad, offsetY + boardSize + pad, framePaint)

            // Every empty slot is redrawn each frame before food and snake are drawn over it,
            // which is tileCount squared cells of three rounded rects each.
            for (y in 0 until tileCount) {
                for (x in 0 until tileCount) {
                    draw3DEmptySlot(canvas, offsetX + x * GRID_SIZE, offsetY + y * GRID_SIZE, GRID_SIZE.toFloat())
                }
            }

            draw3DBlock(canvas, offsetX + food.x * GRID_SIZE, offsetY + food.y * GRID_SIZE, GRID_SIZE.toFloat(), COL_FOOD)

            snake.forEachIndexed { index, pt ->
                val color = if (index == 0) COL_SNAKE_HEAD else COL_SNAKE_BODY
                draw3DBlock(canvas, offsetX + pt.x * GRID_SIZE, offsetY + pt.y * GRID_SIZE, GRID_SIZE.toFloat(), color)
            }

            particles.forEach { draw3DParticle(canvas, it) }

            if (isSubmitting) {
                canvas.drawColor(Color.argb(200, 0, 0, 0))
                // The spinner turns 6 degrees each frame it is drawn, not each game tick.
                loaderAngle += 6f
                loaderPaint.style = Paint.Style.STROKE
                loaderPaint.strokeWidth = 14f
                loaderPaint.color = Color.argb(60, 255, 255, 255)
                canvas.drawCircle(centerX, centerY, 70f, loaderPaint)
                loaderPaint.color = Color.WHITE
                loaderPaint.strokeCap = Paint.Cap.ROUND
                val oval = RectF(centerX - 70f, centerY - 70f, centerX + 70f, centerY + 70f)
                canvas.drawArc(oval, loaderAngle, 110f, false, loaderPaint)
                loadingTextPaint.textSize = 54f
                canvas.drawText("Submitting Score", centerX, centerY + 170f, loadingTextPaint)
                loadingTextPaint.textSize = 34f; loadingTextPaint.color = Color.LTGRAY
                canvas.drawText("Please wait...", centerX, centerY + 230f, loadingTextPaint)
                // Requests another frame while submitting, so the spinner keeps turning between
                // game ticks until the activity leaves.
                loadingTextPaint.color = Color.WHITE; postInvalidateOnAnimation()
            }
        }

        // --- INPUT ---
        private var startX = 0f; private var startY = 0f
        private val SWIPE_THRESH = 80

        /**
         * A direction is chosen only when the finger lifts, from the whole movement since the
         * touch went down.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> { startX = event.x; startY = event.y; return true }
                MotionEvent.ACTION_UP -> {
                    val dx = event.x - startX; val dy = event.y - startY
                    // The larger axis wins and must exceed 80 px; for example dx = 120, dy = -50
                    // turns right, while dx = 70, dy = 30 changes nothing.
                    if (abs(dx) > abs(dy) && abs(dx) > SWIPE_THRESH) {
                        // Reversal is checked against direction, the one applied on the last tick,
                        // not against a pending nextDirection.
                        if (dx > 0 && direction != Direction.LEFT) nextDirection = Direction.RIGHT
                        else if (dx < 0 && direction != Direction.RIGHT) nextDirection = Direction.LEFT
                    } else if (abs(dy) > SWIPE_THRESH) {
                        if (dy > 0 && direction != Direction.UP) nextDirection = Direction.DOWN
                        else if (dy < 0 && direction != Direction.DOWN) nextDirection = Direction.UP
                    }
                    return true
                }
            }
            // Returning true for every action keeps this view receiving the rest of each gesture,
            // including the ACTION_UP that sets the direction.
            return true
        }
    }
}
