/*
 * A View that runs a timed 8×8 block-placement round. The player drags pieces from a three-slot
 * tray onto the grid, and full rows and columns are cleared for points. The round ends when the
 * clock reaches zero or when no remaining piece fits anywhere. A main-thread Handler ticks the
 * countdown once a second, and a background thread synthesizes two PCM clips into static
 * AudioTracks. onSizeChanged computes the layout and deals the first hand, onTouchEvent places
 * pieces and calls checkLines, and onDraw paints the board, particles and the submitting overlay.
 * submitScoreAndFinish sends the score through FirebaseFunctionsHelper, and either callback leads
 * to goToResult, which opens ResultActivity3 and finishes the host Activity.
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
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View

import androidx.core.graphics.ColorUtils

import com.google.firebase.firestore.FirebaseFirestore
import com.ralvivel.user.auth.FirebaseFunctionsHelper

import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * matchId is sent with the score and forwarded to the result screen; an empty matchId makes
 * submitScoreAndFinish return at once, so the round never leaves this view. isPlayer1 is only
 * forwarded as an intent extra.
 */
class GameView(
    context: Context,
    private val matchId: String,
    private val isPlayer1: Boolean
) : View(context) {

    private val db = FirebaseFirestore.getInstance()
    /**
     * Set once submission starts; onDraw then paints the dimmed overlay with its spinner and keeps
     * requesting frames.
     */
    private var isSubmitting = false
    /**
     * Guards submitScoreAndFinish so the score is sent and the result screen opened at most once,
     * even though the timer, a blocked board and onDetachedFromWindow can each trigger it.
     */
    private var scoreSubmitted = false
    private val loaderPaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 10f
        isAntiAlias = true
    }
    /**
     * Start angle of the spinner arc in degrees; onDraw adds 6 per overlay frame, so the arc turns
     * a full circle every 60 frames.
     */
    private var loaderAngle = 0f

    // --- AUDIO ENGINE ---
    private var audioTrackBlast: AudioTrack? = null
    /**
     * Mono 16-bit samples stored two bytes each, low byte first; filled on the audio thread before
     * the track is built from it.
     */
    private var blastSoundData: ByteArray? = null
    /**
     * Null until the background thread has built it, so the play methods use safe calls and stay
     * silent until then.
     */
    private var audioTrackWarning: AudioTrack? = null
    private var warningSoundData: ByteArray? = null
    /**
     * Serializes releaseResources against the end of the audio thread, so a track that is finished
     * after release is still released.
     */
    private val audioLock = Any()
    /**
     * Set by releaseResources; the audio thread checks it under audioLock after building both
     * tracks.
     */
    private var audioReleased = false

    /**
     * Renders this view through a software layer, then starts sound generation on a separate
     * thread so construction does not wait for it.
     */
    init {
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        initAudioSystem()
    }

    // --- Submit score through Firebase functions, then go to result screen ---
    private fun submitScoreAndFinish() {
        // A repeat call or an empty matchId returns here. The flag is set before the network call,
        // so overlapping triggers cannot submit twice.
        if (scoreSubmitted || matchId.isEmpty()) return
        scoreSubmitted = true
        isSubmitting = true
        // The round is over: the board takes no more drags while the score is submitted.
        gameOver = true; draggingPieceIndex = -1
        // Redraws so the overlay appears right away; onDraw then keeps it animating through
        // postInvalidateOnAnimation.
        invalidate()
        // The success and the failure callback both lead to the result screen, so a failed
        // submission does not keep the player on this view.
        FirebaseFunctionsHelper.submitScore(matchId, score, "BLOCK",
            { goToResult() },
            { goToResult() }
        )
    }

    private fun goToResult() {
        // The score goes out as a Long. The context is cast to Activity in order to finish it, so
        // this view must be created with an Activity context.
        val intent = Intent(context, ResultActivity3::class.java)
        intent.putExtra("MATCH_ID",    matchId)
        intent.putExtra("IS_PLAYER_1", isPlayer1)
        intent.putExtra("SCORE",       score.toLong())
        intent.putExtra("GAME_TYPE",   "BLOCK3")
        context.startActivity(intent)
        (context as Activity).finish()
    }

    /**
     * Both clips are synthesized on a new thread. If any step throws, the affected track stays
     * null or unfilled, and the play methods then stay silent.
     */
    private fun initAudioSystem() {
        Thread {
            try {
                val sampleRate = 44100

                // 1. BLAST SOUND - Complex Harmonics
                val blastDuration = 0.6
                // 0.6 s at 44100 Hz gives 26460 samples, so the buffer is 52920 bytes.
                val blastSamples = (blastDuration * sampleRate).toInt()
                blastSoundData = ByteArray(2 * blastSamples)

                // Harmonic Frequencies (Root, Major 3rd, Perfect 5th, Octave)
                val harmonics = doubleArrayOf(523.25, 659.25, 784.0, 1046.5)
                // Staggered start times
                val startTimes = doubleArrayOf(0.0, 0.05, 0.1, 0.15)

                // Each harmonic starts at its own offset and then decays as exp(-8·t), so the four
                // notes enter one after another as a fading chord.
                for (i in 0 until blastSamples) {
                    val t = i.toDouble() / sampleRate
                    var mixedSignal = 0.0

                    for (h in harmonics.indices) {
                        val localT = t - startTimes[h]
                        if (localT >= 0) {
                            val decay = Math.exp(-8.0 * localT)
                            // Mixes 70% sine with 30% triangle wave; asin(sin(x)) scaled by 2/π is
                            // a triangle wave between -1 and 1.
                            val tone = (Math.sin(2 * Math.PI * harmonics[h] * localT) * 0.7 +
                                    (Math.asin(Math.sin(2 * Math.PI * harmonics[h] * localT)) * (2/Math.PI)) * 0.3)
                            // Each voice peaks at 1 before the 0.25 factor, so the sum of all four
                            // stays within ±1.
                            mixedSignal += tone * decay * 0.25
                        }
                    }

                    // Scales the sample to a signed 16-bit value; for example, 0.5 becomes 16383.
                    val sample = (mixedSignal.coerceIn(-1.0, 1.0) * Short.MAX_VALUE).toInt().toShort()
                    // Low byte first, then high byte: the little-endian order used for 16-bit PCM
                    // in a byte array.
                    blastSoundData!![2 * i] = (sample.toInt() and 0x00FF).toByte()
                    blastSoundData!![2 * i + 1] = (sample.toInt() shr 8).toByte()
                }

                // MODE_STATIC with a buffer exactly the size of the data: the clip is written once
                // and replayed from memory by playBlastSound.
                audioTrackBlast = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(blastSoundData!!.size)
                    .build()

                audioTrackBlast?.write(blastSoundData!!, 0, blastSoundData!!.size)

                // 2. WARNING SOUND (Low Time Alarm) - Digital High-Pitch
                val warnDuration = 0.15
                // 0.15 s at 44100 Hz gives 6615 samples, or 13230 bytes.
                val warnSamples = (warnDuration * sampleRate).toInt()
                warningSoundData = ByteArray(2 * warnSamples)

                for (i in 0 until warnSamples) {
                    val t = i.toDouble() / sampleRate
                    // High-pitch single tone
                    val signal = Math.sin(2 * Math.PI * 880.0 * t) * 0.5
                    val sample = (signal * Short.MAX_VALUE).toInt().toShort()
                    warningSoundData!![2 * i] = (sample.toInt() and 0x00FF).toByte()
                    warningSoundData!![2 * i + 1] = (sample.toInt() shr 8).toByte()
                }

                audioTrackWarning = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(warningSoundData!!.size)
                    .build()

                audioTrackWarning?.write(warningSoundData!!, 0, warningSoundData!!.size)
            } catch (e: Exception) { }
            // Built after the activity was destroyed: released here, as releaseResources ran.
            synchronized(audioLock) { if (audioReleased) { releaseResources(); audioTrackBlast = null; audioTrackWarning = null } }
        }.start()
    }

    /**
     * stop followed by reloadStaticData rewinds the static track to its start, so each blast
     * restarts the clip even if the previous one is still playing. Any exception, for example from
     * a released track, is swallowed.
     */
    private fun playBlastSound() {
        try {
            audioTrackBlast?.let {
                it.stop()
                it.reloadStaticData()
                it.play()
            }
        } catch (e: Exception) { }
    }

    /**
     * Same restart sequence for the beep, which the timer calls once per tick during the last ten
     * seconds.
     */
    private fun playWarningSound() {
        try {
            audioTrackWarning?.let {
                it.stop()
                it.reloadStaticData()
                it.play()
            }
        } catch (e: Exception) { }
    }

    /**
     * Cancels the queued timer tick, then releases both tracks under audioLock. If the audio
     * thread has not finished yet, audioReleased makes it call this again once its tracks exist.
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
     * Lets resumeTimer ignore calls that were not preceded by pauseTimer, so the tick is never
     * queued twice.
     */
    private var timerPaused = false

    /**
     * Drops the queued tick but keeps the remaining time. After a resume the next tick comes a
     * full second later, so a partial second that elapsed before the pause is not counted.
     */
    fun pauseTimer() {
        timerPaused = true
        timerHandler.removeCallbacks(timerRunnable)
    }

    fun resumeTimer() {
        if (!timerPaused) return
        timerPaused = false
        timerHandler.postDelayed(timerRunnable, 1000)
    }

    // --- TIMER STATE ---
    private var timeLeftMillis: Long = 120000 // 120 seconds

    /**
     * Ticks run on the main looper, the same thread as onDraw and onTouchEvent, so the shared game
     * state needs no locking.
     */
    private val timerHandler = Handler(Looper.getMainLooper())
    /**
     * Subtracts 1000 ms per tick and reposts itself until time runs out; once gameOver is set it
     * stops rescheduling.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            if (!gameOver && timeLeftMillis > 0) {
                timeLeftMillis -= 1000

                // Red text and a beep on each tick from 10 s down to 1 s. The tick that reaches
                // zero sets yellow but submits right away.
                if (timeLeftMillis <= 10000 && timeLeftMillis > 0) {
                    timerPaint.color = Color.RED
                    playWarningSound()
                } else {
                    timerPaint.color = Color.YELLOW
                }

                // At zero the round ends through the same path as a blocked board, and no further
                // tick is posted.
                if (timeLeftMillis <= 0) {
                    timeLeftMillis = 0
                    submitScoreAndFinish()
                } else {
                    invalidate()
                    timerHandler.postDelayed(this, 1000)
                }
            }
        }
    }

    /**
     * Must stay below timerHandler and timerRunnable, since initializers run top to bottom. The
     * first tick runs as soon as the looper gets to it and already subtracts a second, so the
     * clock starts at 119000 ms.
     */
    init {
        timerHandler.post(timerRunnable)
    }

    /**
     * gap is the inset in pixels between a cell's edge and the block or pocket drawn in it.
     */
    private val gridSize = 8; private val gap = 4f

    // Logic
    private var grid = Array(gridSize) { arrayOfNulls<Int>(gridSize) }
    /**
     * 10 points per placed block plus 100 per cleared line; this is the value submitted at the
     * end.
     */
    private var score = 0
    /**
     * Set when submission starts; from then on touches are ignored and the timer stops.
     */
    private var gameOver = false
    /**
     * Each shape has one to four cells, given as offsets from the top-left of its bounding box, x
     * to the right and y downward. In every shape the smallest x and y are 0, which the touch hit
     * box and the drop position rely on.
     */
    private val shapes = listOf(
        listOf(Point(0, 0)),
        listOf(Point(0, 0), Point(1, 0)),
        listOf(Point(0, 0), Point(0, 1)),
        listOf(Point(0, 0), Point(1, 0), Point(2, 0)),
        listOf(Point(0, 0), Point(0, 1), Point(0, 2)),
        listOf(Point(0, 0), Point(1, 0), Point(0, 1), Point(1, 1)),
        listOf(Point(0, 0), Point(1, 0), Point(2, 0), Point(1, 1)),
        listOf(Point(1, 0), Point(0, 1), Point(1, 1), Point(2, 1)),
        listOf(Point(0, 0), Point(0, 1), Point(0, 2), Point(1, 1)),
        listOf(Point(1, 0), Point(1, 1), Point(1, 2), Point(0, 1)),
        listOf(Point(0, 0), Point(0, 1), Point(0, 2), Point(1, 2)),
        listOf(Point(0, 0), Point(1, 0), Point(2, 0), Point(0, 1)),
        listOf(Point(0, 0), Point(1, 0), Point(1, 1), Point(1, 2)),
        listOf(Point(2, 0), Point(0, 1), Point(1, 1), Point(2, 1)),
        listOf(Point(1, 0), Point(1, 1), Point(1, 2), Point(0, 2)),
        listOf(Point(0, 0), Point(0, 1), Point(1, 1), Point(2, 1)),
        listOf(Point(0, 0), Point(1, 0), Point(0, 1), Point(0, 2)),
        listOf(Point(0, 0), Point(1, 0), Point(2, 0), Point(2, 1)),
        listOf(Point(1, 0), Point(2, 0), Point(0, 1), Point(1, 1)),
        listOf(Point(0, 0), Point(0, 1), Point(1, 1), Point(1, 2)),
        listOf(Point(0, 0), Point(1, 0), Point(1, 1), Point(2, 1)),
        listOf(Point(1, 0), Point(1, 1), Point(0, 1), Point(0, 2)),
        listOf(Point(0, 0), Point(1, 0), Point(0, 1))
    )

    data class Point(val x: Int, val y: Int)
    /**
     * currentX/currentY is the on-screen top-left of the bounding box; originX/originY is the tray
     * slot it returns to after a failed or cancelled drop. scale is the tray size relative to a
     * board cell, and a dragged piece is drawn at 1.0.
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
     * Three tray slots. A placed piece leaves null in its slot, so the other pieces keep their
     * indices.
     */
    private val hand = ArrayList<Piece?>()
    /**
     * -1 when nothing is dragged; otherwise an index whose hand entry is non-null, which the !!
     * uses rely on.
     */
    private var draggingPieceIndex = -1
    /**
     * The touch position relative to the piece's top-left at touch-down, so the piece does not
     * jump under the finger.
     */
    private var dragOffsetX = 0f; private var dragOffsetY = 0f

    /**
     * Set in onSizeChanged; all are zero before the first layout.
     */
    private var cellSize = 0f; private var boardOffsetX = 0f; private var boardOffsetY = 0f
    private var centerX = 0f; private var centerY = 0f
    private val restartButtonRect = RectF()
    private val backButtonRect = RectF()

    private val colorBg = Color.parseColor("#101018")
    private val colorGridEmpty = Color.parseColor("#20202A")
    private val colorOverlay = Color.argb(235, 16, 16, 24)

    /**
     * Each piece gets one colour at random and writes it into every cell it fills. The grid stores
     * that colour, and null means empty.
     */
    private val blockColors = listOf(
        Color.parseColor("#FFD700"),
        Color.parseColor("#FF4444"),
        Color.parseColor("#33B5E5"),
        Color.parseColor("#77DD77"),
        Color.parseColor("#AA66CC"),
        Color.parseColor("#FFB347"),
        Color.parseColor("#0099CC"),
        Color.parseColor("#FF6961")
    )

    /**
     * Shared by the drawing helpers, which set its colour before every shape.
     */
    private val blockPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
    private val gridPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
    private val framePaint = Paint().apply { color = Color.parseColor("#444455"); style = Paint.Style.STROKE; strokeWidth = 6f; isAntiAlias = true }
    /**
     * Its colour is switched between yellow and red by the timer ticks.
     */
    private val timerPaint = Paint().apply { color = Color.YELLOW; textSize = 85f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); setShadowLayer(10f, 0f, 0f, Color.BLACK) }
    private val scoreLabelPaint = Paint().apply { color = Color.LTGRAY; textSize = 40f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD }
    private val scoreTextPaint = Paint().apply { color = Color.WHITE; textSize = 100f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); setShadowLayer(10f, 0f, 0f, Color.DKGRAY) }
    private val gameOverTitlePaint = Paint().apply { color = Color.parseColor("#FF4444"); textSize = 140f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); setShadowLayer(20f, 0f, 0f, Color.RED) }
    private val buttonTextPaint = Paint().apply { color = Color.WHITE; textSize = 60f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD }
    private var scoreY = 0f; private var trayY = 0f; private var timerY = 0f

    /**
     * life runs from 1 down to 0 and also sets the alpha; vAngle is the number of degrees added to
     * angle each frame.
     */
    data class Particle(var x: Float, var y: Float, var vx: Float, var vy: Float, var life: Float, val color: Int, val size: Float, var angle: Float, var vAngle: Float)
    private val particles = ArrayList<Particle>()
    private val particlePaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }

    // --- 3D EFFECT HELPERS ---
    private fun lightenColor(color: Int, factor: Float = 0.3f): Int = ColorUtils.blendARGB(color, Color.WHITE, factor)
    /**
     * Blends toward black by factor, where 0 keeps the colour and 1 gives black.
     */
    private fun darkenColor(color: Int, factor: Float = 0.2f): Int = ColorUtils.blendARGB(color, Color.BLACK, factor)

    /**
     * Draws four stacked rounded rects inside the cell inset by gap: a dark base, a lighter layer
     * shifted up and left, the pure face, and a translucent highlight. depth is 12% of size, so a
     * 100 px cell gets a 12 px bevel and a 20 px corner radius.
     */
    private fun draw3DBlock(canvas: Canvas, x: Float, y: Float, size: Float, color: Int) {
        val r = size * 0.2f
        val depth = size * 0.12f
        val l = x + gap; val t = y + gap; val ri = x + size - gap; val b = y + size - gap

        // Bottom shadow
        blockPaint.color = darkenColor(color, 0.4f)
        canvas.drawRoundRect(l, t, ri, b, r, r, blockPaint)

        // Main body (slightly smaller top)
        blockPaint.color = lightenColor(color, 0.3f)
        canvas.drawRoundRect(l, t, ri - depth, b - depth, r, r, blockPaint)

        // Main face
        blockPaint.color = color
        canvas.drawRoundRect(l + depth, t + depth, ri - depth, b - depth, r, r, blockPaint)

        // Highlight
        blockPaint.color = Color.argb(80, 255, 255, 255)
        canvas.drawRoundRect(l + depth, t + depth, l + size * 0.6f, t + size * 0.4f, r, r, blockPaint)
    }

    private fun draw3DButton(canvas: Canvas, rect: RectF, color: Int, text: String) {
        // 1. Draw Shadow/Border (Darker version as base)
        blockPaint.color = darkenColor(color, 0.5f)
        canvas.drawRoundRect(rect, 30f, 30f, blockPaint)

        // 2. Draw Highlight (Top Left) - slightly offset
        val shiftRect = RectF(rect.left, rect.top, rect.right - 10f, rect.bottom - 10f)
        blockPaint.color = lightenColor(color, 0.3f)
        canvas.drawRoundRect(shiftRect, 30f, 30f, blockPaint)

        // 3. Main Face
        blockPaint.color = color
        canvas.drawRoundRect(shiftRect.left + 5f, shiftRect.top + 5f, shiftRect.right - 5f, shiftRect.bottom - 5f, 30f, 30f, blockPaint)

        // 4. Draw Text with centered vertical alignment
        val fm = buttonTextPaint.fontMetrics
        val offset = (fm.descent - fm.ascent) / 2 - fm.descent
        canvas.drawText(text, shiftRect.centerX(), shiftRect.centerY() + offset, buttonTextPaint)
    }

    /**
     * Derives the whole layout from the view size and density, from top to bottom: timer, score,
     * board, tray. The board side is the smaller of 92% of the width and 65% of the height. For
     * 1080×2200 that is min(993.6, 1430) = 993.6 px, so each cell is 124.2 px and the board starts
     * at x 43.2.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val density = context.resources.displayMetrics.density
        centerX = w / 2f; centerY = h / 2f
        timerY = 30f * density + timerPaint.textSize
        val boardPixelSize = min(w * 0.92f, h * 0.65f)
        cellSize = boardPixelSize / gridSize
        boardOffsetX = (w - boardPixelSize) / 2f
        // The board starts 140 dp below the timer baseline, and the score baseline sits 70 dp
        // below the timer, between the two.
        boardOffsetY = timerY + 140f * density
        scoreY = timerY + 70f * density
        // The tray top sits one and a half cells below the board.
        trayY = boardOffsetY + boardPixelSize + (cellSize * 1.5f)
        val btnW = 400f; val btnH = 120f; val startY = (h / 2f) + 200f
        restartButtonRect.set(w/2f - btnW/2f, startY - btnH/2f, w/2f + btnW/2f, startY + btnH/2f)
        backButtonRect.set(w/2f - btnW/2f, startY + 160f - btnH/2f, w/2f + btnW/2f, startY + 160f + btnH/2f)
        // Deals a fresh hand on every size change, because the tray slots depend on width; any
        // pieces already in the tray are replaced.
        spawnHand()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(colorBg)

        // --- DRAW TIMER ---
        val minutes = (timeLeftMillis / 1000) / 60
        val seconds = (timeLeftMillis / 1000) % 60
        // For example, 65000 ms shows as 01:05.
        val timeText = String.format("%02d:%02d", minutes, seconds)
        canvas.drawText(timeText, width / 2f, timerY, timerPaint)

        // --- DRAW SCORE ---
        canvas.drawText("SCORE", width / 2f, scoreY - 120f, scoreLabelPaint)
        canvas.drawText("$score", width / 2f, scoreY, scoreTextPaint)

        // --- DRAW BOARD ---
        val boardSize = gridSize * cellSize
        // The frame is drawn 8 px outside the board on every side.
        canvas.drawRect(boardOffsetX - 8f, boardOffsetY - 8f, boardOffsetX + boardSize + 8f, boardOffsetY + boardSize + 8f, framePaint)

        // Cells are indexed grid[x][y], column first. Each empty pocket uses the same three-layer
        // bevel as draw3DBlock, and a filled cell is painted over it.
        for (x in 0 until gridSize) {
            for (y in 0 until gridSize) {
                val l = boardOffsetX + x * cellSize; val t = boardOffsetY + y * cellSize
                val cr = cellSize * 0.2f
                val depth = cellSize * 0.12f

                // Draw grid pocket with slight 3D depth
                gridPaint.color = darkenColor(colorBg, 0.6f)
                canvas.drawRoundRect(l + gap, t + gap, l + cellSize - gap, t + cellSize - gap, cr, cr, gridPaint)

                gridPaint.color = lightenColor(colorGridEmpty, 0.05f)
                canvas.drawRoundRect(l + gap, t + gap, l + cellSize - gap - depth, t + cellSize - gap - depth, cr, cr, gridPaint)

                gridPaint.color = colorGridEmpty
                canvas.drawRoundRect(l + gap + depth, t + gap + depth, l + cellSize - gap - depth, t + cellSize - gap - depth, cr, cr, gridPaint)

                val c = grid[x][y]
                if (c != null) {
                    draw3DBlock(canvas, l, t, cellSize, c)
                }
            }
        }

        // Each frame moves every particle by its velocity, adds 1.5 px of downward speed, and
        // removes it once life reaches 0. At 0.035 per frame a particle lasts about 29 frames.
        if (particles.isNotEmpty()) {
            val iterator = particles.iterator()
            while (iterator.hasNext()) {
                val p = iterator.next()
                p.x += p.vx; p.y += p.vy; p.vy += 1.5f
                p.angle += p.vAngle
                p.life -= 0.035f
                if (p.life <= 0) { iterator.remove(); continue }

                // Translates to the particle's centre before rotating, so it spins in place.
                canvas.save()
                canvas.translate(p.x + p.size / 2, p.y + p.size / 2)
                canvas.rotate(p.angle)

                val sh = p.size / 2
                val r = p.size * 0.25f
                val depth = p.size * 0.15f

                // Bottom
                particlePaint.color = darkenColor(p.color, 0.4f)
                // The alpha is set again after each colour, because setting the colour also
                // replaces the alpha.
                particlePaint.alpha = (p.life * 255).toInt()
                canvas.drawRoundRect(-sh, -sh, sh, sh, r, r, particlePaint)

                // Top
                particlePaint.color = lightenColor(p.color, 0.3f)
                particlePaint.alpha = (p.life * 255).toInt()
                canvas.drawRoundRect(-sh, -sh, sh - depth, sh - depth, r, r, particlePaint)

                // Face
                particlePaint.color = p.color
                particlePaint.alpha = (p.life * 255).toInt()
                canvas.drawRoundRect(-sh + depth, -sh + depth, sh - depth, sh - depth, r, r, particlePaint)

                canvas.restore()
            }
            // Keeps redrawing while any particle is alive, so bursts animate with no separate
            // loop.
            invalidate()
        }

        // The dragged piece is skipped here and drawn last at full cell size, so it stays on top.
        hand.forEachIndexed { i, piece -> if (piece != null && i != draggingPieceIndex) drawPiece(canvas, piece, piece.scale) }
        if (draggingPieceIndex != -1) drawPiece(canvas, hand[draggingPieceIndex]!!, 1.0f)

        // While submitting, a dim layer, a spinning arc and a message cover the board.
        // postInvalidateOnAnimation schedules the next frame so the arc keeps turning.
        if (isSubmitting) {
            // Dim background
            canvas.drawColor(Color.argb(210, 0, 0, 0))

            // Animated loader — thick white arc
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

            // Text
            scoreTextPaint.textSize = 54f
            canvas.drawText("Submitting Score", centerX, centerY + 170f, scoreTextPaint)

            scoreLabelPaint.textSize = 34f
            scoreLabelPaint.color = Color.LTGRAY
            canvas.drawText("Please wait...", centerX, centerY + 230f, scoreLabelPaint)

            postInvalidateOnAnimation()
        }
    }

    /**
     * s is the block size at this scale; a tray piece on 124.2 px cells uses 80.73 px blocks.
     */
    private fun drawPiece(canvas: Canvas, p: Piece, scale: Float) {
        val s = cellSize * scale
        p.blocks.forEach { b -> draw3DBlock(canvas, p.currentX + b.x * s, p.currentY + b.y * s, s, p.color) }
    }

    /**
     * Handles one drag: pick a tray piece on down, follow the finger on move, then try to place it
     * on up. Every event is consumed, including all touches after gameOver.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (gameOver) return true
        val x = event.x; val y = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Checks the slots from last to first, with a 20 px margin around each scaled
                // bounding box; the first hit starts the drag and returns at once.
                hand.indices.reversed().forEach { i ->
                    hand[i]?.let { p ->
                        val w = p.blocks.maxOf { it.x } + 1; val h = p.blocks.maxOf { it.y } + 1
                        // For example, a 3×2 piece on 124.2 px cells at scale 0.65 gets a 242.19 ×
                        // 161.46 px box.
                        val rw = w * cellSize * p.scale; val rh = h * cellSize * p.scale
                        if (x >= p.currentX - 20f && x <= p.currentX + rw + 20f && y >= p.currentY - 20f && y <= p.currentY + rh + 20f) { draggingPieceIndex = i; dragOffsetX = x - p.currentX; dragOffsetY = y - p.currentY; return true }
                    }
                }
            }
            // The piece is held 150 px above the finger so the finger does not hide it; the drop
            // below uses this shifted position.
            MotionEvent.ACTION_MOVE -> if (draggingPieceIndex != -1) { hand[draggingPieceIndex]!!.currentX = x - dragOffsetX; hand[draggingPieceIndex]!!.currentY = y - dragOffsetY - 150f; invalidate() }
            MotionEvent.ACTION_UP -> {
                if (draggingPieceIndex != -1) {
                    val p = hand[draggingPieceIndex]!!
                    // Adding half a cell before flooring rounds the top-left to the nearest cell.
                    // With the board at x 43.2 and 124.2 px cells, a piece at x 300 gives
                    // floor((300 - 43.2 + 62.1) / 124.2) = column 2.
                    val col = floor(((p.currentX - boardOffsetX + cellSize/2) / cellSize)).toInt()
                    val row = floor(((p.currentY - boardOffsetY + cellSize/2) / cellSize)).toInt()
                    var valid = false
                    // The anchor cell must be on the board, and every block must land on an empty
                    // cell inside it; otherwise nothing changes.
                    if (col in 0 until gridSize && row in 0 until gridSize) {
                        var fits = true
                        for (b in p.blocks) { val bx = col + b.x; val by = row + b.y; if (bx !in 0 until gridSize || by !in 0 until gridSize || grid[bx][by] != null) { fits = false; break } }
                        if (fits) {
                            for (b in p.blocks) grid[col + b.x][row + b.y] = p.color
                            // Block points are added before checkLines adds any line bonus. The
                            // slot is emptied, and once all three slots are empty a new hand is
                            // dealt.
                            score += p.blocks.size * 10; valid = true; checkLines(); hand[draggingPieceIndex] = null
                            if (hand.all { it == null }) spawnHand()
                            var canMove = false
                            // Searches every position for any remaining piece that fits. The break
                            // only leaves the x loop and the scan goes on, but canMove cannot turn
                            // false again.
                            for (rem in hand.filterNotNull()) { for (y2 in 0 until gridSize) for (x2 in 0 until gridSize) if (rem.blocks.all { b -> val bx = x2+b.x; val by = y2+b.y; bx in 0 until gridSize && by in 0 until gridSize && grid[bx][by] == null }) { canMove = true; break } }
                            // No remaining piece fits anywhere, so the round ends early and the
                            // score is submitted.
                            if (!canMove) { submitScoreAndFinish() }
                        }
                    }
                    // An invalid drop snaps the piece back to its tray slot.
                    if (!valid) { p.currentX = p.originX; p.currentY = p.originY }
                    draggingPieceIndex = -1; invalidate()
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
     * Finds all full rows and columns before clearing any. A cell where a full row and a full
     * column cross counts toward both lines but bursts only once, since the column pass finds it
     * null. Each line adds 100, so one row plus one column adds 200.
     */
    private fun checkLines() {
        val fRows = (0 until gridSize).filter { y -> (0 until gridSize).all { x -> grid[x][y] != null } }
        val fCols = (0 until gridSize).filter { x -> (0 until gridSize).all { y -> grid[x][y] != null } }

        if (fRows.isNotEmpty() || fCols.isNotEmpty()) {
            playBlastSound()

            fRows.forEach { y -> for (x in 0 until gridSize) { val c = grid[x][y]; if(c != null) spawnExplosion(x, y, c); grid[x][y] = null } }
            fCols.forEach { x -> for (y in 0 until gridSize) { val c = grid[x][y]; if(c != null) spawnExplosion(x, y, c); grid[x][y] = null } }
            score += (fRows.size + fCols.size) * 100
        }
    }

    /**
     * Five particles start at the cell's centre. Each gets a random direction, a speed of 5 to 15
     * px per frame, a size of 25% to 40% of a cell, and a spin of up to 15 degrees per frame
     * either way.
     */
    private fun spawnExplosion(gx: Int, gy: Int, color: Int) {
        val cx = boardOffsetX + gx * cellSize + cellSize / 2; val cy = boardOffsetY + gy * cellSize + cellSize / 2
        repeat(5) {
            val ang = Random.nextDouble(0.0, 6.28); val spd = Random.nextDouble(5.0, 15.0).toFloat()
            val sz = Random.nextDouble(cellSize * 0.25, cellSize * 0.4).toFloat()
            particles.add(Particle(cx - sz/2, cy - sz/2, (cos(ang) * spd).toFloat(), (sin(ang) * spd).toFloat(), 1.0f, color, sz, 0f, Random.nextDouble(-15.0, 15.0).toFloat()))
        }
    }

    /**
     * Splits the width into three slots and places each piece 100 px left of its slot's centre, on
     * the tray line. The origin equals the current position, so failed drops return here. At 1080
     * px wide, the pieces start at x 80, 440 and 800.
     */
    private fun spawnHand() {
        hand.clear()
        val spacing = width / 3f
        repeat(3) { i -> val s = shapes.random(); val c = blockColors.random()
            val l = spacing * i + (spacing/2) - 100f
            hand.add(Piece(s, c, l, trayY, l, trayY, 0.65f))
        }
    }

    private fun resetGame() {
        grid = Array(gridSize) { arrayOfNulls<Int>(gridSize) }
        score = 0; gameOver = false
        timeLeftMillis = 120000
        spawnHand()
        invalidate()
    }


    /**
     * Detaching from the window also ends the round and submits the current score; if the score
     * was already submitted, the guard in submitScoreAndFinish makes this do nothing.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        submitScoreAndFinish()
    }
}
