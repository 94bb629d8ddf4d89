/*
 * Runs a timed snake game in a full-screen activity whose one custom view holds all game state and
 * does its own drawing, input and sound. A main-thread handler posts a runnable every 100 ms. Each
 * run moves the snake one cell, counts the clock down, moves the particles and asks for a redraw.
 * onDraw then paints the HUD, board, food, snake and particles, and once the game ends it adds an
 * overlay with two buttons. Swipes only record the next direction, which the following tick
 * applies. Sounds are built on a background thread, and a lock shared with the release path
 * decides who frees them.
 */
package com.ralvivel.user.RawCode

import android.app.Activity
import android.content.Context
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

import java.util.LinkedList

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * Makes the game view its whole content and hides the status and navigation bars. The view's tick
 * loop runs until onDestroy calls releaseResources.
 */
class rawSnake : AppCompatActivity() {

    private var gameView: GameView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Building the view starts a round at once, before the view has a size. Its init block
        // begins audio synthesis and posts the first tick.
        gameView = GameView(this)
        setContentView(gameView)
        // Sticky immersive mode lets an edge swipe show the bars briefly, and then they hide
        // again.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the tick loop and frees the audio players.
        gameView?.releaseResources()
    }

    enum class Direction { UP, DOWN, LEFT, RIGHT }

    /**
     * Mutable, so updateGame can shift a copy of the head in place and spawnFood can reuse the
     * single food instance.
     */
    data class GamePoint(var x: Int, var y: Int)

    /**
     * Square grid of GRID_SIZE-pixel cells whose count is set in onSizeChanged. Game state is read
     * and written on the main thread. The audio fields are filled by the synthesis thread.
     */
    inner class GameView(context: Context) : View(context) {

        /**
         * Edge length of one cell in pixels, not a cell count. tileCount holds the number of cells
         * per side.
         */
        private val GRID_SIZE = 50
        /**
         * Stays 0 until onSizeChanged runs. spawnFood and updateGame return early while it is 0,
         * so ticks before layout move nothing.
         */
        private var tileCount = 0
        private var boardSize = 0

        private var score = 0

        private val START_TIME_MS = 120_000L
        private var timeLeftMs = START_TIME_MS
        private val TICK_MS: Long = 100
        /**
         * Last whole second at which the warning beep played. The value -1 means none yet this
         * round, so the first second that qualifies always beeps.
         */
        private var lastWarningSecond = -1

        private val COL_BG = Color.parseColor("#101018")
        private val COL_GRID_EMPTY = Color.parseColor("#20202A")
        private val COL_OVERLAY = Color.argb(235, 16, 16, 24)

        private val COL_SNAKE_HEAD = Color.parseColor("#FFFFFF")
        private val COL_SNAKE_BODY = Color.parseColor("#FF00B140")
        private val COL_FOOD = Color.parseColor("#FF0055")

        /**
         * Inset in pixels on every side of a cell, which leaves an 8 px gap between neighbouring
         * blocks.
         */
        private val GAP = 4f

        /**
         * Paints are created once and recoloured for each draw call, so onDraw allocates no Paint
         * objects.
         */
        private val blockPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val gridPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val framePaint = Paint().apply {
            color = Color.parseColor("#444455"); style = Paint.Style.STROKE; strokeWidth = 8f; isAntiAlias = true
        }
        private val particlePaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val buttonPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val btnTextPaint = Paint().apply {
            color = Color.WHITE; textSize = 50f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD
        }

        private val timerPaint = Paint().apply {
            color = Color.YELLOW; textSize = 80f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.MONOSPACE
        }

        private val scoreLabelPaint = Paint().apply {
            color = Color.LTGRAY; textSize = 40f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD
        }

        private val scoreNumberPaint = Paint().apply {
            color = Color.WHITE; textSize = 100f; textAlign = Paint.Align.CENTER; isAntiAlias = true;
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setShadowLayer(10f, 0f, 0f, Color.DKGRAY)
        }
        private val gameOverTitlePaint = Paint().apply {
            color = Color.parseColor("#FF4444"); textSize = 120f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setShadowLayer(30f, 0f, 0f, Color.RED)
        }
        private val gameOverScorePaint = Paint().apply {
            color = Color.WHITE; textSize = 50f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD
        }

        /**
         * The head is first and the tail last. Each tick adds a head with addFirst and, unless
         * food was eaten, drops the tail with removeLast, so the snake grows by one cell per food.
         */
        private var snake = LinkedList<GamePoint>()
        /**
         * Before layout, spawnFood returns early, so the first food stays at cell (0,0) until it
         * is eaten.
         */
        private var food = GamePoint(0, 0)
        private var direction = Direction.RIGHT
        /**
         * Swipes write only nextDirection, and updateGame copies it into direction once per tick.
         * The reverse check in onTouchEvent reads direction, so a swipe opposite to the current
         * motion is refused even after another swipe in the same tick.
         */
        private var nextDirection = Direction.RIGHT
        /**
         * Pixel position of the board's top-left corner. Drawing and spawnExplosion add the cell
         * index times GRID_SIZE to it.
         */
        private var offsetX = 0f; private var offsetY = 0f

        var isGameOver = false
        /**
         * Gate for the tick runnable. Once it is false, the next run posts no further tick and the
         * loop ends.
         */
        var isRunning = false

        private val restartButtonRect = RectF()
        private val backButtonRect = RectF()

        private var startX = 0f; private var startY = 0f
        /**
         * Minimum finger travel in pixels along the dominant axis for a lift to count as a swipe.
         */
        private val SWIPE_THRESH = 80

        private val particles = ArrayList<Particle>()

        private var audioTrackEat: AudioTrack? = null
        private var audioTrackWarning: AudioTrack? = null
        private var soundPool: SoundPool? = null
        /**
         * The value 0 means there is no game-over clip. It stays 0 if the raw resource is absent
         * or loading fails.
         */
        private var gameOverSoundId: Int = 0
        /**
         * Guards the hand-off between the synthesis thread and releaseResources. Whichever of them
         * runs second frees the players.
         */
        private val audioLock = Any()
        private var audioReleased = false

        /**
         * Ticks, touches and drawing all run on the main looper, so game state is changed by one
         * thread only.
         */
        private val handler = Handler(Looper.getMainLooper())
        private val loop = object : Runnable {
            override fun run() {
                // While the game is over the loop keeps ticking. Particles finish falling and the
                // overlay keeps redrawing, but the snake and the clock stop.
                if (isRunning) {
                    if (!isGameOver) {
                        updateGame()
                        // TICK_MS holds the tick delay in milliseconds, so each tick
                        // takes 100 ms off the clock and a full 120_000 ms round lasts 1200 ticks.
                        timeLeftMs -= TICK_MS
                        if (timeLeftMs <= 0) {
                            // Clamping to 0 keeps the display at 00:00 and makes the overlay
                            // choose the time-up title.
                            timeLeftMs = 0; isGameOver = true; playGameOverSound()
                        }
                    }
                    updateParticles()
                    invalidate()
                    // The runnable reschedules itself after doing its work, so each period is 100
                    // ms plus the tick's own run time.
                    handler.postDelayed(this, TICK_MS)
                }
            }
        }

        init {
            // Renders the view through a software layer, so each frame is rasterised on the CPU.
            setLayerType(LAYER_TYPE_SOFTWARE, null)
            // Synthesis runs on its own thread, so startGame does not wait for it. Sounds
            // triggered before the players exist do nothing.
            initAudioSystem()
            startGame()
        }

        // Synthesizes short sine beeps (fade-in, then exponential decay) into static audio tracks
        private fun initAudioSystem() {
            Thread {
                val sampleRate = 44100
                val duration = 0.1
                // At 44100 Hz, 0.1 s gives 4410 samples, which is 8820 bytes of 16-bit mono PCM.
                val numSamples = (sampleRate * duration).toInt()
                try {
                    val audioAttr = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                    val audioFormatMono = AudioFormat.Builder().setSampleRate(sampleRate).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()

                    val soundBytesEat = ByteArray(numSamples * 2)
                    for (i in 0 until numSamples) {
                        val t = i / sampleRate.toDouble()
                        // The envelope rises linearly from 0 to 1 over the first 10 ms (441
                        // samples), then decays as e^(-15(t-0.01)). By the last sample, t≈0.1, it
                        // is about e^-1.35 ≈ 0.26.
                        val envelope = if (t < 0.01) (t / 0.01) else Math.exp(-15 * (t - 0.01))
                        // A 1000 Hz tone at half of full scale, so its peak is about 16383 before
                        // the envelope is applied.
                        val sampleEat = (Math.sin(2 * Math.PI * 1000 * t) * (Short.MAX_VALUE * 0.5) * envelope).toInt().toShort()
                        // Stores each sample as two little-endian bytes, low byte first, which is
                        // the layout 16-bit PCM expects.
                        soundBytesEat[i * 2] = (sampleEat.toInt() and 0xFF).toByte(); soundBytesEat[i * 2 + 1] = (sampleEat.toInt() shr 8 and 0xFF).toByte()
                    }
                    // Static mode keeps the whole clip in a buffer of exactly its size, which
                    // reloadStaticData can replay later.
                    audioTrackEat = AudioTrack.Builder().setAudioAttributes(audioAttr).setAudioFormat(audioFormatMono).setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(soundBytesEat.size).build()
                    audioTrackEat?.write(soundBytesEat, 0, soundBytesEat.size)

                    val soundBytesWarn = ByteArray(numSamples * 2)
                    for (i in 0 until numSamples) {
                        val t = i / sampleRate.toDouble()
                        // Same 4410-sample shape as the eat sound, but at 2000 Hz and 40% of full
                        // scale. Its faster decay ends near e^-1.8 ≈ 0.17.
                        val envelope = if (t < 0.01) (t / 0.01) else Math.exp(-20 * (t - 0.01))
                        val sampleWarn = (Math.sin(2 * Math.PI * 2000 * t) * (Short.MAX_VALUE * 0.4) * envelope).toInt().toShort()
                        soundBytesWarn[i * 2] = (sampleWarn.toInt() and 0xFF).toByte(); soundBytesWarn[i * 2 + 1] = (sampleWarn.toInt() shr 8 and 0xFF).toByte()
                    }
                    audioTrackWarning = AudioTrack.Builder().setAudioAttributes(audioAttr).setAudioFormat(audioFormatMono).setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(soundBytesWarn.size).build()
                    audioTrackWarning?.write(soundBytesWarn, 0, soundBytesWarn.size)

                    // SoundPool loads clips asynchronously, so a play call made before loading
                    // completes may be silent.
                    soundPool = SoundPool.Builder().setMaxStreams(2).setAudioAttributes(audioAttr).build()
                    val packageName = context.packageName
                    // Looks the clip up by name at run time. getIdentifier returns 0 when no
                    // game_over raw resource exists, and then nothing is loaded.
                    val resId = resources.getIdentifier("game_over", "raw", packageName)
                    if (resId != 0) gameOverSoundId = soundPool?.load(context, resId, 1) ?: 0
                } catch (e: Exception) {
                    // Players assigned before a failure are kept. Play calls on players that
                    // stayed null do nothing.
                    e.printStackTrace()
                }
                // Tracks and pool built after releaseResources ran are released here.
                synchronized(audioLock) { if (audioReleased) { releaseResources(); audioTrackEat = null; audioTrackWarning = null; soundPool = null } }
            }.start()
        }
        private fun playEatSound() {
            // stop and reloadStaticData rewind the static buffer, so a repeat trigger starts from
            // the beginning. A track whose data is still being written throws, and stays silent.
            try { audioTrackEat?.apply { stop(); reloadStaticData(); play() } } catch (e: Exception) {}
        }
        /**
         * Same rewind-and-play sequence as playEatSound, used for the 2000 Hz countdown beep.
         */
        private fun playWarningSound() {
            try { audioTrackWarning?.apply { stop(); reloadStaticData(); play() } } catch (e: Exception) {}
        }
        /**
         * Plays the clip once at full volume on both channels and at normal rate. An id of 0 means
         * the clip never loaded, so nothing plays.
         */
        fun playGameOverSound() {
            if (gameOverSoundId != 0) soundPool?.play(gameOverSoundId, 1f, 1f, 1, 0, 1f)
        }
        fun releaseResources() {
            // Removing pending callbacks as well as clearing isRunning stops the loop even when a
            // tick is already queued.
            isRunning = false; handler.removeCallbacks(loop)
            synchronized(audioLock) { audioReleased = true; audioTrackEat?.release(); audioTrackWarning?.release(); soundPool?.release() }
        }

        /**
         * Blends toward white by fraction: 0 keeps the colour and 1 gives pure white.
         */
        private fun lighten(color: Int, fraction: Float): Int = ColorUtils.blendARGB(color, Color.WHITE, fraction)
        private fun darken(color: Int, fraction: Float): Int = ColorUtils.blendARGB(color, Color.BLACK, fraction)

        /**
         * Stacks three rounded rects: a dark base, a lighter layer that leaves a rim at the
         * bottom-right, and the face inset from both sides. With size 50, the corner radius is 10
         * and elevation is 6, so the face runs from x+10 to x+40.
         */
        private fun draw3DEmptySlot(canvas: Canvas, x: Float, y: Float, size: Float) {
            val rounded = size * 0.2f; val elevation = size * 0.12f
            val l = x + GAP; val t = y + GAP; val r = x + size - GAP; val b = y + size - GAP
            gridPaint.color = darken(COL_BG, 0.6f); canvas.drawRoundRect(l, t, r, b, rounded, rounded, gridPaint)
            gridPaint.color = lighten(COL_GRID_EMPTY, 0.05f); canvas.drawRoundRect(l, t, r - elevation, b - elevation, rounded, rounded, gridPaint)
            gridPaint.color = COL_GRID_EMPTY; canvas.drawRoundRect(l + elevation, t + elevation, r - elevation, b - elevation, rounded, rounded, gridPaint)
        }
        /**
         * Same three layers as an empty slot, with stronger shading, plus a translucent white
         * highlight. With size 50 the highlight spans x+10 to x+29 and y+10 to y+24.
         */
        private fun draw3DBlock(canvas: Canvas, x: Float, y: Float, size: Float, color: Int) {
            val rounded = size * 0.2f; val elevation = size * 0.12f
            val l = x + GAP; val t = y + GAP; val r = x + size - GAP; val b = y + size - GAP
            blockPaint.color = darken(color, 0.4f); canvas.drawRoundRect(l, t, r, b, rounded, rounded, blockPaint)
            blockPaint.color = lighten(color, 0.3f); canvas.drawRoundRect(l, t, r - elevation, b - elevation, rounded, rounded, blockPaint)
            blockPaint.color = color; canvas.drawRoundRect(l + elevation, t + elevation, r - elevation, b - elevation, rounded, rounded, blockPaint)
            blockPaint.color = Color.argb(80, 255, 255, 255)
            canvas.drawRoundRect(l + elevation, t + elevation, l + size * 0.5f, t + size * 0.4f, rounded, rounded, blockPaint)
        }
        /**
         * The canvas moves to the particle's centre before rotating, and save/restore undoes both
         * steps for later drawing. Alpha follows life, so life 0.5 gives alpha 127.
         */
        private fun draw3DParticle(canvas: Canvas, p: Particle) {
            canvas.save(); canvas.translate(p.x + p.size/2, p.y + p.size/2); canvas.rotate(p.angle)
            particlePaint.color = p.color; particlePaint.alpha = (p.life * 255).toInt().coerceIn(0, 255)
            canvas.drawRoundRect(-p.size/2, -p.size/2, p.size/2, p.size/2, p.size*0.5f, p.size*0.5f, particlePaint)
            canvas.restore()
        }
        /**
         * Draws the face over a darker copy so that copy shows as a 10 px edge at the right and
         * bottom. The label's baseline sits half the text height below the face centre, less the
         * descent, which centres it vertically.
         */
        private fun draw3DButton(canvas: Canvas, rect: RectF, color: Int, text: String) {
            buttonPaint.color = darken(color, 0.5f); canvas.drawRoundRect(rect, 30f, 30f, buttonPaint)
            val topRect = RectF(rect.left, rect.top, rect.right - 10f, rect.bottom - 10f)
            buttonPaint.color = color; canvas.drawRoundRect(topRect, 30f, 30f, buttonPaint)
            val textH = btnTextPaint.fontMetrics.descent - btnTextPaint.fontMetrics.ascent
            val baseline = topRect.centerY() + (textH/2 - btnTextPaint.fontMetrics.descent)
            canvas.drawText(text, topRect.centerX(), baseline, btnTextPaint)
        }

        /**
         * Integer division truncates, so 9999 ms shows as 00:09 and 120000 ms as 02:00.
         */
        private fun formatTime(ms: Long): String {
            val totalSeconds = ms / 1000; val min = totalSeconds / 60; val sec = totalSeconds % 60
            return String.format("%02d:%02d", min, sec)
        }

        /**
         * Resets all round state and restarts the loop. Removing callbacks before posting avoids
         * running two ticks per period after a restart.
         */
        private fun startGame() {
            snake.clear()
            // With 21 cells per side the head starts at (10,10) facing right, with the body at x 9
            // and 8. Before layout, tileCount is 0 and the snake starts around cell 5.
            val startX = if (tileCount > 0) tileCount / 2 else 5; val startY = if (tileCount > 0) tileCount / 2 else 5
            snake.add(GamePoint(startX, startY)); snake.add(GamePoint(startX - 1, startY)); snake.add(GamePoint(startX - 2, startY))
            direction = Direction.RIGHT; nextDirection = Direction.RIGHT; score = 0
            timeLeftMs = START_TIME_MS; lastWarningSecond = -1; isGameOver = false; isRunning = true
            particles.clear(); spawnFood(); handler.removeCallbacks(loop); handler.post(loop)
        }

        /**
         * Keeps drawing random cells until one is free of the snake, so the number of draws grows
         * as the snake fills the board.
         */
        private fun spawnFood() {
            if (tileCount == 0) return
            var valid = false
            while (!valid) {
                val x = Random.nextInt(tileCount); val y = Random.nextInt(tileCount)
                if (!snake.any { it.x == x && it.y == y }) { food.x = x; food.y = y; valid = true }
            }
        }

        fun updateGame() {
            if (tileCount == 0) return
            // The buffered direction is applied only here, so the snake turns at most once per
            // tick.
            direction = nextDirection
            // Works on a copy, so the old head cell stays part of the body.
            val head = snake.first(); val newHead = GamePoint(head.x, head.y)
            when(direction) {
                Direction.UP -> newHead.y--
                Direction.DOWN -> newHead.y++
                Direction.LEFT -> newHead.x--
                Direction.RIGHT -> newHead.x++
            }
            // Wraps at the edges. Moving left from column 0 lands on column tileCount-1, so walls
            // never end the game.
            if (newHead.x < 0) newHead.x = tileCount - 1
            if (newHead.x >= tileCount) newHead.x = 0
            if (newHead.y < 0) newHead.y = tileCount - 1
            if (newHead.y >= tileCount) newHead.y = 0

            // This checks the full body but the tail cell that is freed this tick when no food is
            // eaten. Moving into that cell is then legal.
            if (snake.any { it.x == newHead.x && it.y == newHead.y && (it !== snake.last || (newHead.x == food.x && newHead.y == food.y)) }) {
                // Returns before the snake changes, so the last frame shows the snake as it was
                // before the fatal move.
                isGameOver = true; playGameOverSound(); return
            }
            snake.addFirst(newHead)
            if (newHead.x == food.x && newHead.y == food.y) {
                // Each food is worth 10 points. spawnFood runs after addFirst, so new food cannot
                // land on the new head.
                score += 10; playEatSound(); spawnExplosion(newHead.x, newHead.y, COL_FOOD); spawnFood()
            } else { snake.removeLast() }

            // In the last 10 s it beeps once per whole second. The clock drops after updateGame,
            // so values from 10000 down to 100 give seconds 10 to 0, and each beeps on its first
            // tick.
            if (timeLeftMs <= 10_000L) {
                if (timeLeftMs > 0) {
                    val currentSecond = (timeLeftMs / 1000).toInt()
                    if (currentSecond != lastWarningSecond) { lastWarningSecond = currentSecond; playWarningSound() }
                }
            }
        }

        fun updateParticles() {
            // Each tick moves a particle by its velocity, adds 1.5 to vy as gravity and lowers
            // life by 0.035. Starting from life 1, a particle is removed on about its 29th tick.
            val i = particles.iterator(); while(i.hasNext()) { val p = i.next(); p.x += p.vx; p.y += p.vy; p.vy += 1.5f; p.life -= 0.035f; if(p.life <= 0) i.remove() }
        }
        private fun spawnExplosion(gx: Int, gy: Int, color: Int) {
            // Gives the cell centre in pixels. With offsetX 40 and gx 3, cx = 40 + 150 + 25 = 215.
            val cx = offsetX + gx*GRID_SIZE + GRID_SIZE/2f; val cy = offsetY + gy*GRID_SIZE + GRID_SIZE/2f
            // Twelve particles fly in random directions, with angles from 0 to about 2π and speeds
            // of 6 to 18 px per tick. Each has size 10 and full life.
            for(i in 0 until 12) { val angle = Random.nextFloat() * 6.28f; val speed = 6f + Random.nextFloat()*12f; particles.add(Particle(cx, cy, cos(angle)*speed, sin(angle)*speed, 1f, color, 10f, 0f, 0f)) }
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            // For example, a 1080x1920 view leaves 1000 px. That gives 20 cells, a 1000 px board,
            // offsetX 40 and offsetY 460 - 50 = 410.
            val availableSize = min(w, h) - 80
            tileCount = availableSize / GRID_SIZE; boardSize = tileCount * GRID_SIZE
            offsetX = (w - boardSize) / 2f; offsetY = ((h - boardSize) / 2f) - 50f

            val btnW = 400f; val btnH = 120f; val cx = w / 2f; val cy = h / 2f
            // Each button is 400x120, centred horizontally, 100 px and 250 px below the view
            // centre. onTouchEvent tests taps against these same rects.
            restartButtonRect.set(cx - btnW/2, cy + 100, cx + btnW/2, cy + 100 + btnH)
            backButtonRect.set(cx - btnW/2, cy + 250, cx + btnW/2, cy + 250 + btnH)
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(COL_BG)

            // --- HUD CALCULATION ---
            val topMargin = if (offsetY > 200) offsetY / 2 else 100f
            val scoreY = topMargin + 40f

            // --- SCORE & TIMER ---
            canvas.drawText("SCORE", width/2f, topMargin - 60f, scoreLabelPaint)

            canvas.drawText(score.toString(), width/2f, scoreY, scoreNumberPaint)

            timerPaint.color = if (timeLeftMs <= 10_000) Color.RED else Color.YELLOW
            // The timer baseline is 30 dp plus one text size from the top, independent of where
            // the board sits.
            val timerY = 30f * resources.displayMetrics.density + timerPaint.textSize
            canvas.drawText(formatTime(timeLeftMs), width/2f, timerY, timerPaint)

            // --- BOARD ---
            canvas.drawRect(offsetX - 10f, offsetY - 10f, offsetX + boardSize + 10f, offsetY + boardSize + 10f, framePaint)

            // Empty slots are drawn first, so food, snake and particles paint over them.
            for (x in 0 until tileCount) { for (y in 0 until tileCount) {
                draw3DEmptySlot(canvas, offsetX + x*GRID_SIZE, offsetY + y*GRID_SIZE, GRID_SIZE.toFloat())
            }}

            draw3DBlock(canvas, offsetX + food.x*GRID_SIZE, offsetY + food.y*GRID_SIZE, GRID_SIZE.toFloat(), COL_FOOD)

            // The head at index 0 is drawn white and every other segment in the body colour.
            snake.forEachIndexed { index, pt ->
                draw3DBlock(canvas, offsetX + pt.x*GRID_SIZE, offsetY + pt.y*GRID_SIZE, GRID_SIZE.toFloat(), if(index == 0) COL_SNAKE_HEAD else COL_SNAKE_BODY)
            }
            particles.iterator().forEach { draw3DParticle(canvas, it) }

            if (isGameOver) {
                canvas.drawColor(COL_OVERLAY)
                // A clock at 0 means time ran out. Any other end came from the snake hitting
                // itself.
                val title = if (timeLeftMs <= 0) "TIME'S UP!" else "GAME OVER"
                canvas.drawText(title, width/2f, height/2f - 150, gameOverTitlePaint)
                canvas.drawText("Final Score: $score", width/2f, height/2f - 50, gameOverScorePaint)

                draw3DButton(canvas, restartButtonRect, Color.parseColor("#00C853"), "TRY AGAIN")
                draw3DButton(canvas, backButtonRect, Color.parseColor("#00C853"), "BACK")
            }
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // While the game is over, only button taps are handled and swipes are ignored. The
            // touch-down still becomes the start point, so its lift after a restart is no swipe.
            if (isGameOver && event.action == MotionEvent.ACTION_DOWN) {
                startX = event.x; startY = event.y
                if (restartButtonRect.contains(event.x, event.y)) startGame()
                else if (backButtonRect.contains(event.x, event.y)) (context as? Activity)?.finish()
                return true
            }
            // Returning true on the down event is what makes the view receive the matching up
            // event.
            if (event.action == MotionEvent.ACTION_DOWN) { startX = event.x; startY = event.y; return true }
            if (event.action == MotionEvent.ACTION_UP) {
                val dX = event.x - startX; val dY = event.y - startY
                // Horizontal wins only when the drag is longer across than down. dX 150 with dY 40
                // turns right, while dX 60 with dY 90 turns down because 90 exceeds 80.
                if (abs(dX) > abs(dY) && abs(dX) > SWIPE_THRESH) {
                    if (dX > 0 && direction != Direction.LEFT) nextDirection = Direction.RIGHT
                    else if (dX < 0 && direction != Direction.RIGHT) nextDirection = Direction.LEFT
                } else if (abs(dY) > SWIPE_THRESH) {
                    if (dY > 0 && direction != Direction.UP) nextDirection = Direction.DOWN
                    else if (dY < 0 && direction != Direction.DOWN) nextDirection = Direction.UP
                }
                return true
            }
            return true
        }
    }

    /**
     * Position is in pixels and velocity in pixels per tick. Life runs from 1 down to 0 and also
     * sets alpha, and angle is the rotation used when drawing.
     */
    data class Particle(var x: Float, var y: Float, var vx: Float, var vy: Float, var life: Float, val color: Int, val size: Float, var angle: Float, var vAngle: Float)
}
