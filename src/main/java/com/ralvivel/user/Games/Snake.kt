/*
 * Runs a grid-based snake game as a full-screen activity, and a single custom view holds all of
 * its state, drawing and input. A main-thread Handler keeps reposting a runnable that moves the
 * snake one cell, ages the particles and asks for a redraw, so game logic and onDraw both run on
 * the main looper. onSizeChanged sets the tile count and pixel offsets that updateGame, spawnFood
 * and drawing rely on; until it runs, tileCount is zero and both the tick and food placement
 * return early. Swipes only queue the next direction, which takes effect at the start of the next
 * tick, and a background thread builds the sounds that releaseResources later frees under a shared
 * lock.
 */
package com.ralvivel.user.Games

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
import android.media.PlaybackParams
import android.media.SoundPool
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils

import java.util.LinkedList

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * Hosts one GameView and hands its teardown to the view when the activity is destroyed.
 */
class Snake : AppCompatActivity() {
    private var gameView: GameView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gameView = GameView(this)
        setContentView(gameView)
        // Hides the status and navigation bars; sticky immersive mode lets an edge swipe reveal
        // them for a short time before they hide again.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the tick loop and frees the native audio resources when the activity is destroyed.
        gameView?.releaseResources()
    }

    enum class Direction { UP, DOWN, LEFT, RIGHT }
    /**
     * Holds cell coordinates, not pixels. updateGame builds the new head as a fresh copy, so the
     * cells already in the list are never moved.
     */
    data class GamePoint(var x: Int, var y: Int)
    /**
     * x and y are pixel positions and vx and vy are pixels per tick. life starts at 1 and drives
     * both the fade and removal, and angle and vAngle are degrees and degrees per tick.
     */
    data class Particle(
        var x: Float, var y: Float, var vx: Float, var vy: Float, var life: Float,
        val color: Int, val size: Float, var angle: Float, var vAngle: Float
    )

    /**
     * An inner class, so it can reach the activity's nested types; its constructor context is the
     * activity, which the back button finishes.
     */
    inner class GameView(context: Context) : View(context) {
        /**
         * Pixel size of one cell, used both to work out tileCount from the screen size and to
         * place every cell, food block and particle burst.
         */
        private val GRID_SIZE = 50
        internal val TICK_MS = 100L
        /**
         * Inset in pixels from each cell edge, which leaves a visible gap between neighbouring
         * blocks.
         */
        private val GAP = 4f

        private val COL_BG = Color.parseColor("#101018")
        private val COL_GRID_EMPTY = Color.parseColor("#20202A")
        /**
         * Alpha 235 makes the game-over overlay almost opaque, so the board shows only faintly
         * behind the text and buttons.
         */
        private val COL_OVERLAY = Color.argb(235, 16, 16, 24)

        private val COL_SNAKE_HEAD = Color.parseColor("#FFFFFF")
        private val COL_SNAKE_BODY = Color.parseColor("#FF00B140")
        private val COL_FOOD = Color.parseColor("#FF0055")

        // 3Dアセット用ペイント
        private val blockPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val gridPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val framePaint = Paint().apply { color = Color.parseColor("#444455"); style = Paint.Style.STROKE; strokeWidth = 8f; isAntiAlias = true }
        private val particlePaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true } // パーティクル用
        private val buttonPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val btnTextPaint = Paint().apply { color = Color.WHITE; textSize = 50f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD }

        // SCOREなどの文字用
        private val scoreLabelPaint = Paint().apply {
            color = Color.LTGRAY
            textSize = 40f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            typeface = Typeface.DEFAULT_BOLD
        }
        private val scoreNumberPaint = Paint().apply {
            color = Color.WHITE
            textSize = 100f // 大
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setShadowLayer(10f, 0f, 0f, Color.DKGRAY)
        }
        private val gameOverTitlePaint = Paint().apply {
            color = Color.parseColor("#FF4444")
            textSize = 120f // 超・特大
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

        /**
         * The head is first and the tail is last; updateGame, the collision test and the head
         * colour in onDraw all depend on this order.
         */
        private var snake = LinkedList<GamePoint>()
        private var food = GamePoint(0, 0)
        private var direction = Direction.RIGHT
        /**
         * Swipes write only here. updateGame copies it into direction once per tick, so several
         * swipes within one tick leave just the last one in effect.
         */
        private var nextDirection = Direction.RIGHT
        private var score = 0
        /**
         * While true, the loop stops moving the snake but keeps animating particles and redrawing.
         */
        internal var isGameOver = false
        /**
         * The loop reposts itself only while this is true, so clearing it ends the tick chain
         * after the current run.
         */
        internal var isRunning = false
        private var soundPool: SoundPool? = null
        private var gameOverSoundId = 0
        private var audioTrackEat: AudioTrack? = null
        private var eatSoundData: ByteArray? = null
        /**
         * Guards audioReleased and the release calls, so teardown on the UI thread and the end of
         * setup on the audio thread never interleave.
         */
        private val audioLock = Any()
        private var audioReleased = false

        /**
         * Stays zero until onSizeChanged and is clamped to at least 10 after that; the board is
         * always square, tileCount by tileCount cells.
         */
        private var tileCount = 0
        private var boardSize = 0
        private var offsetX = 0f
        private var offsetY = 0f
        private val restartButtonRect = RectF()
        private val backButtonRect = RectF()
        private val particles = ArrayList<Particle>()
        private val handler = Handler(Looper.getMainLooper())
        /**
         * Each run does one game step, one particle step and one redraw, then schedules itself
         * again.
         */
        private val loop = object : Runnable {
            override fun run() {
                if (isRunning) {
                    if (!isGameOver) updateGame()
                    updateParticles()
                    invalidate()
                    // TICK_MS is the delay in milliseconds between ticks, so 100 gives ten
                    // ticks per second.
                    handler.postDelayed(this, TICK_MS)
                }
            }
        }
        /**
         * Touch-down position, compared against the lift position to classify a swipe.
         */
        private var startX = 0f
        private var startY = 0f
        /**
         * Minimum travel in pixels along the dominant axis before a lift counts as a swipe.
         */
        private val SWIPE_THRESH = 80

        init {
            // Draws this view in software instead of through hardware acceleration.
            // initAudioSystem runs before startGame, and startGame posts the loop while tileCount
            // is still zero.
            setLayerType(LAYER_TYPE_SOFTWARE, null)
            initAudioSystem()
            startGame()
        }

        /**
         * Builds a 0.1 s, 1000 Hz beep as 16-bit mono PCM at 44100 Hz, which is 4410 samples and
         * 8820 bytes. The volume ramps up linearly over the first 10 ms and then decays as
         * exp(-15(t-0.01)), about 0.26 at the end. The peak is half of full scale, about 16383.
         */
        private fun initAudioSystem() {
            Thread {
                try {
                    val sampleRate = 44100
                    val numSamples = (0.1 * sampleRate).toInt()
                    eatSoundData = ByteArray(numSamples * 2)
                    for (i in 0 until numSamples) {
                        val t = i.toDouble() / sampleRate
                        val volume = if (t < 0.01) t / 0.01 else exp(-15.0 * (t - 0.01))
                        val sample = (sin(2.0 * PI * 1000.0 * t) * volume * 0.5 * Short.MAX_VALUE).toInt().coerceIn(-Short.MAX_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                        // Stores each sample little-endian, low byte first, which is the layout
                        // ENCODING_PCM_16BIT expects.
                        eatSoundData!![i * 2] = (sample.toInt() and 0xff).toByte()
                        eatSoundData!![i * 2 + 1] = (sample.toInt() shr 8 and 0xff).toByte()
                    }
                    val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                    val audioFormat = AudioFormat.Builder().setSampleRate(sampleRate).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()
                    // Static mode needs the whole clip written up front, so the buffer is sized to
                    // exactly the sample data.
                    audioTrackEat = AudioTrack.Builder().setAudioAttributes(audioAttributes).setAudioFormat(audioFormat).setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(eatSoundData!!.size).build()
                    audioTrackEat?.write(eatSoundData!!, 0, eatSoundData!!.size)
                    soundPool = SoundPool.Builder().setMaxStreams(2).setAudioAttributes(audioAttributes).build()
                    val packageName = context.packageName
                    // Finds the raw resource by name at runtime. A result of 0 means it does not
                    // exist, so gameOverSoundId stays 0 and playGameOverSound does nothing.
                    val resId = resources.getIdentifier("game_over", "raw", packageName)
                    if (resId != 0) { gameOverSoundId = soundPool?.load(context, resId, 1) ?: 0 }
                } catch (e: Exception) { e.printStackTrace() }
                // The track and pool built after releaseResources ran are released here.
                synchronized(audioLock) { if (audioReleased) { releaseResources(); audioTrackEat = null; soundPool = null } }
            }.start()
        }

        /**
         * Changes the playback speed by a random 0 to 5 percent on each bite. stop plus
         * reloadStaticData rewinds the static buffer, so a new bite restarts the beep from the
         * start even if the last one is still playing. Any exception is ignored.
         */
        private fun playEatSound() {
            try {
                if (audioTrackEat != null && audioTrackEat?.state == AudioTrack.STATE_INITIALIZED) {
                    val params = audioTrackEat?.playbackParams ?: PlaybackParams()
                    params.speed = 1.0f + (Random.nextFloat() * 0.05f)
                    audioTrackEat?.playbackParams = params
                    audioTrackEat?.stop()
                    audioTrackEat?.reloadStaticData()
                    audioTrackEat?.play()
                }
            } catch (e: Exception) {}
        }

        /**
         * Plays at full volume on both channels, priority 1, no loop and normal rate, and only
         * after a load has returned a nonzero id.
         */
        private fun playGameOverSound() {
            try { if (gameOverSoundId != 0) soundPool?.play(gameOverSoundId, 1f, 1f, 1, 0, 1f) } catch (e: Exception) {}
        }

        /**
         * Removes any loop run already queued in addition to clearing isRunning, then sets
         * audioReleased under the lock so a setup thread that finishes later releases its own
         * objects.
         */
        fun releaseResources() {
            isRunning = false; handler.removeCallbacks(loop)
            synchronized(audioLock) { audioReleased = true; audioTrackEat?.release(); soundPool?.release() }
        }

        // --- 3D描画アセット ---

        private fun lighten(color: Int, factor: Float): Int {
            // factor runs from 0 to 1, where 0 keeps the colour and 1 gives pure white; darken
            // does the same toward black.
            return ColorUtils.blendARGB(color, Color.WHITE, factor)
        }

        private fun darken(color: Int, factor: Float): Int {
            return ColorUtils.blendARGB(color, Color.BLACK, factor)
        }

        // Base Slot用3D描画
        private fun draw3DEmptySlot(canvas: Canvas, pixelX: Float, pixelY: Float, size: Float) {
            val radius = size * 0.2f
            val depth = size * 0.12f

            val l = pixelX + GAP
            val t = pixelY + GAP
            val r = pixelX + size - GAP
            val b = pixelY + size - GAP

            // 影 (深い穴)
            gridPaint.color = darken(COL_BG, 0.6f)
            canvas.drawRoundRect(l, t, r, b, radius, radius, gridPaint)

            // 上部
            gridPaint.color = lighten(COL_GRID_EMPTY, 0.05f)
            canvas.drawRoundRect(l, t, r - depth, b - depth, radius, radius, gridPaint)

            // 色本体 (暗い)
            gridPaint.color = COL_GRID_EMPTY
            canvas.drawRoundRect(l + depth, t + depth, r - depth, b - depth, radius, radius, gridPaint)
        }

        // ブロック描画用3D (食べ物、蛇のパーツで共通使用)
        private fun draw3DBlock(canvas: Canvas, pixelX: Float, pixelY: Float, size: Float, baseColor: Int) {
            val radius = size * 0.2f
            val depth = size * 0.12f

            val l = pixelX + GAP
            val t = pixelY + GAP
            val r = pixelX + size - GAP
            val b = pixelY + size - GAP

            // 1. Shadow (下地の濃い色)
            blockPaint.color = darken(baseColor, 0.4f)
            canvas.drawRoundRect(l, t, r, b, radius, radius, blockPaint)

            // 2. Top Bevel (上部の明るい帯)
            blockPaint.color = lighten(baseColor, 0.3f)
            canvas.drawRoundRect(l, t, r - depth, b - depth, radius, radius, blockPaint)

            // 3. Main Color (本体の基本色)
            blockPaint.color = baseColor
            canvas.drawRoundRect(l + depth, t + depth, r - depth, b - depth, radius, radius, blockPaint)

            // 4. Shine (左上のハイライト)
            blockPaint.color = Color.argb(80, 255, 255, 255)
            canvas.drawRoundRect(
                l + depth, t + depth,
                l + size * 0.5f, t + size * 0.4f,
                radius, radius, blockPaint
            )
        }

        // パーティクル専用の3D描画 (中心を軸に回転)
        private fun draw3DParticle(canvas: Canvas, p: Particle) {
            canvas.save()
            canvas.translate(p.x + p.size / 2, p.y + p.size / 2)
            canvas.rotate(p.angle)

            val s = p.size
            val hs = s / 2
            val radius = s * 0.5f
            val depth = s * 0.15f
            val alpha = (p.life * 255).toInt().coerceIn(0, 255)

            // Shadow
            particlePaint.color = darken(p.color, 0.4f); particlePaint.alpha = alpha
            canvas.drawRoundRect(-hs, -hs, hs, hs, radius, radius, particlePaint)

            // Top
            particlePaint.color = lighten(p.color, 0.3f); particlePaint.alpha = alpha
            canvas.drawRoundRect(-hs, -hs, hs - depth, hs - depth, radius, radius, particlePaint)

            // Color
            particlePaint.color = p.color; particlePaint.alpha = alpha
            canvas.drawRoundRect(-hs + depth, -hs + depth, hs - depth, hs - depth, radius, radius, particlePaint)

            // Shine
            particlePaint.color = Color.argb(80, 255, 255, 255); particlePaint.alpha = (alpha * 0.5f).toInt()
            canvas.drawRoundRect(-hs + depth, -hs + depth, -hs + s * 0.5f, -hs + s * 0.4f, radius, radius, particlePaint)

            canvas.restore()
        }

        // ボタン用3D
        private fun draw3DButton(canvas: Canvas, rect: RectF, color: Int, text: String) {
            val radius = 30f
            val depth = 10f

            buttonPaint.color = darken(color, 0.5f)
            canvas.drawRoundRect(rect, radius, radius, buttonPaint)
            val topRect = RectF(rect.left, rect.top, rect.right - depth, rect.bottom - depth)
            buttonPaint.color = lighten(color, 0.3f)
            canvas.drawRoundRect(topRect.left, topRect.top, topRect.right, topRect.bottom, radius, radius, buttonPaint)
            buttonPaint.color = color
            canvas.drawRoundRect(topRect.left + depth/2, topRect.top + depth/2, topRect.right - depth/2, topRect.bottom - depth/2, radius, radius, buttonPaint)

            // Text
            val fm = btnTextPaint.fontMetrics
            // Moves the baseline down by half the text height less the descent, so the glyphs sit
            // vertically centred on centerY.
            val yOffset = (fm.descent - fm.ascent) / 2 - fm.descent
            canvas.drawText(text, topRect.centerX(), topRect.centerY() + yOffset, btnTextPaint)
        }

        /**
         * Places a three-cell snake heading right, with the head in the centre cell, or at (5,5)
         * if the size is not known yet. Removing pending callbacks before posting keeps a restart
         * from running two loop chains, which would double the tick rate.
         */
        private fun startGame() {
            snake.clear()
            val hx = if (tileCount > 0) tileCount / 2 else 5
            val hy = if (tileCount > 0) tileCount / 2 else 5
            snake.add(GamePoint(hx, hy))
            snake.add(GamePoint(hx - 1, hy))
            snake.add(GamePoint(hx - 2, hy))
            direction = Direction.RIGHT
            nextDirection = Direction.RIGHT
            score = 0
            isGameOver = false
            isRunning = true
            particles.clear()
            spawnFood()
            handler.removeCallbacks(loop)
            handler.post(loop)
        }

        /**
         * Draws random cells until it finds one the snake does not occupy. It does nothing before
         * the board size is known; onSizeChanged calls it again once the size is set.
         */
        private fun spawnFood() {
            if (tileCount == 0) return
            var fx: Int; var fy: Int; var onSnake: Boolean
            do {
                fx = Random.nextInt(tileCount); fy = Random.nextInt(tileCount)
                onSnake = snake.any { it.x == fx && it.y == fy }
            } while (onSnake)
            food.x = fx; food.y = fy
        }

        /**
         * Moves the head one cell and wraps it at the edges. For example, with tileCount 20, a
         * head at x 19 moving right reaches 20 and is reset to 0.
         */
        internal fun updateGame() {
            if (tileCount == 0) return
            direction = nextDirection
            val head = GamePoint(snake.first.x, snake.first.y)
            when (direction) {
                Direction.UP -> head.y--
                Direction.DOWN -> head.y++
                Direction.LEFT -> head.x--
                Direction.RIGHT -> head.x++
            }
            if (head.x < 0) head.x = tileCount - 1
            if (head.x >= tileCount) head.x = 0
            if (head.y < 0) head.y = tileCount - 1
            if (head.y >= tileCount) head.y = 0

            // This check runs before the tail is removed. The tail leaves its cell this tick unless
            // the head eats, so moving onto it is legal then; on game over the snake does not move.
            if (snake.any { it.x == head.x && it.y == head.y && (it !== snake.last || (head.x == food.x && head.y == food.y)) }) {
                isGameOver = true
                playGameOverSound()
                return
            }

            // The new head is always added. The tail is dropped only when nothing is eaten, so a
            // bite makes the snake one cell longer.
            snake.addFirst(head)
            if (head.x == food.x && head.y == food.y) {
                // Each food item is worth 10 points. The burst is spawned before the food moves,
                // so it appears at the cell where the bite happened.
                score += 10
                playEatSound()
                spawnExplosion(head.x, head.y, COL_FOOD)
                spawnFood()
            } else {
                snake.removeLast()
            }
        }

        /**
         * Applies a gravity of 1.5 px per tick to vy and removes a particle once life reaches
         * zero. At 0.035 per tick that takes 29 ticks, about 2.9 s at TICK_MS 100.
         */
        internal fun updateParticles() {
            val iterator = particles.iterator()
            while (iterator.hasNext()) {
                val p = iterator.next()
                p.x += p.vx; p.y += p.vy; p.vy += 1.5f
                // 回転(Angle)の更新
                p.angle += p.vAngle
                p.life -= 0.035f
                if (p.life <= 0) iterator.remove()
            }
        }

        /**
         * Turns a grid cell into its pixel centre using the current offsets. It then spawns 12
         * particles in random directions from 0 to 6.28 radians, with speeds and sizes from 6 to
         * 18.
         */
        private fun spawnExplosion(gx: Int, gy: Int, color: Int) {
            val cx = offsetX + gx * GRID_SIZE + GRID_SIZE / 2f
            val cy = offsetY + gy * GRID_SIZE + GRID_SIZE / 2f
            repeat(12) {
                val angle = Random.nextFloat() * 6.28f; val speed = Random.nextFloat() * 12f + 6f; val pSize = Random.nextFloat() * 12f + 6f
                // 回転速度(vAngle)
                val vAngle = (Random.nextFloat() * 40f - 20f) // -20～20度/frame
                particles.add(Particle(cx, cy, cos(angle) * speed, sin(angle) * speed, 1.0f, color, pSize, 0f, vAngle))
            }
        }

        /**
         * Fits a square board with 80 px of margin. For example, at 1080x1920 the board is 1000 px
         * and 20 tiles, offsetX is 40 and offsetY is 410, so the board sits 50 px above centre.
         * The buttons are placed relative to the view's centre.
         */
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            val boardPixelSize = min(w, h) - 80
            tileCount = boardPixelSize / GRID_SIZE
            if (tileCount < 10) tileCount = 10
            boardSize = tileCount * GRID_SIZE
            offsetX = (w - boardSize) / 2f
            offsetY = (h - boardSize) / 2f - 50f
            val cx = w / 2f; val cy = h / 2f
            restartButtonRect.set(cx - 200, cy + 100, cx + 200, cy + 220)
            backButtonRect.set(cx - 200, cy + 250, cx + 200, cy + 370)
            // Places the food again, so it lands inside the new grid.
            spawnFood()
        }

        /**
         * Paints from back to front: background, frame, empty slots, food, snake, particles and
         * score, then the game-over layer on top of everything.
         */
        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(COL_BG)

            // Border (シンプルに留める)
            canvas.drawRect(offsetX - 10f, offsetY - 10f, offsetX + boardSize + 10f, offsetY + boardSize + 10f, framePaint)

            // ★ 3D Grid
            for (x in 0 until tileCount) {
                for (y in 0 until tileCount) {
                    draw3DEmptySlot(
                        canvas,
                        offsetX + x * GRID_SIZE,
                        offsetY + y * GRID_SIZE,
                        GRID_SIZE.toFloat()
                    )
                }
            }

            // ★ 3D Food
            draw3DBlock(
                canvas,
                offsetX + food.x * GRID_SIZE,
                offsetY + food.y * GRID_SIZE,
                GRID_SIZE.toFloat(),
                COL_FOOD
            )

            // ★ 3D Snake
            snake.forEachIndexed { i, point ->
                val color = if (i == 0) COL_SNAKE_HEAD else COL_SNAKE_BODY
                draw3DBlock(
                    canvas,
                    offsetX + point.x * GRID_SIZE,
                    offsetY + point.y * GRID_SIZE,
                    GRID_SIZE.toFloat(),
                    color
                )
            }

            // ★ 3D Particles
            for (p in particles) {
                draw3DParticle(canvas, p)
            }

            // ★ SCORE (Drawn on Top, Big)
            val topMargin = if (offsetY > 200f) offsetY / 2f else 100f
            canvas.drawText("SCORE", width / 2f, topMargin - 60f, scoreLabelPaint)
            canvas.drawText(score.toString(), width / 2f, topMargin + 40f, scoreNumberPaint)

            if (isGameOver) {
                canvas.drawColor(COL_OVERLAY)
                val cx = width / 2f; val cy = height / 2f

                // ★ GAME OVER (Super Big)
                canvas.drawText("GAME OVER", cx, cy - 150, gameOverTitlePaint)

                // ★ Final Score
                canvas.drawText("Final Score: $score", cx, cy - 50, gameOverScorePaint)

                // ★ 3D Buttons
                draw3DButton(canvas, restartButtonRect, Color.parseColor("#00C853"), "TRY AGAIN")
                draw3DButton(canvas, backButtonRect, Color.parseColor("#00C853"), "BACK")
            }
        }

        /**
         * Uses only ACTION_DOWN and ACTION_UP. A lift picks the axis with the larger movement and
         * needs more than SWIPE_THRESH along it. For example, dx 120 and dy 30 is a right swipe.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            val x = event.x; val y = event.y
            // Once the game is over every touch-down is used up here. Touches outside the two
            // buttons do nothing. The touch-down still becomes the swipe's start point, so its
            // lift after a restart is no swipe.
            if (isGameOver && event.action == MotionEvent.ACTION_DOWN) {
                startX = x; startY = y
                if (restartButtonRect.contains(x, y)) startGame()
                else if (backButtonRect.contains(x, y)) { (context as? Activity)?.finish() }
                return true
            }
            when (event.action) {
                // Returning true for the touch-down is what makes the view receive the matching
                // ACTION_UP.
                MotionEvent.ACTION_DOWN -> { startX = x; startY = y; return true }
                MotionEvent.ACTION_UP -> {
                    val dx = x - startX; val dy = y - startY
                    if (abs(dx) > abs(dy)) {
                        // The reversal check compares against the direction already applied, not
                        // the queued one, so a swipe can never turn the snake straight back on its
                        // current heading.
                        if (abs(dx) > SWIPE_THRESH) { if (dx > 0 && direction != Direction.LEFT) nextDirection = Direction.RIGHT else if (dx < 0 && direction != Direction.RIGHT) nextDirection = Direction.LEFT }
                    } else {
                        if (abs(dy) > SWIPE_THRESH) { if (dy > 0 && direction != Direction.UP) nextDirection = Direction.DOWN else if (dy < 0 && direction != Direction.DOWN) nextDirection = Direction.UP }
                    }
                    return true
                }
            }
            // Other actions, such as moves and cancels, go to the default View handling.
            return super.onTouchEvent(event)
        }
    }
}
