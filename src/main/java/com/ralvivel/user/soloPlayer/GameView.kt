/*
 * A timed 8x8 block-placing puzzle drawn entirely on a Canvas. Three random pieces wait in a tray,
 * the player drags one onto the board, and full rows and columns clear for points with particles
 * and a synthesized sound. A main-looper Handler counts down two minutes. The round ends through
 * submitScoreAndFinish when the clock reaches zero, when no held piece fits anywhere, or when the
 * view is detached without the quit dialog. Sounds are built as static 16-bit PCM AudioTracks on a
 * background thread, with audioLock coordinating them against releaseResources. Layout fields set
 * in onSizeChanged must exist before pieces are spawned, drawn or hit-tested.
 */
package com.ralvivel.user.soloPlayer

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.core.graphics.ColorUtils

import com.ralvivel.user.auth.FirebaseFunctionsHelper

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.sin
import kotlin.random.Random

/**
 * The Context it is built with is cast to Activity in goToResult and in the quit dialog, so the
 * view must be hosted directly by an Activity.
 */
class GameView(context: Context) : View(context) {

    /**
     * Turns on the dimmed "Submitting Score" overlay in onDraw; it is set once in
     * submitScoreAndFinish and not cleared.
     */
    private var isSubmitting = false
    /**
     * Start angle of the spinner arc, advanced 6 degrees per frame while submitting.
     */
    private var loaderAngle = 0f
    private val loaderPaint = Paint().apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 10f; isAntiAlias = true
    }

    /**
     * Both tracks are assigned on the builder thread and played on the main thread; they stay null
     * until building finishes or if it fails, so every use goes through ?.
     */
    private var audioTrackBlast: AudioTrack? = null
    private var audioTrackWarning: AudioTrack? = null
    private val audioLock = Any()
    /**
     * Set under audioLock by releaseResources, so the builder thread knows to release tracks it
     * finishes after the view was torn down.
     */
    private var audioReleased = false

    /**
     * The timer, a failed placement check and detaching can each call submitScoreAndFinish; this
     * flag lets only the first call submit.
     */
    private var scoreSubmitted = false
    /**
     * Set only by the quit dialog's Yes button, and read in onDetachedFromWindow.
     */
    private var isQuitting = false

    /**
     * Two minutes in milliseconds, lowered by 1000 on each timer tick.
     */
    private var timeLeftMillis: Long = 2 * 60 * 1000L
    private val timerHandler = Handler(Looper.getMainLooper())
    private val timerRunnable = object : Runnable {
        override fun run() {
            // Once gameOver is set or the time is used up, the runnable does not repost itself, so
            // the countdown stops.
            if (!gameOver && timeLeftMillis > 0) {
                timeLeftMillis -= 1000
                // The last ten ticks, from 10000 down to 1000 ms left, turn the clock red and
                // beep. When the time reaches 0, the else branch runs just before the round ends.
                if (timeLeftMillis <= 10000 && timeLeftMillis > 0) {
                    timerPaint.color = Color.RED
                    playWarningSound()
                } else {
                    timerPaint.color = Color.YELLOW
                }
                // Returns without reposting; submitScoreAndFinish also sets gameOver, so no later
                // tick runs.
                if (timeLeftMillis <= 0) {
                    timeLeftMillis = 0
                    submitScoreAndFinish()
                    return
                }
                invalidate()
                timerHandler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * gap is the pixel inset on every side of a block inside its cell.
     */
    private val gridSize = 8
    private val gap = 4f

    /**
     * Cell size and board origin in pixels, computed in onSizeChanged and zero until the first
     * layout.
     */
    private var cellSize = 0f
    private var boardOffsetX = 0f
    private var boardOffsetY = 0f
    private var score = 0
    private var gameOver = false


    /**
     * Vertical text baselines and tray row, plus the view centre used by the submit overlay.
     */
    private var timerY = 0f
    private var scoreY = 0f
    private var trayY = 0f
    private var centerX = 0f
    private var centerY = 0f

    private val colorBg = Color.parseColor("#101018")
    private val colorGridEmpty = Color.parseColor("#20202A")
    /**
     * Each new piece takes one of these at random.
     */
    private val blockColors = listOf(
        Color.parseColor("#FFD700"), Color.parseColor("#FF4444"), Color.parseColor("#33B5E5"),
        Color.parseColor("#77DD77"), Color.parseColor("#AA66CC"), Color.parseColor("#FFB347"),
        Color.parseColor("#0099CC"), Color.parseColor("#FF6961")
    )

    private val blockPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
    private val gridPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
    private val framePaint = Paint().apply { color = Color.parseColor("#444455"); style = Paint.Style.STROKE; strokeWidth = 6f; isAntiAlias = true }

    private val timerPaint = Paint().apply {
        color = Color.YELLOW; textSize = 85f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); setShadowLayer(10f, 0f, 0f, Color.BLACK)
    }
    private val scoreLabelPaint = Paint().apply { color = Color.LTGRAY; textSize = 40f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD }
    private val scoreTextPaint = Paint().apply { color = Color.WHITE; textSize = 100f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); setShadowLayer(10f, 0f, 0f, Color.DKGRAY) }

    private val particlePaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }

    /**
     * Position and velocity are in pixels per frame, angle and vAngle in degrees, and life runs
     * from 1 down to 0.
     */
    data class Particle(var x: Float, var y: Float, var vx: Float, var vy: Float, var life: Float, val color: Int, val size: Float, var angle: Float, var vAngle: Float)

    /**
     * Indexed grid[x][y], column first. null is an empty cell; otherwise it holds the colour of
     * the block there.
     */
    private var grid = Array(gridSize) { arrayOfNulls<Int>(gridSize) }

    /**
     * A block's cell offset inside a piece, x to the right and y downward from the piece's
     * top-left.
     */
    data class Point(val x: Int, val y: Int)
    /**
     * currentX/currentY is the top-left pixel where the piece is drawn, and originX/originY is its
     * tray slot to return to. scale is its size relative to cellSize while it sits in the tray.
     */
    data class Piece(val blocks: List<Point>, val color: Int, var currentX: Float, var currentY: Float, var originX: Float, var originY: Float, val scale: Float = 0.65f)

    /**
     * Each of the 23 shapes has offsets from 0 to at most 2 on both axes, so max x + 1 and max y +
     * 1 give its size in cells.
     */
    private val shapes = listOf(
        listOf(Point(0,0)), listOf(Point(0,0),Point(1,0)), listOf(Point(0,0),Point(0,1)), listOf(Point(0,0),Point(1,0),Point(2,0)), listOf(Point(0,0),Point(0,1),Point(0,2)),
        listOf(Point(0,0),Point(1,0),Point(0,1),Point(1,1)), listOf(Point(0,0),Point(1,0),Point(2,0),Point(1,1)), listOf(Point(1,0),Point(0,1),Point(1,1),Point(2,1)),
        listOf(Point(0,0),Point(0,1),Point(0,2),Point(1,1)), listOf(Point(1,0),Point(1,1),Point(1,2),Point(0,1)), listOf(Point(0,0),Point(0,1),Point(0,2),Point(1,2)),
        listOf(Point(0,0),Point(1,0),Point(2,0),Point(0,1)), listOf(Point(0,0),Point(1,0),Point(1,1),Point(1,2)), listOf(Point(2,0),Point(0,1),Point(1,1),Point(2,1)),
        listOf(Point(1,0),Point(1,1),Point(1,2),Point(0,2)), listOf(Point(0,0),Point(0,1),Point(1,1),Point(2,1)), listOf(Point(0,0),Point(1,0),Point(0,1),Point(0,2)),
        listOf(Point(0,0),Point(1,0),Point(2,0),Point(2,1)), listOf(Point(1,0),Point(2,0),Point(0,1),Point(1,1)), listOf(Point(0,0),Point(0,1),Point(1,1),Point(1,2)),
        listOf(Point(0,0),Point(1,0),Point(1,1),Point(2,1)), listOf(Point(1,0),Point(1,1),Point(0,1),Point(0,2)), listOf(Point(0,0),Point(1,0),Point(0,1))
    )

    /**
     * Three slots. A placed piece becomes null so the others keep their index and tray position;
     * the hand is refilled only when all three are null.
     */
    private val hand = mutableListOf<Piece?>()
    /**
     * -1 means no drag; any other value is an index whose hand entry is non-null, which the !! in
     * onDraw and onTouchEvent rely on.
     */
    private var draggingPieceIndex = -1
    /**
     * Finger position relative to the piece's top-left at touch-down, kept so the piece does not
     * jump under the finger.
     */
    private var dragOffsetX = 0f
    private var dragOffsetY = 0f
    /**
     * Moved, aged and culled inside onDraw on every frame.
     */
    private val particles = mutableListOf<Particle>()

    init {
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        // Tracks are built asynchronously, so a sound requested before they exist is skipped. The
        // countdown starts as soon as the view is constructed.
        initAudioSystem()
        timerHandler.post(timerRunnable)
    }

    /**
     * Guarded by scoreSubmitted so the three ending paths submit and navigate only once.
     */
    private fun submitScoreAndFinish() {
        if (scoreSubmitted) return
        scoreSubmitted = true
        // Setting gameOver makes onTouchEvent ignore input and stops the timer's next tick.
        isSubmitting = true
        // The round is over: the board takes no more drags while the score is submitted.
        gameOver = true; draggingPieceIndex = -1
        invalidate()

        // Both callbacks open the result screen, so the player leaves whether or not the submit
        // works.
        FirebaseFunctionsHelper.submitSoloScore(
            "block",
            score,
            {
                goToResult()
            },
            { _ ->
                goToResult()
            }
        )
    }

    /**
     * Sends the game key, the final score and a fixed target of 2500 to SoloResult, then closes
     * the hosting Activity.
     */
    private fun goToResult() {
        val intent = Intent(context, SoloResult::class.java).apply {
            putExtra("GAME", "block")
            putExtra("SCORE", score)
            putExtra("TARGET_SCORE", 2500)
        }
        context.startActivity(intent)
        (context as Activity).finish()
    }

    /**
     * Synthesizes both sounds into byte arrays on a new thread, then wraps each one in a static
     * AudioTrack.
     */
    private fun initAudioSystem() {
        Thread {
            val sampleRate = 44100

            val blastDuration = 0.6
            // At 44100 Hz, 0.6 s gives 26460 samples, and two bytes each give a 52920-byte buffer.
            val blastSamples = (sampleRate * blastDuration).toInt()
            // Any failure is swallowed and leaves the tracks null, so the game runs silently.
            try {
                val rawBlast = ByteArray(blastSamples * 2)

                val blastFreqs = doubleArrayOf(523.25, 659.25, 784.0, 1046.5)
                // Four tones begin 50 ms apart; for example, sample 2205 is t = 0.05 s, the first
                // sample where the second tone is heard.
                val blastTimes = doubleArrayOf(0.0, 0.05, 0.10, 0.15)

                for (i in 0 until blastSamples) {
                    val t = i.toDouble() / sampleRate
                    var signal = 0.0

                    for (f in blastFreqs.indices) {
                        val start = blastTimes[f]
                        if (t >= start) {
                            // Each tone's phase and decay count from its own start time, not from
                            // the start of the buffer.
                            val localT = t - start
                            val sine = sin(2.0 * PI * blastFreqs[f] * localT)
                            // Triangle wave derived from the sine
                            val triangle = asin(sine) * (2.0 / PI)

                            // Mixes 70% sine with 30% triangle of the same phase.
                            val harmonicSine = (sine * 0.7) + (triangle * 0.3)

                            // exp(-8 t) drops each tone to about 8% of its level after 0.3 s.
                            val decay = exp(-8.0 * localT)

                            // The 0.25 weight keeps four overlapping tones within ±1; the clamp
                            // below bounds anything left.
                            signal += harmonicSine * decay * 0.25
                        }
                    }

                    signal = signal.coerceIn(-1.0, 1.0)

                    // Scales to signed 16-bit and stores it low byte first, the little-endian
                    // order that ENCODING_PCM_16BIT reads from a byte array; for example, 32767
                    // becomes 0xFF then 0x7F.
                    val valS = (signal * 32767).toInt().toShort()
                    rawBlast[i * 2] = (valS.toInt() and 0xFF).toByte()
                    rawBlast[i * 2 + 1] = (valS.toInt() shr 8 and 0xFF).toByte()
                }

                val builderBlast = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
                    .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                // In MODE_STATIC the buffer is sized to exactly the data and written once; later
                // plays reuse it through reloadStaticData.
                audioTrackBlast = builderBlast.setBufferSizeInBytes(rawBlast.size).build()
                audioTrackBlast?.write(rawBlast, 0, rawBlast.size)

                val warningDuration = 0.15
                // 0.15 s gives 6615 samples of an 880 Hz sine at half amplitude.
                val warningSamples = (sampleRate * warningDuration).toInt()
                val rawWarning = ByteArray(warningSamples * 2)

                for (i in 0 until warningSamples) {
                    val t = i.toDouble() / sampleRate
                    val sample = sin(2.0 * PI * 880.0 * t)
                    val valW = (sample * 0.5 * 32767).toInt().toShort()
                    rawWarning[i * 2] = (valW.toInt() and 0xFF).toByte()
                    rawWarning[i * 2 + 1] = (valW.toInt() shr 8 and 0xFF).toByte()
                }

                val builderWarn = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
                    .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                audioTrackWarning = builderWarn.setBufferSizeInBytes(rawWarning.size).build()
                audioTrackWarning?.write(rawWarning, 0, rawWarning.size)
                // Destroyed while these were built: releaseResources found them null, so they go now.
                synchronized(audioLock) { if (audioReleased) { releaseResources(); audioTrackBlast = null; audioTrackWarning = null } }
            } catch (e: Exception) {}
        }.start()
    }

    /**
     * stop, reloadStaticData and play restart the clip from its first sample even if it is still
     * sounding; errors are ignored.
     */
    private fun playBlastSound() {
        try {
            audioTrackBlast?.stop()
            audioTrackBlast?.reloadStaticData()
            audioTrackBlast?.play()
        } catch (e: Exception) {}
    }

    private fun playWarningSound() {
        try {
            audioTrackWarning?.stop()
            audioTrackWarning?.reloadStaticData()
            audioTrackWarning?.play()
        } catch (e: Exception) {}
    }

    /**
     * For the host to call when the game goes away: stops the countdown and releases any tracks
     * already built. audioReleased makes the builder thread release tracks it finishes later.
     */
    fun releaseResources() {
        timerHandler.removeCallbacks(timerRunnable)
        synchronized(audioLock) {
            audioReleased = true
            audioTrackBlast?.release()
            audioTrackWarning?.release()
        }
    }

    /**
     * blendARGB with factor 0 keeps the colour and with 1 gives pure white; darkenColor works the
     * same way toward black.
     */
    private fun lightenColor(color: Int, factor: Float = 0.3f): Int {
        return ColorUtils.blendARGB(color, Color.WHITE, factor)
    }

    private fun darkenColor(color: Int, factor: Float = 0.2f): Int {
        return ColorUtils.blendARGB(color, Color.BLACK, factor)
    }

    /**
     * Draws a block in four layers on the shared blockPaint: a dark full rect, a light rect pulled
     * in from the bottom-right, the base colour inset on all sides, and a translucent white gloss
     * at the top-left. For a 100 px cell that is a 4 px gap, 12 px bevel and 20 px corner radius.
     */
    private fun draw3DBlock(canvas: Canvas, x: Float, y: Float, size: Float, color: Int) {
        val borderRadius = size * 0.2f
        val shadowOffset = size * 0.12f
        val dx = x + gap; val dy = y + gap; val dxEnd = x + size - gap; val dyEnd = y + size - gap

        blockPaint.color = darkenColor(color, 0.4f)
        canvas.drawRoundRect(dx, dy, dxEnd, dyEnd, borderRadius, borderRadius, blockPaint)
        blockPaint.color = lightenColor(color, 0.3f)
        canvas.drawRoundRect(dx, dy, dxEnd - shadowOffset, dyEnd - shadowOffset, borderRadius, borderRadius, blockPaint)
        blockPaint.color = color
        canvas.drawRoundRect(dx + shadowOffset, dy + shadowOffset, dxEnd - shadowOffset, dyEnd - shadowOffset, borderRadius, borderRadius, blockPaint)
        blockPaint.color = Color.argb(80, 255, 255, 255)
        canvas.drawRoundRect(dx + shadowOffset, dy + shadowOffset, dx + size * 0.6f, dy + size * 0.4f, borderRadius, borderRadius, blockPaint)
    }

    /**
     * Example at 1080x2000 px with density 3: timerY 175, board min(993.6, 1300) = 993.6, cellSize
     * 124.2, boardOffsetX 43.2, boardOffsetY 595, scoreY 445, trayY about 1774.9.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val density = this.resources.displayMetrics.density

        centerX = w / 2f
        centerY = h / 2f

        timerY = timerPaint.textSize + (30f * density)

        val maxGridWidth = w * 0.92f
        val maxGridHeight = h * 0.65f
        val boardSize = Math.min(maxGridWidth, maxGridHeight)

        cellSize = boardSize / gridSize
        boardOffsetX = (w - boardSize) / 2f
        boardOffsetY = timerY + (140f * density)

        scoreY = timerY + (90f * density)
        trayY = boardOffsetY + boardSize + (cellSize * 1.5f)

        // Tray slots depend on width, so every size change replaces the hand with three new
        // pieces.
        spawnHand()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(colorBg)

        // For example, 119000 ms gives 1 minute and 59 seconds, shown as "01:59".
        val minutes = (timeLeftMillis / 1000) / 60
        val seconds = (timeLeftMillis / 1000) % 60
        val timeString = String.format("%02d:%02d", minutes, seconds)
        canvas.drawText(timeString, width / 2f, timerY, timerPaint)

        // The label sits above the score number by 0.85 of the number's text size.
        canvas.drawText("SCORE", width / 2f, scoreY - scoreTextPaint.textSize * 0.85f, scoreLabelPaint)
        canvas.drawText(score.toString(), width / 2f, scoreY, scoreTextPaint)

        // The frame is drawn 8 px outside the board on every side.
        val boardWidth = cellSize * gridSize
        canvas.drawRect(
            boardOffsetX - 8f,
            boardOffsetY - 8f,
            boardOffsetX + boardWidth + 8f,
            boardOffsetY + boardWidth + 8f,
            framePaint
        )

        // Each cell first gets the same three-layer sunken look, and occupied cells then get their
        // block on top.
        for (x in 0 until gridSize) {
            for (y in 0 until gridSize) {
                val px = boardOffsetX + x * cellSize
                val py = boardOffsetY + y * cellSize
                val radius = cellSize * 0.2f
                val sOffset = cellSize * 0.12f

                gridPaint.color = darkenColor(colorBg, 0.6f)
                canvas.drawRoundRect(px + gap, py + gap, px + cellSize - gap, py + cellSize - gap, radius, radius, gridPaint)

                gridPaint.color = lightenColor(colorGridEmpty, 0.05f)
                canvas.drawRoundRect(px + gap, py + gap, px + cellSize - gap - sOffset, py + cellSize - gap - sOffset, radius, radius, gridPaint)

                gridPaint.color = colorGridEmpty
                canvas.drawRoundRect(px + gap + sOffset, py + gap + sOffset, px + cellSize - gap - sOffset, py + cellSize - gap - sOffset, radius, radius, gridPaint)

                grid[x][y]?.let { colorVal ->
                    draw3DBlock(canvas, px, py, cellSize, colorVal)
                }
            }
        }

        if (particles.isNotEmpty()) {
            val iterator = particles.iterator()
            while (iterator.hasNext()) {
                val p = iterator.next()

                p.x += p.vx
                p.y += p.vy

                // Gravity adds 1.5 px per frame to the downward speed.
                p.vy += 1.5f

                p.angle += p.vAngle
                // life drops 0.035 per frame, so a particle is drawn for 28 frames and removed on
                // the 29th.
                p.life -= 0.035f

                if (p.life <= 0f) {
                    iterator.remove()
                } else {
                    canvas.save()

                    canvas.translate(p.x + p.size / 2, p.y + p.size / 2)
                    canvas.rotate(p.angle)

                    val halfS = p.size / 2f

                    val r = p.size * 0.25f
                    val shadowOffset = p.size * 0.15f

                    particlePaint.color = darkenColor(p.color, 0.4f)
                    particlePaint.alpha = (p.life * 255).toInt()
                    canvas.drawRoundRect(-halfS, -halfS, halfS, halfS, r, r, particlePaint)

                    particlePaint.color = lightenColor(p.color, 0.3f)
                    canvas.drawRoundRect(-halfS, -halfS, halfS - shadowOffset, halfS - shadowOffset, r, r, particlePaint)

                    particlePaint.color = p.color
                    canvas.drawRoundRect(-halfS + shadowOffset, -halfS + shadowOffset, halfS - shadowOffset, halfS - shadowOffset, r, r, particlePaint)

                    canvas.restore()
                }
            }
            // Requests another frame while any particle is left; particle motion is counted in
            // frames, not time.
            invalidate()
        }

        // Tray pieces are drawn at their own scale; the dragged piece is drawn last at full size
        // so it stays on top.
        hand.forEachIndexed { index, piece ->
            if (piece != null && index != draggingPieceIndex) drawPiece(canvas, piece, piece.scale)
        }
        if (draggingPieceIndex != -1) drawPiece(canvas, hand[draggingPieceIndex]!!, 1.0f)
        // Dims everything under a spinner and message. The spinner turns by redrawing every
        // animation frame through postInvalidateOnAnimation.
        if (isSubmitting) {
            canvas.drawColor(Color.argb(210, 0, 0, 0))
            loaderAngle += 6f

            loaderPaint.style = Paint.Style.STROKE
            loaderPaint.strokeWidth = 14f
            loaderPaint.color = Color.argb(60, 255, 255, 255)
            canvas.drawCircle(centerX, centerY, 70f, loaderPaint)

            loaderPaint.color = Color.WHITE
            loaderPaint.strokeCap = Paint.Cap.ROUND
            canvas.drawArc(centerX - 70f, centerY - 70f, centerX + 70f, centerY + 70f, loaderAngle, 110f, false, loaderPaint)

            scoreTextPaint.textSize = 54f
            canvas.drawText("Submitting Score", centerX, centerY + 170f, scoreTextPaint)

            scoreLabelPaint.textSize = 34f
            scoreLabelPaint.color = Color.LTGRAY
            canvas.drawText("Please wait...", centerX, centerY + 230f, scoreLabelPaint)

            postInvalidateOnAnimation()
        }
    }

    /**
     * The scale argument lets one piece draw small in the tray and full size while dragged; each
     * block sits at current position plus offset times cellSize times scale.
     */
    private fun drawPiece(canvas: Canvas, piece: Piece, scale: Float) {
        val scaledSize = cellSize * scale
        piece.blocks.forEach { block ->
            draw3DBlock(
                canvas,
                piece.currentX + block.x * scaledSize,
                piece.currentY + block.y * scaledSize,
                scaledSize,
                piece.color
            )
        }
    }

    /**
     * Returns true for every event so the view receives the whole gesture; after gameOver, events
     * are ignored.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (gameOver) return true
        val tx = event.x
        val ty = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Hit-tests the tray pieces from last to first with a 20 px margin. For example, a
                // 2x3 piece with cellSize 124.2 at scale 0.65 covers about 161.5 x 242.2 px.
                for (i in hand.indices.reversed()) {
                    val p = hand[i] ?: continue
                    val width = p.blocks.maxOf { it.x } + 1
                    val height = p.blocks.maxOf { it.y } + 1
                    val currentW = width * cellSize * p.scale
                    val currentH = height * cellSize * p.scale

                    if (tx >= p.currentX - 20 && tx <= p.currentX + currentW + 20 && ty >= p.currentY - 20 && ty <= p.currentY + currentH + 20) {
                        draggingPieceIndex = i
                        dragOffsetX = tx - p.currentX; dragOffsetY = ty - p.currentY; return true
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (draggingPieceIndex != -1) {
                    val piece = hand[draggingPieceIndex]!!
                    piece.currentX = tx - dragOffsetX
                    // The piece is lifted 150 px above the grab point so the finger does not cover
                    // it.
                    piece.currentY = ty - dragOffsetY - 150f
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP -> {
                if (draggingPieceIndex != -1) {
                    val piece = hand[draggingPieceIndex]!!
                    // Adding half a cell before floor rounds to the nearest cell. For example,
                    // currentX 200 with offset 43.2 gives (156.8 + 62.1) / 124.2 ≈ 1.76, so column
                    // 1.
                    val gridX = floor(((piece.currentX - boardOffsetX) + (cellSize / 2)) / cellSize).toInt()
                    val gridY = floor(((piece.currentY - boardOffsetY) + (cellSize / 2)) / cellSize).toInt()

                    // The range check covers only the anchor cell; fitsAt checks every block.
                    if (gridX in 0 until gridSize && gridY in 0 until gridSize && fitsAt(piece, gridX, gridY)) {
                        piece.blocks.forEach { grid[gridX + it.x][gridY + it.y] = piece.color }
                        // 10 points per block, plus 100 per cleared line from checkLines. For
                        // example, a four-block piece that completes one row and one column scores
                        // 40 + 200 = 240.
                        score += piece.blocks.size * 10
                        // Lines are cleared before the next fit test, and a fresh hand is dealt
                        // before it, so the round ends only if none of the pieces now held fits.
                        checkLines(); hand[draggingPieceIndex] = null
                        if (hand.all { it == null }) spawnHand()
                        if (!canPlaceAnyPiece()) {
                            submitScoreAndFinish()
                        }
                    } else {
                        // A drop off the board or onto taken cells sends the piece back to its
                        // tray slot.
                        piece.currentX = piece.originX; piece.currentY = piece.originY
                    }
                    draggingPieceIndex = -1; invalidate()
                }
            }
            // A cancelled gesture ends the drag as a failed drop does: the piece goes back.
            MotionEvent.ACTION_CANCEL -> {
                if (draggingPieceIndex != -1) {
                    val piece = hand[draggingPieceIndex]!!
                    piece.currentX = piece.originX; piece.currentY = piece.originY
                    draggingPieceIndex = -1; invalidate()
                }
            }
        }
        return true
    }

    /**
     * (gx, gy) is the cell under the piece's top-left offset; every block must land inside the
     * board on an empty cell.
     */
    private fun fitsAt(piece: Piece, gx: Int, gy: Int): Boolean {
        return piece.blocks.all { block ->
            val cx = gx + block.x; val cy = gy + block.y
            cx in 0 until gridSize && cy in 0 until gridSize && grid[cx][cy] == null
        }
    }

    /**
     * Tries every held piece at all 64 anchors, and is false for an all-null hand.
     */
    private fun canPlaceAnyPiece(): Boolean {
        return hand.filterNotNull().any { piece ->
            (0 until gridSize).any { x -> (0 until gridSize).any { y -> fitsAt(piece, x, y) } }
        }
    }

    /**
     * All full rows and columns are found before any cell is cleared, so a cell where a full row
     * and column cross counts for both lines. The second pass finds it already null and spawns no
     * second explosion.
     */
    private fun checkLines() {
        val rowsToClear = (0 until gridSize).filter { y -> (0 until gridSize).all { x -> grid[x][y] != null } }
        val colsToClear = (0 until gridSize).filter { x -> (0 until gridSize).all { y -> grid[x][y] != null } }
        if (rowsToClear.isNotEmpty() || colsToClear.isNotEmpty()) {
            playBlastSound()
            rowsToClear.forEach { y -> (0 until gridSize).forEach { x ->
                grid[x][y]?.let { spawnExplosion(x, y, it) }
                grid[x][y] = null
            } }
            colsToClear.forEach { x -> (0 until gridSize).forEach { y ->
                grid[x][y]?.let { spawnExplosion(x, y, it) }
                grid[x][y] = null
            } }
            // 100 points per cleared line; for example, two rows and one column give 300.
            score += (rowsToClear.size + colsToClear.size) * 100
        }
    }

    /**
     * Five particles burst from the cell centre in random directions (0 to 6.28 rad) at 5–15 px
     * per frame. Each is 25–40% of a cell in size and spins up to 15 degrees per frame either way.
     */
    private fun spawnExplosion(gx: Int, gy: Int, color: Int) {
        val px = boardOffsetX + gx * cellSize + cellSize / 2
        val py = boardOffsetY + gy * cellSize + cellSize / 2
        for (i in 0 until 5) {
            val angle = Random.nextDouble(0.0, 6.28)
            val speed = Random.nextDouble(5.0, 15.0).toFloat()

            val particleSize = Random.nextDouble(cellSize * 0.25, cellSize * 0.4).toFloat()

            particles.add(Particle(
                x = px - particleSize / 2,
                y = py - particleSize / 2,
                vx = (cos(angle) * speed).toFloat(),
                vy = (sin(angle) * speed).toFloat(),
                life = 1.0f,
                color = color,
                size = particleSize,
                angle = 0f,
                vAngle = Random.nextDouble(-15.0, 15.0).toFloat()
            ))
        }
    }

    /**
     * Splits the width into three slots and places each piece's left edge 100 px left of its slot
     * centre; at width 1080 that gives x = 80, 440 and 800. Shapes and colours are random and may
     * repeat, and origin equals current position so failed drops return here.
     */
    private fun spawnHand() {
        hand.clear()
        val sectionWidth = width / 3f
        for (i in 0 until 3) {
            val shape = shapes.random()
            val tx = (i * sectionWidth) + (sectionWidth/2) - 100f
            hand.add(Piece(shape, blockColors.random(), tx, trayY, tx, trayY, 0.65f))
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Leaving the screen any other way submits the current score. The quit dialog sets
        // isQuitting first, so quitting through it submits nothing.
        if (!isQuitting) {
            submitScoreAndFinish()
        }
    }

    /**
     * Styling is applied after show(), once the dialog's window, message view and buttons are set
     * up. Yes sets isQuitting before finish so detaching submits no score.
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

        dialog.show()
        val backgroundDrawable = GradientDrawable()
        backgroundDrawable.setColor(Color.WHITE)

        val density = context.resources.displayMetrics.density
        backgroundDrawable.cornerRadius = 10f * density
        dialog.window?.setBackgroundDrawable(backgroundDrawable)

        dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(Color.GRAY)

        // The title view is found by its resource name in the android package; ?. leaves the title
        // unstyled if it is not found.
        val titleId = context.resources.getIdentifier("alertTitle", "id", "android")
        dialog.findViewById<TextView>(titleId)?.setTextColor(Color.BLACK)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.RED)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(Color.parseColor("#00A651"))
    }
}
