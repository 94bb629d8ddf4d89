/*
 * Runs an 8x8 block-placement puzzle with a two-minute countdown, drawn and controlled entirely
 * inside one custom View. Touch events drag one of three tray pieces onto the board. A successful
 * drop writes the piece's colour into the grid, adds to the score and calls checkLines, which
 * clears full rows and columns, spawns particles and plays a synthesized sound. The tray refills
 * once all three slots are empty, and the game ends when the timer reaches zero or no remaining
 * piece fits anywhere. onSizeChanged computes every layout value and deals the first hand, a
 * main-looper Handler ticks the clock each second, and releaseResources stops that clock and frees
 * the audio tracks.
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
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.ColorUtils
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

class GameView(context: Context) : View(context) {

    // --- CONSTANTS ---
    private val gridSize = 8
    /**
     * Inset in pixels applied on every side of each cell's rounded rectangle, so neighbouring
     * cells show a visible seam.
     */
    private val gap = 4f

    // --- MENU RECT ---
    private val restartButtonRect = RectF()
    private val backButtonRect = RectF() // Back Button Rectangle

    // --- COLOR PALETTE ---
    private val colorBg = Color.parseColor("#101018")
    private val colorGridEmpty = Color.parseColor("#20202A")
    /**
     * Alpha 235 of 255, so the board stays faintly visible behind the game-over text.
     */
    private val colorOverlay = Color.argb(235, 16, 16, 24) // For Game Over Popup

    /**
     * spawnHand picks one of these at random for each piece, and placed cells store the chosen
     * ARGB int in grid.
     */
    private val blockColors = listOf(
        Color.parseColor("#FFD700"), Color.parseColor("#FF4444"),
        Color.parseColor("#33B5E5"), Color.parseColor("#77DD77"),
        Color.parseColor("#AA66CC"), Color.parseColor("#FFB347"),
        Color.parseColor("#0099CC"), Color.parseColor("#FF6961")
    )

    // --- PAINTS ---
    private val blockPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    private val gridPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    private val framePaint = Paint().apply {
        color = Color.parseColor("#444455")
        style = Paint.Style.STROKE
        strokeWidth = 6f
        isAntiAlias = true
    }

    // --- TEXT PAINTS ---
    private val timerPaint = Paint().apply {
        color = Color.YELLOW
        textSize = 85f
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        setShadowLayer(10f, 0f, 0f, Color.BLACK)
    }

    /**
     * onDraw briefly raises textSize to 50 for the final-score line and sets it back to 40
     * afterwards; both sizes must stay in step.
     */
    private val scoreLabelPaint = Paint().apply {
        color = Color.LTGRAY
        textSize = 40f
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
        typeface = Typeface.DEFAULT_BOLD
    }

    private val scoreTextPaint = Paint().apply {
        color = Color.WHITE
        textSize = 100f
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        setShadowLayer(10f,0f,0f, Color.DKGRAY)
    }

    private val gameOverTitlePaint = Paint().apply {
        color = Color.parseColor("#FF4444")
        textSize = 140f
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        setShadowLayer(20f,0f,0f, Color.RED)
    }

    private val buttonTextPaint = Paint().apply {
        color = Color.WHITE
        textSize = 60f
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
        typeface = Typeface.DEFAULT_BOLD
    }

    private val particlePaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    // --- GAME STATE ---
    private var grid = Array(gridSize) { arrayOfNulls<Int>(gridSize) }
    /**
     * Two minutes in milliseconds. The timer subtracts whole seconds from it, and onDraw shows it
     * as mm:ss.
     */
    private var timeLeftMillis: Long = 120000L
    private var score = 0
    private var gameOver = false

    private var audioTrackBlast: AudioTrack? = null
    private var blastSoundData: ByteArray? = null

    private var audioTrackWarning: AudioTrack? = null
    private var warningSoundData: ByteArray? = null

    /**
     * Guards audioReleased and the release of both tracks, because the audio-building thread and
     * releaseResources can run at the same time.
     */
    private val audioLock = Any()
    private var audioReleased = false

    /**
     * Because this Handler uses the main looper, the timer ticks on the UI thread and may change
     * game state and call invalidate directly.
     */
    private val timerHandler = Handler(Looper.getMainLooper())
    private val timerRunnable = object : Runnable {
        override fun run() {
            // The chain of posts continues only while this condition holds, so once gameOver is
            // set the next tick stops rescheduling and resetGame has to post the runnable again.
            if (!gameOver && timeLeftMillis > 0) {
                timeLeftMillis -= 1000

                // From 10000 down to 1000 ms, each tick turns the digits red and beeps. At 0 the
                // else branch resets the colour to yellow.
                if (timeLeftMillis <= 10000 && timeLeftMillis > 0) {
                    timerPaint.color = Color.RED
                    playWarningSound()
                } else {
                    timerPaint.color = Color.YELLOW
                }

                // Reaching zero ends the game. One more postDelayed still follows, but that run
                // fails the outer check and stops the chain.
                if (timeLeftMillis <= 0) {
                    timeLeftMillis = 0
                    gameOver = true
                }
                invalidate()
                timerHandler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Layout values stay 0 until onSizeChanged runs, so positions computed before the first layout
     * are all zero.
     */
    private var cellSize = 0f
    private var boardOffsetX = 0f
    private var boardOffsetY = 0f

    private var scoreY = 0f
    private var timerY = 0f
    private var trayY = 0f

    /**
     * Each shape is a list of cell offsets, with x to the right and y downward, from the top-left
     * of its bounding box. Every offset is non-negative, and a shape may leave (0,0) empty.
     */
    private val shapes = listOf(
        listOf(Point(0,0)),
        listOf(Point(0,0), Point(1,0)),
        listOf(Point(0,0), Point(0,1)),

        listOf(Point(0,0), Point(1,0), Point(2,0)),
        listOf(Point(0,0), Point(0,1), Point(0,2)),

        listOf(Point(0,0), Point(1,0), Point(0,1), Point(1,1)),

        listOf(Point(0,0), Point(1,0), Point(2,0), Point(1,1)),
        listOf(Point(1,0), Point(0,1), Point(1,1), Point(2,1)),
        listOf(Point(0,0), Point(0,1), Point(0,2), Point(1,1)),
        listOf(Point(1,0), Point(1,1), Point(1,2), Point(0,1)),

        listOf(Point(0,0), Point(0,1), Point(0,2), Point(1,2)),
        listOf(Point(0,0), Point(1,0), Point(2,0), Point(0,1)),
        listOf(Point(0,0), Point(1,0), Point(1,1), Point(1,2)),
        listOf(Point(2,0), Point(0,1), Point(1,1), Point(2,1)),

        listOf(Point(1,0), Point(1,1), Point(1,2), Point(0,2)),
        listOf(Point(0,0), Point(0,1), Point(1,1), Point(2,1)),
        listOf(Point(0,0), Point(1,0), Point(0,1), Point(0,2)),
        listOf(Point(0,0), Point(1,0), Point(2,0), Point(2,1)),
        listOf(Point(1,0), Point(2,0), Point(0,1), Point(1,1)),
        listOf(Point(0,0), Point(0,1), Point(1,1), Point(1,2)),
        listOf(Point(0,0), Point(1,0), Point(1,1), Point(2,1)),
        listOf(Point(1,0), Point(1,1), Point(0,1), Point(0,2)),

        listOf(Point(0,0), Point(1,0), Point(0,1))
    )

    data class Point(val x: Int, val y: Int)

    /**
     * currentX/currentY give the on-screen top-left of the piece, and originX/originY give its
     * tray slot to return to. scale is the tray drawing size; a dragged piece is drawn at 1.0.
     */
    data class Piece(
        val blocks: List<Point>,
        val color: Int,
        var currentX: Float,
        var currentY: Float,
        var originX: Float,
        var originY: Float,
        val scale: Float = 0.65f
    )

    /**
     * Always three slots after spawnHand, and a placed piece becomes null instead of being
     * removed. Indices therefore stay stable, which keeps draggingPieceIndex valid.
     */
    private val hand = ArrayList<Piece?>()
    /**
     * -1 means no piece is being dragged. Any other value indexes a non-null slot in hand.
     */
    private var draggingPieceIndex = -1
    /**
     * Distance from the touch point to the piece's top-left at grab time, so the piece does not
     * jump to the finger.
     */
    private var dragOffsetX = 0f
    private var dragOffsetY = 0f

    /**
     * life starts at 1.0 and drops 0.035 each frame, so a particle lasts 29 frames (1/0.035 ≈
     * 28.6) and its alpha is life*255. angle and vAngle are in degrees, as canvas.rotate expects.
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
    private val particles = ArrayList<Particle>()

    init {
        /**
         * Forces software rendering for the whole view.
         */
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        /**
         * Audio is synthesized on a background thread, so the tracks stay null for a short while
         * and the play methods do nothing until they exist.
         */
        initAudioSystem()
        /**
         * The countdown starts at construction, before the view has been laid out.
         */
        timerHandler.post(timerRunnable)
    }

    /**
     * Synthesizes two 16-bit mono PCM clips at 44100 Hz and loads each into its own static-mode
     * AudioTrack. Any exception leaves the remaining tracks null.
     */
    private fun initAudioSystem() {
        Thread {
            try {
                val sampleRate = 44100
                val duration = 0.6
                // 0.6 s × 44100 = 26460 samples, and two bytes per sample gives a 52920-byte
                // buffer.
                val numSamples = (duration * sampleRate).toInt()
                blastSoundData = ByteArray(numSamples * 2)

                val playFrequencies = doubleArrayOf(523.25, 659.25, 784.00, 1046.50)
                // The four tones start 50 ms apart, so the chord builds up over the first 0.15 s.
                val startTimes = doubleArrayOf(0.00, 0.05, 0.10, 0.15)

                for (i in 0 until numSamples) {
                    val time = i / sampleRate.toDouble()
                    var currentWaveSum = 0.0

                    for (n in playFrequencies.indices) {
                        val noteStartTime = startTimes[n]
                        if (time >= noteStartTime) {
                            val relativeTime = time - noteStartTime
                            val frequency = playFrequencies[n]
                            // The wave is 70% sine plus 30% triangle. asin(sin) scaled by 2/π
                            // produces a triangle wave in [-1, 1].
                            val waveSine = sin(2 * PI * frequency * relativeTime) * 0.7
                            val waveTriangle = (2 / PI) * asin(sin(2 * PI * frequency * relativeTime)) * 0.3
                            val combinedWave = waveSine + waveTriangle
                            // exp(-8t) decay: after 0.25 s a tone is at e^-2 ≈ 0.135 of its start
                            // level.
                            val envelope = exp(-relativeTime * 8.0)
                            // The 0.25 weight keeps four full-amplitude tones within ±1.0 before
                            // the clamp.
                            currentWaveSum += combinedWave * envelope * 0.25
                        }
                    }

                    val finalSample = currentWaveSum.coerceIn(-1.0, 1.0)
                    // Scales the value to the 16-bit range. Samples are written little-endian, low
                    // byte first, so a shortValue of -2 (0xFFFE) becomes the bytes 0xFE, 0xFF.
                    val shortValue = (finalSample * Short.MAX_VALUE).toInt().toShort()
                    blastSoundData!![i * 2] = (shortValue.toInt() and 0xFF).toByte()
                    blastSoundData!![i * 2 + 1] = ((shortValue.toInt() shr 8) and 0xFF).toByte()
                }

                // MODE_STATIC with a buffer exactly the size of the clip. The data is written once
                // and replayed through reloadStaticData instead of being streamed.
                audioTrackBlast = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
                    .setAudioFormat(AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(blastSoundData!!.size)
                    .build()

                audioTrackBlast?.write(blastSoundData!!, 0, blastSoundData!!.size)

                val warnDuration = 0.15
                // 0.15 s gives 6615 samples, or 13230 bytes. This is a plain half-amplitude sine
                // with no envelope.
                val warnSamples = (warnDuration * sampleRate).toInt()
                warningSoundData = ByteArray(warnSamples * 2)
                val warnFreq = 880.0

                for (i in 0 until warnSamples) {
                    val time = i / sampleRate.toDouble()
                    val wave = sin(2 * PI * warnFreq * time) * 0.5
                    val shortValue = (wave * Short.MAX_VALUE).toInt().toShort()
                    warningSoundData!![i * 2] = (shortValue.toInt() and 0xFF).toByte()
                    warningSoundData!![i * 2 + 1] = ((shortValue.toInt() shr 8) and 0xFF).toByte()
                }

                audioTrackWarning = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
                    .setAudioFormat(AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(warningSoundData!!.size)
                    .build()

                audioTrackWarning?.write(warningSoundData!!, 0, warningSoundData!!.size)

            } catch (e: Exception) { }
            // Tracks built after releaseResources ran are released here.
            synchronized(audioLock) { if (audioReleased) { releaseResources(); audioTrackBlast = null; audioTrackWarning = null } }
        }.start()
    }

    /**
     * stop followed by reloadStaticData rewinds the static buffer, so a blast that is still
     * playing restarts from the beginning. Errors, such as calls on a released track, are ignored.
     */
    private fun playBlastSound() {
        try {
            audioTrackBlast?.apply { stop(); reloadStaticData(); play() }
        } catch (e: Exception) { }
    }

    private fun playWarningSound() {
        try {
            audioTrackWarning?.apply { stop(); reloadStaticData(); play() }
        } catch (e: Exception) { }
    }

    /**
     * Public teardown that stops the countdown and marks audio as released. If the builder thread
     * finishes later, it sees the flag and releases its tracks itself.
     */
    fun releaseResources() {
        timerHandler.removeCallbacks(timerRunnable)
        synchronized(audioLock) { audioReleased = true; audioTrackBlast?.release(); audioTrackWarning?.release() }
    }

    // --- 3D MATH HELPERS ---
    private fun lightenColor(color: Int, factor: Float = 0.3f): Int {
        return ColorUtils.blendARGB(color, Color.WHITE, factor)
    }

    private fun darkenColor(color: Int, factor: Float = 0.2f): Int {
        return ColorUtils.blendARGB(color, Color.BLACK, factor)
    }

    // --- 3D DRAWING METHODS ---
    private fun draw3DBlock(canvas: Canvas, x: Float, y: Float, size: Float, color: Int) {
        val cornerRadius = size * 0.2f
        val shadowOffset = size * 0.12f
        val padding = gap

        val left = x + padding
        val top = y + padding
        val right = x + size - padding
        val bottom = y + size - padding

        blockPaint.color = darkenColor(color, 0.4f)
        canvas.drawRoundRect(left, top, right, bottom, cornerRadius, cornerRadius, blockPaint)

        blockPaint.color = lightenColor(color, 0.3f)
        val highlightLeft = left
        val highlightTop = top
        val highlightRight = right - shadowOffset
        val highlightBottom = bottom - shadowOffset
        canvas.drawRoundRect(highlightLeft, highlightTop, highlightRight, highlightBottom, cornerRadius, cornerRadius, blockPaint)

        blockPaint.color = color
        canvas.drawRoundRect(left + shadowOffset, top + shadowOffset, highlightRight, highlightBottom, cornerRadius, cornerRadius, blockPaint)

        blockPaint.color = Color.argb(80, 255, 255, 255)
        canvas.drawRoundRect(
            left + shadowOffset,
            top + shadowOffset,
            left + size * 0.6f,
            top + size * 0.4f,
            cornerRadius, cornerRadius, blockPaint
        )
    }

    /**
     * Uses the same layered bevel as blocks, but with a fixed 10-pixel depth and a 30-pixel corner
     * radius.
     */
    private fun draw3DButton(canvas: Canvas, rect: RectF, color: Int, text: String) {
        val cornerRadius = 30f
        val depth = 10f

        blockPaint.color = darkenColor(color, 0.5f)
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, blockPaint)

        val topRect = RectF(rect.left, rect.top, rect.right - depth, rect.bottom - depth)
        blockPaint.color = lightenColor(color, 0.3f)
        canvas.drawRoundRect(topRect, cornerRadius, cornerRadius, blockPaint)

        blockPaint.color = color
        canvas.drawRoundRect(topRect.left + depth/2, topRect.top + depth/2, topRect.right - depth/2, topRect.bottom - depth/2, cornerRadius, cornerRadius, blockPaint)

        val fontMetrics = buttonTextPaint.fontMetrics
        // ascent is negative, so this offset moves the baseline to put the glyph box's vertical
        // middle on the face's centre.
        val textOffset = (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent
        canvas.drawText(text, topRect.centerX(), topRect.centerY() + textOffset, buttonTextPaint)
    }

    /**
     * The board is the largest square within 92% of the width and 65% of the height. On 1080×1920
     * that is min(993.6, 1248) = 993.6, giving cellSize 124.2, boardOffsetX 43.2, boardOffsetY
     * 363.2, scoreY 263.2 and trayY ≈ 1543.1.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // The timer's baseline scales with screen density, unlike the other vertical offsets,
        // which are in raw pixels.
        timerY = 60f + (40 * resources.displayMetrics.density)

        val availableWidth = w.toFloat()
        val availableHeight = h.toFloat()
        val maxGridWidth = availableWidth * 0.92f
        val maxGridHeight = availableHeight * 0.65f
        val finalSize = min(maxGridWidth, maxGridHeight)

        cellSize = finalSize / gridSize
        boardOffsetX = (availableWidth - finalSize) / 2f
        boardOffsetY = ((availableHeight - finalSize) / 2f) - 100f

        scoreY = boardOffsetY - 100f
        trayY = boardOffsetY + finalSize + (cellSize * 1.5f)

        val midX = width / 2f
        val midY = height / 2f + 200f

        // RESTART BUTTON
        restartButtonRect.set(midX - 200, midY - 60, midX + 200, midY + 60)

        // BACK BUTTON (Below Restart)
        backButtonRect.set(midX - 200, midY + 100, midX + 200, midY + 220)

        // Tray positions depend on width and trayY, so a new hand is dealt on every size change
        // and any pieces in the tray are replaced.
        spawnHand()
    }

    // =======================================================
    // DRAWING
    // =======================================================

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(colorBg)

        // Whole seconds only. For example, 65000 ms shows as "01:05".
        val minutes = (timeLeftMillis / 1000) / 60
        val seconds = (timeLeftMillis / 1000) % 60
        val timeStr = String.format("%02d:%02d", minutes, seconds)

        canvas.drawText(timeStr, width / 2f, timerY, timerPaint)

        canvas.drawText("SCORE", width / 2f, scoreY - 120, scoreLabelPaint)
        canvas.drawText(score.toString(), width / 2f, scoreY, scoreTextPaint)

        val gridWorldSize = gridSize * cellSize
        canvas.drawRect(boardOffsetX - 8f, boardOffsetY - 8f, boardOffsetX + gridWorldSize + 8f, boardOffsetY + gridWorldSize + 8f, framePaint)

        // Every cell first gets an empty bevelled socket. An occupied cell, grid[x][y] indexed by
        // column then row, then has its block drawn on top.
        for (x in 0 until gridSize) {
            for (y in 0 until gridSize) {
                val drawX = boardOffsetX + (x * cellSize)
                val drawY = boardOffsetY + (y * cellSize)
                val cornerRadius = cellSize * 0.2f
                val shadowOffset = cellSize * 0.12f

                gridPaint.color = darkenColor(colorBg, 0.6f)
                canvas.drawRoundRect(
                    drawX + gap,
                    drawY + gap,
                    drawX + cellSize - gap,
                    drawY + cellSize - gap,
                    cornerRadius, cornerRadius, gridPaint
                )

                gridPaint.color = lightenColor(colorGridEmpty, 0.05f)
                canvas.drawRoundRect(
                    drawX + gap,
                    drawY + gap,
                    drawX + cellSize - gap - shadowOffset,
                    drawY + cellSize - gap - shadowOffset,
                    cornerRadius, cornerRadius, gridPaint
                )

                gridPaint.color = colorGridEmpty
                canvas.drawRoundRect(
                    drawX + gap + shadowOffset,
                    drawY + gap + shadowOffset,
                    drawX + cellSize - gap - shadowOffset,
                    drawY + cellSize - gap - shadowOffset,
                    cornerRadius, cornerRadius, gridPaint
                )

                if (grid[x][y] != null) {
                    draw3DBlock(canvas, drawX, drawY, cellSize, grid[x][y]!!)
                }
            }
        }

        // Particle motion is advanced here once per drawn frame, with gravity adding 1.5 px to vy
        // each frame. The invalidate below keeps frames coming until the list is empty.
        if (particles.isNotEmpty()) {
            val iterator = particles.iterator()
            while (iterator.hasNext()) {
                val p = iterator.next()
                p.x += p.vx
                p.y += p.vy
                p.vy += 1.5f
                p.angle += p.vAngle
                p.life -= 0.035f
                // Removing through the iterator drops expired particles during the loop without a
                // ConcurrentModificationException.
                if (p.life <= 0) { iterator.remove() } else {
                    canvas.save()
                    // Translating to the particle's centre makes canvas.rotate spin it about its
                    // middle; save and restore keep the transform from leaking into later drawing.
                    canvas.translate(p.x + p.size/2, p.y + p.size/2)
                    canvas.rotate(p.angle)

                    val r = p.size / 2f
                    val cornerRadius = p.size * 0.25f
                    val shadowOffset = p.size * 0.15f

                    particlePaint.color = darkenColor(p.color, 0.4f)
                    // Setting a colour replaces the paint's alpha, so the fade is applied after
                    // each colour is set.
                    particlePaint.alpha = (p.life * 255).toInt()
                    canvas.drawRoundRect(-r, -r, r, r, cornerRadius, cornerRadius, particlePaint)

                    particlePaint.color = lightenColor(p.color, 0.3f)
                    particlePaint.alpha = (p.life * 255).toInt()
                    canvas.drawRoundRect(-r, -r, r - shadowOffset, r - shadowOffset, cornerRadius, cornerRadius, particlePaint)

                    particlePaint.color = p.color
                    particlePaint.alpha = (p.life * 255).toInt()
                    canvas.drawRoundRect(-r + shadowOffset, -r + shadowOffset, r - shadowOffset, r - shadowOffset, cornerRadius, cornerRadius, particlePaint)

                    canvas.restore()
                }
            }
            invalidate()
        }

        // Tray pieces are drawn at their small scale. The dragged piece is drawn last and at full
        // size, so it appears above everything else.
        for ((i, p) in hand.withIndex()) {
            if (p != null && i != draggingPieceIndex) { drawPiece(canvas, p, p.scale) }
        }
        if (draggingPieceIndex != -1) { drawPiece(canvas, hand[draggingPieceIndex]!!, 1.0f) }

        if (gameOver) {
            canvas.drawColor(colorOverlay)
            canvas.drawText("GAME OVER", width / 2f, height / 2f - 150f, gameOverTitlePaint)
            scoreLabelPaint.textSize = 50f
            canvas.drawText("Final Score: $score", width / 2f, height / 2f - 20f, scoreLabelPaint)
            scoreLabelPaint.textSize = 40f

            // 1. Draw RESTART Button
            draw3DButton(canvas, restartButtonRect, Color.parseColor("#00C853"), "TRY AGAIN")

            // 2. Draw BACK Button
            draw3DButton(canvas, backButtonRect, Color.parseColor("#00C853"), "BACK")
        }
    }

    /**
     * Lays out the blocks from the piece's top-left, with each offset multiplied by the scaled
     * cell size.
     */
    private fun drawPiece(canvas: Canvas, p: Piece, scale: Float) {
        val effectiveCellSize = cellSize * scale
        for (b in p.blocks) {
            val dx = p.currentX + (b.x * effectiveCellSize)
            val dy = p.currentY + (b.y * effectiveCellSize)
            draw3DBlock(canvas, dx, dy, effectiveCellSize, p.color)
        }
    }

    // =======================================================
    // LOGIC
    // =======================================================

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y

        // While the game is over, only a press on one of the two buttons does anything, and every
        // other event is consumed. The back action assumes the view's context is an Activity.
        if (gameOver) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (restartButtonRect.contains(x, y)) {
                    resetGame()
                } else if (backButtonRect.contains(x, y)) {
                    // ACTION DE RETOUR
                    (context as Activity).finish()
                }
            }
            return true
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Slots are searched from last to first, matching the draw order, so where hit
                // areas overlap the piece drawn on top wins. Each hit box is the piece's bounding
                // box at tray scale plus a 20 px margin.
                for (i in hand.indices.reversed()) {
                    val p = hand[i] ?: continue
                    val pw = (p.blocks.maxOf { it.x } + 1) * cellSize * p.scale
                    val ph = (p.blocks.maxOf { it.y } + 1) * cellSize * p.scale
                    if (x >= p.currentX - 20 && x <= p.currentX + pw + 20 &&
                        y >= p.currentY - 20 && y <= p.currentY + ph + 20) {
                        draggingPieceIndex = i
                        dragOffsetX = x - p.currentX
                        dragOffsetY = y - p.currentY
                        return true
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (draggingPieceIndex != -1) {
                    hand[draggingPieceIndex]!!.currentX = x - dragOffsetX
                    // The piece is held 150 px above the touch point. The offset was measured at
                    // tray scale, while the piece is now drawn at scale 1.0.
                    hand[draggingPieceIndex]!!.currentY = (y - dragOffsetY) - 150f
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP -> {
                if (draggingPieceIndex != -1) {
                    val p = hand[draggingPieceIndex]!!
                    val effectiveWorldLeft = p.currentX
                    val effectiveWorldTop = p.currentY
                    // Adding half a cell before flooring snaps to the nearest cell. A left edge
                    // 1.4 cells into the board gives floor(1.9) = 1, and 1.6 cells gives 2. floor
                    // maps slightly-left positions to -1, where toInt would truncate to 0.
                    val gridX = floor((effectiveWorldLeft - boardOffsetX + (cellSize / 2)) / cellSize).toInt()
                    val gridY = floor((effectiveWorldTop - boardOffsetY + (cellSize / 2)) / cellSize).toInt()

                    // The anchor cell and every block of the piece must land on free board cells
                    val fits = gridX >= 0 && gridX < gridSize && gridY >= 0 && gridY < gridSize &&
                        p.blocks.all { b ->
                            val nx = gridX + b.x; val ny = gridY + b.y
                            nx >= 0 && nx < gridSize && ny >= 0 && ny < gridSize && grid[nx][ny] == null
                        }

                    // Order matters. Cells are filled and scored at 10 per block before checkLines
                    // clears lines, and the slot is emptied and the tray refilled before the
                    // game-over scan, so that scan sees the cleared board and any new hand.
                    if (fits) {
                        for (b in p.blocks) { grid[gridX + b.x][gridY + b.y] = p.color }
                        score += p.blocks.size * 10
                        checkLines()
                        hand[draggingPieceIndex] = null
                        if (hand.all { it == null }) { spawnHand() }
                        // Game over when no remaining piece fits anywhere on the board
                        if (hand.filterNotNull().none { piece ->
                                (0 until gridSize).any { gx ->
                                    (0 until gridSize).any { gy ->
                                        piece.blocks.all { b ->
                                            val nx = gx + b.x; val ny = gy + b.y
                                            nx >= 0 && nx < gridSize && ny >= 0 && ny < gridSize && grid[nx][ny] == null
                                        }
                                    }
                                }
                            }) { gameOver = true }
                    } else {
                        // A drop off the board or onto an occupied cell sends the piece back to
                        // its tray slot unchanged.
                        p.currentX = p.originX
                        p.currentY = p.originY
                    }
                    draggingPieceIndex = -1
                    invalidate()
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture returns the piece to its tray slot, as a failed drop does.
                if (draggingPieceIndex != -1) {
                    hand[draggingPieceIndex]!!.apply { currentX = originX; currentY = originY }
                    draggingPieceIndex = -1
                    invalidate()
                }
            }
        }
        return true
    }

    /**
     * Full rows and columns are both found before anything is cleared. A cell where a full row
     * meets a full column is therefore counted in both lists, cleared once, and explodes once,
     * because the second loop then finds null. For example, one row plus one column scores 200.
     * The sound plays once per clearing drop.
     */
    private fun checkLines() {
        var blast = false
        val rows = (0 until gridSize).filter { y -> (0 until gridSize).all { x -> grid[x][y] != null } }
        val cols = (0 until gridSize).filter { x -> (0 until gridSize).all { y -> grid[x][y] != null } }
        if (rows.isNotEmpty() || cols.isNotEmpty()) blast = true
        if (blast) playBlastSound()

        for (y in rows) { for (x in 0 until gridSize) { grid[x][y]?.let { spawnExplosion(x, y, it) }; grid[x][y] = null } }
        for (x in cols) { for (y in 0 until gridSize) { grid[x][y]?.let { spawnExplosion(x, y, it) }; grid[x][y] = null } }
        score += (rows.size + cols.size) * 100
    }

    /**
     * Throws five particles from the cell's centre in random directions (0 to 6.28 rad) at 5–15 px
     * per frame. Each is 25–40% of a cell in size and spins up to ±15 degrees per frame.
     */
    private fun spawnExplosion(gx: Int, gy: Int, color: Int) {
        val startX = boardOffsetX + (gx * cellSize) + (cellSize / 2)
        val startY = boardOffsetY + (gy * cellSize) + (cellSize / 2)
        for (i in 0 until 5) {
            val angle = Random.nextDouble(0.0, 6.28)
            val speed = Random.nextDouble(5.0, 15.0).toFloat()
            val partSize = Random.nextDouble(cellSize * 0.25, cellSize * 0.4).toFloat()
            particles.add(Particle(startX - partSize/2, startY - partSize/2, (cos(angle) * speed).toFloat(), (sin(angle) * speed).toFloat(), 1.0f, color, partSize, 0f, Random.nextDouble(-15.0,15.0).toFloat()))
        }
    }

    /**
     * Splits the width into three equal slots and places each piece 100 px left of its slot
     * centre. On a 1080-wide view the pieces start at x = 80, 440 and 800. Shape and colour are
     * chosen independently.
     */
    private fun spawnHand() {
        hand.clear()
        val space = width / 3f
        for (i in 0 until 3) {
            val shape = shapes.random()
            val clr = blockColors.random()
            val startX = (space * i) + (space / 2) - 100f
            hand.add(Piece(shape, clr, startX, trayY, startX, trayY, scale = 0.65f))
        }
    }

    /**
     * The timer colour is not reset here, but the next tick sets it back to yellow because 119000
     * ms is above the warning threshold.
     */
    private fun resetGame() {
        grid = Array(gridSize) { arrayOfNulls(gridSize) }
        score = 0; gameOver = false; timeLeftMillis = 120000L; draggingPieceIndex = -1; spawnHand(); invalidate()
        // The countdown stops once the game is over, so start it again
        timerHandler.removeCallbacks(timerRunnable)
        timerHandler.post(timerRunnable)
    }
}
