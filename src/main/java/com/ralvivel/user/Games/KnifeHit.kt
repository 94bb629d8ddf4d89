/*
 * A one-screen knife-throwing game: the activity goes fullscreen and hosts a custom View that
 * holds all game state, drawing, touch handling and sound. Each onDraw first advances the
 * simulation through updateGame, then paints, then calls invalidate, so frames follow one another
 * without a timer. A tap launches the knife; updateGame moves it up and calls checkCollision once
 * it reaches the target's lower edge, which either ends the game or records the knife, scores and
 * may start the next level. Layout sizes are set only in onSizeChanged. A hit sound is synthesized
 * on a background thread, and a shared lock and flag let the thread and releaseResources release
 * the track in either order.
 */
package com.ralvivel.user.Games

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.PlaybackParams
import android.os.Bundle
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

class KnifeHit : AppCompatActivity() {
    private var gameView: GameView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sticky immersive mode hides the status and navigation bars; a swipe from the edge shows
        // them again only for a moment.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
        // The reference is kept so onDestroy can reach the view's audio track.
        gameView = GameView(this)
        setContentView(gameView)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the native audio track when the activity is destroyed.
        gameView?.releaseResources()
    }

    /**
     * All fields here are read and written on the UI thread, except the audio fields, which the
     * sound-building thread also sets.
     */
    class GameView(context: Context) : View(context) {

        private val COL_BG = Color.parseColor("#101018")
        /**
         * Alpha 235 of 255 nearly hides the board behind the game-over text.
         */
        private val COL_OVERLAY = Color.argb(235, 16, 16, 24)

        private val COL_BTN_RESTART = Color.parseColor("#00C853")

        private val COL_WOOD_DARK = Color.parseColor("#3E2723")
        private val COL_WOOD_LIGHT = Color.parseColor("#795548")

        // --- SES SİSTEMİ ---
        private var audioTrackHit: AudioTrack? = null
        /**
         * Holds 16-bit mono PCM, two bytes per sample, low byte first.
         */
        private var hitSoundData: ByteArray? = null
        /**
         * The lock orders the builder thread's final check against releaseResources; audioReleased
         * is never set back to false.
         */
        private val audioLock = Any()
        private var audioReleased = false

        // --- GAME VARIABLES ---
        private var score = 0
        private var level = 1

        /**
         * Knives still to throw in this level; it is refilled to 5 + level / 2 when it reaches
         * zero.
         */
        private var knivesLeft = 7

        /**
         * Degrees of target spin. Kotlin's % keeps the sign of the dividend, so it stays in [0,
         * 360) for positive speed and in (-360, 0] for negative speed.
         */
        private var rotation = 0f
        /**
         * Degrees added per frame, so spin speed follows the frame rate.
         */
        private var rotationSpeed = 3.0f
        private var isFlying = false
        /**
         * -1 means the knife has not been placed yet; onDraw then puts it at knifeSpawnY.
         */
        private var activeKnifeY = -1f

        private var isGameOver = false

        // Ekran Boyutları
        private var screenW = 0f
        private var screenH = 0f
        private var centerX = 0f
        private var centerY = 0f

        // Hedef ve Bıçak Boyutları
        private var targetY = 0f 
        private var targetRadius = 0f
        private var scoreY = 0f
        private var knifeSpawnY = 0f
        private var knifeW = 0f
        private var knifeH = 0f

        // Takılan bıçaklar
        private val stuckKnives = ArrayList<Float>()
        /**
         * life starts at 1 and loses 0.05 per frame, so a chip lasts 20 frames and its alpha fades
         * linearly.
         */
        data class WoodParticle(var x: Float, var y: Float, var vx: Float, var vy: Float, var life: Float, var size: Float, val color: Int)
        private val particles = ArrayList<WoodParticle>()

        // Paintler
        private val bgPaint = Paint().apply { color = COL_BG; style = Paint.Style.FILL }
        private val woodBodyPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val woodFacePaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true; color = COL_WOOD_LIGHT }
        private val woodRingPaint = Paint().apply { color = Color.parseColor("#5D4037"); style = Paint.Style.STROKE; strokeWidth = 3f; isAntiAlias = true }
        private val bladePaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val handlePaint = Paint().apply { color = Color.parseColor("#263238"); style = Paint.Style.FILL; isAntiAlias = true }
        private val handleDetailPaint = Paint().apply { color = Color.parseColor("#37474F"); style = Paint.Style.FILL; isAntiAlias = true }
        private val particlePaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }

        private val scorePaint = Paint().apply { color = Color.WHITE; textSize = 140f; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER; setShadowLayer(10f, 0f, 0f, Color.BLACK) }
        private val levelTextPaint = Paint().apply { color = Color.parseColor("#FFCC80"); textSize = 60f; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
        private val ammoActivePaint = Paint().apply { color = Color.parseColor("#00E676"); style = Paint.Style.FILL; isAntiAlias = true }
        private val ammoInactivePaint = Paint().apply { color = Color.parseColor("#455A64"); style = Paint.Style.FILL; isAntiAlias = true }
        private val gameOverTitlePaint = Paint().apply { color = Color.parseColor("#FF4444"); textSize = 120f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); setShadowLayer(30f, 0f, 0f, Color.RED) }
        private val gameOverScorePaint = Paint().apply { color = Color.WHITE; textSize = 50f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD }
        private val buttonPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val btnTextPaint = Paint().apply { color = Color.WHITE; textSize = 50f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD }

        private var restartBtnRect = RectF()
        private var backBtnRect = RectF()

        init {
            setLayerType(LAYER_TYPE_SOFTWARE, null)
            initAudioSystem()
        }

        /**
         * All layout is a fraction of the view size. For 1080x1920: targetY 672, targetRadius 270,
         * knifeSpawnY 1536, knifeW 54, knifeH 288.
         */
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            screenW = w.toFloat()
            screenH = h.toFloat()
            centerX = screenW / 2
            centerY = screenH / 2

            // Layout Ayarları
            targetY = screenH * 0.35f
            targetRadius = screenW * 0.25f
            scoreY = screenH * 0.18f
            knifeSpawnY = screenH * 0.80f

            knifeW = screenW * 0.05f
            knifeH = screenH * 0.15f

            // The gradient is in canvas coordinates, so MIRROR repeats the grey-white-grey bands
            // every knifeW across the x axis.
            bladePaint.shader = LinearGradient(0f, 0f, knifeW, 0f, intArrayOf(Color.LTGRAY, Color.WHITE, Color.LTGRAY), null, Shader.TileMode.MIRROR)

            // Buttons are fixed 400x120 pixel boxes below the centre, whatever the screen density.
            restartBtnRect.set(centerX - 200, centerY + 100, centerX + 200, centerY + 220)
            backBtnRect.set(centerX - 200, centerY + 250, centerX + 200, centerY + 370)
        }

        /**
         * 0.2 s at 44100 Hz gives 8820 samples, or 17640 bytes. Building runs off the UI thread,
         * so playHitSound stays silent until the track exists.
         */
        private fun initAudioSystem() {
            Thread {
                val sampleRate = 44100
                val duration = 0.2
                val numSamples = (duration * sampleRate).toInt()
                try {
                    hitSoundData = ByteArray(numSamples * 2)

                    for (i in 0 until numSamples) {
                        val t = i.toDouble() / sampleRate
                        // Four decaying parts are summed: a 150 Hz thud, a 600 Hz body, a 3200 Hz
                        // crack and a short burst of random noise. Larger exponent factors die out
                        // faster.
                        val deepThud = sin(2.0 * PI * 150.0 * t) * exp(-20.0 * t) * 0.50
                        val woodBody = sin(2.0 * PI * 600.0 * t) * exp(-35.0 * t) * 0.60 * 0.3
                        val crack = sin(2.0 * PI * 3200.0 * t) * exp(-15.0 * t) * 0.15 * 0.1
                        val noise = (Math.random() - 0.5) * 1.5 * exp(-60.0 * t) * 0.3

                        var rawSignal = deepThud + woodBody + crack + noise
                        // Clamping to ±0.95 keeps the product with Short.MAX_VALUE inside the
                        // short range, so toShort cannot wrap around.
                        rawSignal = rawSignal.coerceIn(-0.95, 0.95)
                        val scaled = (rawSignal * Short.MAX_VALUE).toInt().toShort()

                        // Veriyi PCM formatında byte dizisine yaz
                        hitSoundData!![i * 2] = (scaled.toInt() and 0xff).toByte()
                        hitSoundData!![i * 2 + 1] = ((scaled.toInt() shr 8) and 0xff).toByte()
                    }

                    val attr = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()

                    val format = AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build()

                    audioTrackHit = AudioTrack.Builder()
                        .setAudioAttributes(attr)
                        .setAudioFormat(format)
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .setBufferSizeInBytes(hitSoundData!!.size)
                        .build()

                    audioTrackHit?.write(hitSoundData!!, 0, hitSoundData!!.size)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // A track built after releaseResources ran is released here.
                synchronized(audioLock) { if (audioReleased) { releaseResources(); audioTrackHit = null } }
            }.start()
        }

        /**
         * Each hit picks a playback speed from 0.95 to 1.05, so pitch varies slightly. stop and
         * reloadStaticData rewind the static buffer, so a new hit restarts the sound even if the
         * last one is still playing. Any failure is printed and the hit stays silent.
         */
        private fun playHitSound() {
            try {
                audioTrackHit?.let { track ->
                    if (track.state == AudioTrack.STATE_INITIALIZED) {
                        val params = track.playbackParams ?: PlaybackParams()
                        val pitchVariation = 0.95f + (Math.random().toFloat() * 0.1f)
                        params.speed = pitchVariation
                        track.playbackParams = params

                        track.stop()
                        track.reloadStaticData()
                        track.play()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * The flag is set under the lock, so a track the builder thread finishes later is released
         * there.
         */
        fun releaseResources() {
            synchronized(audioLock) { audioReleased = true; audioTrackHit?.release() }
        }
        /**
         * Draws three round rects: the full rect darkened, a top face 10 px smaller on the right
         * and bottom and lightened, and a 5 px inset in the base colour. The text is centred on
         * the top face. Baseline = centerY + (descent - ascent) / 2 - descent; with ascent -46 and
         * descent 12, the offset is 29 - 12 = 17.
         */
        private fun draw3DButton(canvas: Canvas, rect: RectF, color: Int, text: String) {
            val edgeHeight = 10f
            val radius = 30f
            buttonPaint.color = ColorUtils.blendARGB(color, Color.BLACK, 0.5f)
            canvas.drawRoundRect(rect, radius, radius, buttonPaint)
            val topRect = RectF(rect.left, rect.top, rect.right - edgeHeight, rect.bottom - edgeHeight)
            buttonPaint.color = ColorUtils.blendARGB(color, Color.WHITE, 0.3f)
            canvas.drawRoundRect(topRect, radius, radius, buttonPaint)
            buttonPaint.color = color
            val innerRect = RectF(topRect.left + 5f, topRect.top + 5f, topRect.right - 5f, topRect.bottom - 5f)
            canvas.drawRoundRect(innerRect, radius, radius, buttonPaint)
            val fm = btnTextPaint.fontMetrics
            val textH = fm.descent - fm.ascent
            val textOffset = textH / 2 - fm.descent
            canvas.drawText(text, topRect.centerX(), topRect.centerY() + textOffset, btnTextPaint)
        }

        /**
         * The order matters: state updates first, then the board is drawn, then the HUD or
         * game-over overlay. The final invalidate schedules the next frame.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            canvas.drawRect(0f, 0f, screenW, screenH, bgPaint)

            if(!isGameOver) updateGame()

            // --- DÖNEN HEDEF ---
            canvas.save()
            // Stuck knives are drawn inside this rotated frame, so they turn with the wood.
            canvas.rotate(rotation, centerX, targetY)

            woodBodyPaint.color = COL_WOOD_DARK
            canvas.drawCircle(centerX, targetY, targetRadius, woodBodyPaint)
            canvas.drawCircle(centerX, targetY, targetRadius * 0.95f, woodFacePaint)

            for (i in 1..4) {
                val r = targetRadius * 0.95f * (1f - (i * 0.18f))
                canvas.drawCircle(centerX, targetY, r, woodRingPaint)
            }

            for (angle in stuckKnives) {
                canvas.save()
                // drawKnife puts the knife straight below the centre, at 90 degrees in screen
                // terms, so rotating by angle - 90 places it at its stored angle. For example, a
                // stored angle of 90 needs no rotation.
                canvas.rotate(angle - 90f, centerX, targetY)
                drawKnife(canvas, centerX, targetY + (targetRadius * 0.95f), true)
                canvas.restore()
            }

            canvas.restore()

            if (!isGameOver) {
                if (activeKnifeY == -1f) activeKnifeY = knifeSpawnY
                drawKnife(canvas, centerX, activeKnifeY, false)
            }

            for (p in particles) {
                particlePaint.color = p.color
                particlePaint.alpha = (p.life * 255).toInt()
                canvas.drawRect(p.x, p.y, p.x + p.size, p.y + p.size, particlePaint)
            }

            // The HUD is drawn only while playing; the game-over overlay replaces it.
            if (!isGameOver) {
                canvas.drawText("$score", centerX, scoreY, scorePaint)
                canvas.drawText("LEVEL $level", centerX, scoreY + 80f, levelTextPaint)
                drawAmmo(canvas)
            }

            if (isGameOver) {
                canvas.drawColor(COL_OVERLAY)
                canvas.drawText("GAME OVER", centerX, centerY - 150f, gameOverTitlePaint)
                canvas.drawText("Final Score: $score", centerX, centerY - 50f, gameOverScorePaint)
                draw3DButton(canvas, restartBtnRect, COL_BTN_RESTART, "TRY AGAIN")
                draw3DButton(canvas, backBtnRect, COL_BTN_RESTART, "BACK")
            }

            invalidate()
        }

        /**
         * Stacks one icon per remaining knife upward from the bottom-left, 60 px apart. Each icon
         * is 10 px wide: a grey 20 px base topped by a green 30 px bar.
         */
        private fun drawAmmo(c: Canvas) {
            val startX = 60f
            val startY = screenH - 80f
            val knifeGap = 60f
            val kW = 5f
            val kH = 50f

            for (i in 0 until knivesLeft) {
                val cx = startX
                val cy = startY - (i * knifeGap)

                c.drawRect(cx - kW, cy - 20, cx + kW, cy, ammoInactivePaint)
                c.drawRect(cx - kW, cy - kH, cx + kW, cy - 20, ammoActivePaint)
            }
        }

        /**
         * y is where blade meets handle. A stuck knife shows only its handle below y and a 5 px
         * blade stub, as if the blade were in the wood. A flying knife shows the blade above y, a
         * triangular tip 40 px further up, and the handle below.
         */
        private fun drawKnife(c: Canvas, x: Float, y: Float, stuck: Boolean) {
            val handleLen = knifeH * 0.35f
            val bladeLen = knifeH * 0.65f

            if (stuck) {
                c.drawRect(x - knifeW/2, y, x + knifeW/2, y + handleLen, handlePaint)
                c.drawRect(x - knifeW/2, y + handleLen*0.3f, x + knifeW/2, y + handleLen*0.4f, handleDetailPaint)
                c.drawRect(x - knifeW/2, y + handleLen*0.6f, x + knifeW/2, y + handleLen*0.7f, handleDetailPaint)
                c.drawRect(x - knifeW/2, y - 5f, x + knifeW/2, y, bladePaint)
            } else {
                c.drawRect(x - knifeW/2, y, x + knifeW/2, y - bladeLen, bladePaint)
                val tip = Path()
                tip.moveTo(x - knifeW/2, y - bladeLen)
                tip.lineTo(x + knifeW/2, y - bladeLen)
                tip.lineTo(x, y - bladeLen - 40f)
                tip.close()
                c.drawPath(tip, bladePaint)

                c.drawRect(x - knifeW/2, y, x + knifeW/2, y + handleLen, handlePaint)
                c.drawRect(x - knifeW/2, y + handleLen*0.3f, x + knifeW/2, y + handleLen*0.4f, handleDetailPaint)
                c.drawRect(x - knifeW/2, y + handleLen*0.6f, x + knifeW/2, y + handleLen*0.7f, handleDetailPaint)
            }
        }

        /**
         * The knife moves 5% of the screen height per frame. The collision check starts when the
         * blade-handle point reaches the target's bottom edge. At 1920 px height it moves 96 px
         * per frame from 1536, and on the 7th frame it reaches 864, which is at or below 942.
         */
        private fun updateGame() {
            rotation = (rotation + rotationSpeed) % 360f

            if (isFlying) {
                val flySpeed = screenH * 0.05f
                activeKnifeY -= flySpeed

                if (activeKnifeY <= (targetY + targetRadius)) {
                    checkCollision()
                }
            }

            val iter = particles.iterator()
            while (iter.hasNext()) {
                val p = iter.next()
                p.x += p.vx
                p.y += p.vy
                // A constant 1.5 px per frame is added to vy, so chips arc downward.
                p.vy += 1.5f
                p.life -= 0.05f
                if (p.life <= 0f) iter.remove()
            }
        }

        /**
         * angle is in the target's own frame; adding rotation turns it into a screen angle. After
         * a hit that sum is 90 degrees, so the burst starts at the bottom of the rim. Eight chips
         * fly at 10 to 30 px per frame, spread up to ±0.75 radians around that direction.
         */
        private fun spawnWoodChips(angle: Float) {
            val rad = Math.toRadians((angle + rotation).toDouble())
            val lx = centerX + (cos(rad) * targetRadius).toFloat()
            val ly = targetY + (sin(rad) * targetRadius).toFloat()

            val count = 8
            for (i in 0 until count) {
                val speed = 10f + Math.random().toFloat() * 20f
                val spread = (Math.random() - 0.5) * 1.5
                val vx = (cos(rad + spread) * speed).toFloat()
                val vy = (sin(rad + spread) * speed).toFloat()
                val size = 10f + Math.random().toFloat() * 15f
                val col = if (Math.random() > 0.5) COL_WOOD_LIGHT else COL_WOOD_DARK
                particles.add(WoodParticle(lx, ly, vx, vy, 1.0f, size, col))
            }
        }

        /**
         * The knife always lands at screen angle 90 degrees, straight below the centre.
         * Subtracting the current rotation gives the angle in the target's own frame, normalised
         * to [0, 360). A throw less than 12 degrees from any stuck knife, or any blocker, ends the
         * game.
         */
        private fun checkCollision() {
            val hitThreshold = 12f
            var relativeAngle = (90f - rotation) % 360f
            if (relativeAngle < 0f) relativeAngle += 360f

            for (stuck in stuckKnives) {
                val diff = stuck - relativeAngle
                val absDiff = abs(diff)
                // The second test handles wrap-around. For stuck 355 and relative 5, absDiff is
                // 350 and 360 - 350 = 10, which is under 12, so it counts as a hit.
                if (absDiff < hitThreshold || (360f - absDiff) < hitThreshold) {
                    isGameOver = true
                    return
                }
            }

            playHitSound()

            stuckKnives.add(relativeAngle)
            score += 10
            spawnWoodChips(relativeAngle)
            knivesLeft--
            isFlying = false
            activeKnifeY = -1f

            // Level-up example: reaching level 2 gives 6 knives, speed 4.0 and 1 blocker; level 3
            // gives 6 knives, speed 4.5 and 2 blockers. The spin direction is random each level.
            if (knivesLeft == 0) {
                level++
                knivesLeft = 5 + (level / 2)

                stuckKnives.clear()
                rotationSpeed = 3.0f + (level * 0.5f)
                if (Math.random() > 0.5) rotationSpeed *= -1

                // Blockers are random angles added as stuck knives, so checkCollision treats them
                // like earlier throws. Their count stops growing at 5, from level 6 on.
                val blockCount = (level - 1).coerceAtMost(5)
                for (i in 0 until blockCount) {
                    stuckKnives.add((Math.random() * 360).toFloat())
                }
            }
        }

        /**
         * Only ACTION_DOWN is handled; every event is consumed. A tap while the knife is flying
         * changes nothing. During game over, taps outside both buttons are ignored.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (isGameOver) {
                    if (restartBtnRect.contains(event.x, event.y)) resetGame()
                    else if (backBtnRect.contains(event.x, event.y)) (context as? Activity)?.finish()
                } else {
                    if (!isFlying) isFlying = true
                }
            }
            return true
        }

        /**
         * Restores the level-1 values. rotation is left as it is, so the target keeps spinning
         * from its current angle.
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
            isGameOver = false
            invalidate()
        }
    }
}
