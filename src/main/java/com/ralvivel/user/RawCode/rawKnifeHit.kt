/*
 * A single-screen knife-throwing game: an activity hosts one custom view that draws a spinning
 * wooden wheel, and each tap fires a knife upward that sticks into the wheel unless it lands
 * within 12 degrees of a knife already there. onDraw drives the game: each frame it calls
 * updateGame to advance the wheel, the flying knife, collisions and particles, draws the scene,
 * then invalidates itself to request the next frame. A main-looper Handler runs a two-minute
 * countdown, one tick per second, and shares isGameOver with the frame loop, so either a collision
 * or the timer reaching zero ends the round. Short PCM tones are synthesized on a background
 * thread into static AudioTracks, and audioLock makes releaseResources and late track creation
 * agree on releasing them.
 */
package com.ralvivel.user.RawCode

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
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils

/**
 * Hosts a single GameView as its whole content and passes destruction on to it.
 */
class rawKnifeHit : AppCompatActivity(){
    private var gameView: GameView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Hides the status and navigation bars; sticky immersive mode lets a swipe reveal them
        // briefly before they hide again.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        gameView = GameView(this)
        setContentView(gameView)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer and frees the audio tracks when the activity is destroyed.
        gameView?.releaseResources()
    }

    /**
     * Owns all game state, rendering and input; its geometry stays zero until onSizeChanged runs,
     * and the timer and audio thread start from the constructor.
     */
    class GameView(context: Context) : View(context) {

        // --- CONSTANTS ---
        private val COL_BG = Color.parseColor("#101018")
        /**
         * Alpha 235 of 255 gives a nearly opaque layer that dims the frozen last frame behind the
         * game-over text.
         */
        private val COL_OVERLAY = Color.argb(235, 16, 16, 24)

        private val COL_BTN_RESTART = Color.parseColor("#00C853") // Grün
        private val COL_BTN_BACK = Color.parseColor("#00C853")

        // Holz-Farben (Cartoon Look)
        private val COL_WOOD_DARK = Color.parseColor("#3E2723")
        private val COL_WOOD_LIGHT = Color.parseColor("#795548")

        // --- GAME STATE ---
        private var score = 0
        private var level = 1
        /**
         * Knives left in the current level: drawn as ammo bars, and reaching zero triggers the
         * level-up in updateGame.
         */
        private var knivesLeft = 7
        /**
         * Degrees added to wheelAngle per frame; after the first level-up its sign picks the spin
         * direction at random.
         */
        private var rotationSpeed = 3f

        // Positionen
        private var activeKnifeY = -1f // -1 = nicht da, sonst Y-Koordinate
        /**
         * Angles are in wheel-local degrees within [0, 360); they include both thrown knives and
         * the random blockers added at each level start.
         */
        private val stuckKnives = ArrayList<Float>() // Liste der Winkel der steckenden Messer

        private var isGameOver = false
        /**
         * Set by a tap and cleared when a knife sticks; while it is true, further taps do nothing.
         */
        private var isFlying = false

        // Geometrie
        private var centerX = 0f
        private var centerY = 0f
        private var targetRadius = 0f
        private var targetY = 0f // Y-Position der Scheibe
        private var knifeSpawnY = 0f
        /**
         * Kept between -360 and 360 by the modulo in updateGame, and negative while rotationSpeed
         * is negative.
         */
        private var wheelAngle = 0f

        // Screen Info
        private var screenW = 0f
        private var screenH = 0f

        // UI Rects
        private val restartBtnRect = RectF()
        private val backBtnRect = RectF()

        // --- ASSETS & SIZING ---
        private var knifeW = 0f
        private var knifeH = 0f
        private var scoreY = 0f
        private var timerY = 0f

        // --- TIMER LOGIK ---
        // 2 Minuten in Millisekunden
        private var timeLeftMillis: Long = 2 * 60 * 1000
        private val timerHandler = Handler(Looper.getMainLooper())
        /**
         * Each run takes off one second, turns the timer red and beeps for the final ten seconds,
         * sets game over at zero and reposts itself. Once the game is over it stops reposting,
         * which ends the chain until resetGame posts it again. Example: a run at 11000 leaves
         * 10000, so the timer turns red and beeps.
         */
        private val timerRunnable = object : Runnable {
            override fun run() {
                if (!isGameOver && timeLeftMillis > 0) {
                    timeLeftMillis -= 1000
                    if (timeLeftMillis <= 10000 && timeLeftMillis > 0) {
                        timerPaint.color = Color.RED
                        playWarningSound()
                    } else {
                        timerPaint.color = Color.YELLOW
                    }
                    if (timeLeftMillis <= 0) {
                        timeLeftMillis = 0
                        isGameOver = true
                    }
                    invalidate() // Neuzeichnen
                    timerHandler.postDelayed(this, 1000)
                }
            }
        }

        // --- AUDIO KONFIGURATION (AudioTrack) ---
        private var audioTrackHit: AudioTrack? = null
        private var audioTrackWarning: AudioTrack? = null
        private var hitSoundData = ByteArray(0)
        private var warningSoundData = ByteArray(0)
        /**
         * Guards audioReleased and the release of both tracks, which the UI thread and the audio
         * build thread can reach at the same time.
         */
        private val audioLock = Any()
        private var audioReleased = false

        // --- PAINTS ---
        private val bgPaint = Paint().apply { color = COL_BG; style = Paint.Style.FILL }

        private val woodBodyPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val woodFacePaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true; color = COL_WOOD_LIGHT }
        private val woodRingPaint = Paint().apply { color = Color.parseColor("#5D4037"); style = Paint.Style.STROKE; strokeWidth = 3f; isAntiAlias = true }

        private val bladePaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val handlePaint = Paint().apply { color = Color.parseColor("#263238"); style = Paint.Style.FILL; isAntiAlias = true }
        private val handleDetailPaint = Paint().apply { color = Color.parseColor("#37474F"); style = Paint.Style.FILL; isAntiAlias = true }

        private val particlePaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }

        // TEXT PAINTS
        private val timerPaint = Paint().apply {
            color = Color.YELLOW
            textSize = 80f
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
            setShadowLayer(10f, 0f, 0f, Color.BLACK)
        }
        private val scorePaint = Paint().apply { color = Color.WHITE; textSize = 140f; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER; setShadowLayer(10f, 0f, 0f, Color.BLACK) }
        private val levelTextPaint = Paint().apply { color = Color.parseColor("#FFCC80"); textSize = 60f; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
        private val ammoActivePaint = Paint().apply { color = Color.parseColor("#00E676"); style = Paint.Style.FILL; isAntiAlias = true }

        // UI PAINTS
        private val gameOverTitlePaint = Paint().apply { color = Color.parseColor("#FF4444"); textSize = 120f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); setShadowLayer(30f, 0f, 0f, Color.RED) }
        private val gameOverScorePaint = Paint().apply { color = Color.WHITE; textSize = 50f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD }
        private val buttonPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
        private val btnTextPaint = Paint().apply { color = Color.WHITE; textSize = 50f; textAlign = Paint.Align.CENTER; isAntiAlias = true; typeface = Typeface.DEFAULT_BOLD }

        private val particles = ArrayList<WoodParticle>()

        // --- PARTICLE CLASS ---
        data class WoodParticle(var x: Float, var y: Float, var vx: Float, var vy: Float, var life: Float, var size: Float, val color: Int)

        init {
            // Software-Rendering
            setLayerType(LAYER_TYPE_SOFTWARE, null)

            // Audio builds on its own thread, so playHitSound and playWarningSound find null
            // tracks and stay silent until it finishes.
            initAudioSystem() // AudioTrack Building

            // Timer starten
            timerHandler.post(timerRunnable)
        }

        /**
         * Derives all layout from the view size. Example at 1080x2340: wheel centre y 819 with
         * radius 270, knife spawn y 1872, knife 54x351, score baseline 351.
         */
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            screenW = w.toFloat()
            screenH = h.toFloat()
            centerX = screenW / 2f
            centerY = screenH / 2f

            // Timer Pos (Oben mittig)
            timerY = 30 * resources.displayMetrics.density + timerPaint.textSize

            // Ziel-Setup (Oben Mitte)
            targetY = screenH * 0.35f
            targetRadius = screenW * 0.25f // Scheibe ist groß

            // Messer-Setup
            knifeSpawnY = screenH * 0.80f // Start unten
            knifeW = screenW * 0.05f
            knifeH = screenH * 0.15f

            // Punkte Y
            scoreY = screenH * 0.15f

            // Gradient für Messer-Klinge
            bladePaint.shader = LinearGradient(0f, 0f, knifeW, 0f, intArrayOf(Color.LTGRAY, Color.WHITE, Color.LTGRAY), null, Shader.TileMode.MIRROR)

            val btnW = 400f
            val btnH = 120f
            // Buttons are a fixed 400x120 px in raw pixels, placed 100 and 250 px below centre;
            // onTouchEvent hit-tests these same rects.
            restartBtnRect.set(centerX - btnW/2, centerY + 100, centerX + btnW/2, centerY + 100 + btnH)
            backBtnRect.set(centerX - btnW/2, centerY + 250, centerX + btnW/2, centerY + 250 + btnH)
        }

        // --- AUDIO SYSTEM (Software Generated PCM) ---
        private fun initAudioSystem() {
            // Any exception while building leaves that track and any later one null; playback then
            // does nothing for them.
            Thread {
                try {
                    val sampleRate = 44100

                    // Define Attributes once to reuse
                    val attr = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()

                    val fmt = AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build()

                    // 1. HIT SOUND (Dumpfer Holz-Effekt)
                    val durationHit = 0.2
                    // 44100 * 0.2 gives 8820 mono samples, so 17640 bytes at two bytes per sample.
                    val countHit = (sampleRate * durationHit).toInt()
                    hitSoundData = ByteArray(countHit * 2)
                    for (i in 0 until countHit) {
                        val t = i.toDouble() / sampleRate
                        val env1 = Math.exp(-20.0 * t)
                        val env2 = Math.exp(-35.0 * t)
                        // Two decaying sines, 150 Hz at 0.5 with decay rate 20/s and 600 Hz at
                        // 0.18 with rate 35/s; their sum stays within ±0.68, so the ±0.95 clamp
                        // does not engage.
                        val sample = (Math.sin(2 * Math.PI * 150.0 * t) * env1 * 0.5) + (Math.sin(2 * Math.PI * 600.0 * t) * env2 * 0.18) // Etwas leiser skaliert
                        val shortVal = (sample.coerceIn(-0.95, 0.95) * 32767).toInt().toShort()
                        // Writes each 16-bit sample low byte first and then high byte, the
                        // little-endian order ENCODING_PCM_16BIT data uses.
                        hitSoundData[i*2] = (shortVal.toInt() and 0xff).toByte()
                        hitSoundData[i*2+1] = (shortVal.toInt() shr 8 and 0xff).toByte()
                    }

                    // MODE_STATIC with the buffer sized to the data lets the whole sound be
                    // written once and replayed from memory.
                    audioTrackHit = AudioTrack.Builder()
                        .setAudioAttributes(attr)
                        .setAudioFormat(fmt)
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .setBufferSizeInBytes(hitSoundData.size)
                        .build()
                    audioTrackHit?.write(hitSoundData, 0, hitSoundData.size)

                    // 2. WARNING SOUND (Scharfer Ton)
                    val durationWarn = 0.15
                    // 6615 samples, 0.15 s of an 880 Hz sine at half amplitude.
                    val countWarn = (sampleRate * durationWarn).toInt()
                    warningSoundData = ByteArray(countWarn * 2)
                    for (i in 0 until countWarn) {
                        val t = i.toDouble() / sampleRate
                        val sample = Math.sin(2 * Math.PI * 880.0 * t)
                        val shortVal = (sample * 0.5 * 32767).toInt().toShort()
                        warningSoundData[i*2] = (shortVal.toInt() and 0xff).toByte()
                        warningSoundData[i*2+1] = (shortVal.toInt() shr 8 and 0xff).toByte()
                    }

                    audioTrackWarning = AudioTrack.Builder()
                        .setAudioAttributes(attr)
                        .setAudioFormat(fmt)
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .setBufferSizeInBytes(warningSoundData.size)
                        .build()
                    audioTrackWarning?.write(warningSoundData, 0, warningSoundData.size)

                } catch (e: Exception) {
                    // Ignore
                }
                // Tracks built after releaseResources ran are released here.
                synchronized(audioLock) { if (audioReleased) { releaseResources(); audioTrackHit = null; audioTrackWarning = null } }
            }.start()
        }

        /**
         * Calling stop and then reloadStaticData rewinds the static buffer, so each hit restarts
         * the sound from its start even while the last one is still playing. Exceptions are
         * swallowed, so a track in a bad state stays silent.
         */
        private fun playHitSound() {
            try {
                audioTrackHit?.let {
                    it.stop()
                    it.reloadStaticData()
                    it.play()
                }
            } catch (e: Exception) {}
        }

        /**
         * Same restart pattern; the timer calls it once per tick during the last ten seconds.
         */
        private fun playWarningSound() {
            try {
                audioTrackWarning?.let {
                    it.stop()
                    it.reloadStaticData()
                    it.play()
                }
            } catch (e: Exception) {}
        }

        // Stoppt den Timer und gibt die AudioTracks frei
        fun releaseResources() {
            timerHandler.removeCallbacks(timerRunnable)
            // The flag set under the lock tells a build thread that is still running to release
            // the tracks it creates afterwards; null tracks are skipped by the safe calls.
            synchronized(audioLock) { audioReleased = true; audioTrackHit?.release(); audioTrackWarning?.release() }
        }

        // --- DRAWING HELPER ---
        private fun draw3DButton(canvas: Canvas, rect: RectF, color: Int, text: String) {
            // Draws three round rects: a darkened full rect as the shadow, a lightened face shrunk
            // 10 px on the right and bottom, then the base colour inset 5 px inside it.
            buttonPaint.color = ColorUtils.blendARGB(color, Color.BLACK, 0.5f)
            canvas.drawRoundRect(rect, 30f, 30f, buttonPaint)

            val face = RectF(rect.left, rect.top, rect.right - 10f, rect.bottom - 10f)
            buttonPaint.color = ColorUtils.blendARGB(color, Color.WHITE, 0.3f)
            canvas.drawRoundRect(face, 30f, 30f, buttonPaint)

            buttonPaint.color = color
            val inset = 10f / 2
            canvas.drawRoundRect(face.left + inset, face.top + inset, face.right - inset, face.bottom - inset, 30f, 30f, buttonPaint)

            val fontMetrics = btnTextPaint.fontMetrics
            val textHeight = fontMetrics.descent - fontMetrics.ascent
            // Moves the baseline so the text's vertical middle meets the face centre. Example:
            // ascent -46 and descent 12 give height 58 and offset 17.
            val textOffset = (textHeight / 2) - fontMetrics.descent
            canvas.drawText(text, face.centerX(), face.centerY() + textOffset, btnTextPaint)
        }

        /**
         * Each frame clears, updates, draws the timer, the wheel with its knives, the flying knife
         * and HUD, particles and the overlay, then requests another frame. Motion is measured per
         * frame, not per elapsed time.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            canvas.drawRect(0f, 0f, screenW, screenH, bgPaint)

            if (!isGameOver) {
                // Only a running game updates, so the wheel, knife and particles freeze under the
                // game-over overlay.
                updateGame()
            }

            // 1. TIMER ANZEIGEN
            val minutes = (timeLeftMillis / 1000) / 60
            val seconds = (timeLeftMillis / 1000) % 60
            // Example: 75000 ms gives 1 minute and 15 seconds, shown as 01:15.
            val timeString = String.format("%02d:%02d", minutes, seconds)
            canvas.drawText(timeString, centerX, timerY, timerPaint)

            // 2. DREHSCHEIBE ZEICHNEN
            canvas.save()
            // Rotating about the wheel centre makes everything drawn until the matching restore
            // turn with the wheel.
            canvas.rotate(wheelAngle, centerX, targetY)

            // Scheibe (Holz)
            woodBodyPaint.color = COL_WOOD_DARK
            canvas.drawCircle(centerX, targetY, targetRadius, woodBodyPaint)

            // Maserung / Ringe
            val faceR = targetRadius * 0.95f
            canvas.drawCircle(centerX, targetY, faceR, woodFacePaint)

            // Innere Ringe für Holzoptik
            for (i in 1..4) {
                // Ring radii are 0.82, 0.64, 0.46 and 0.28 of faceR.
                val rRad = faceR * (1f - i * 0.18f)
                canvas.drawCircle(centerX, targetY, rRad, woodRingPaint)
            }

            // Steckende Messer zeichnen
            for (angle in stuckKnives) {
                canvas.save()
                // Hier: Eingebohrt und leicht raus schauen
                canvas.rotate(angle - 90f, centerX, targetY)
                // With stuck set, the handle points outward from the rim and only a 5 px stub of
                // blade shows inward.
                drawKnife(canvas, centerX, targetY + faceR, true)
                canvas.restore()
            }

            canvas.restore()

            // 3. AKTIVES MESSER (Wird geworfen)
            if (!isGameOver) {
                // Resolving the sentinel here places a new knife at the spawn point on the first
                // frame after the previous one sticks or the game resets.
                if (activeKnifeY == -1f) activeKnifeY = knifeSpawnY
                drawKnife(canvas, centerX, activeKnifeY, false)

                // 4. UI ELEMENTE
                canvas.drawText("$score", centerX, scoreY, scorePaint)
                canvas.drawText("LEVEL $level", centerX, scoreY + 80f, levelTextPaint)
                drawAmmo(canvas)
            }

            // 5. PARTIKEL (Splitter)
            for (p in particles) {
                particlePaint.color = p.color
                // Life 1 maps to alpha 255; losing 0.05 per frame, a chip fades over 20 frames.
                particlePaint.alpha = (p.life * 255).toInt()
                canvas.drawRect(p.x, p.y, p.x+p.size, p.y+p.size, particlePaint)
            }

            // 6. GAME OVER SCREEN
            if (isGameOver) {
                canvas.drawColor(COL_OVERLAY)
                canvas.drawText("GAME OVER", centerX, centerY - 150f, gameOverTitlePaint)
                canvas.drawText("Final Score: $score", centerX, centerY - 50f, gameOverScorePaint)
                draw3DButton(canvas, restartBtnRect, COL_BTN_RESTART, "TRY AGAIN")
                draw3DButton(canvas, backBtnRect, COL_BTN_BACK, "BACK")
            }

            // Requesting a redraw from inside onDraw keeps frames coming for as long as the view
            // is shown.
            invalidate()
        }

        /**
         * Draws one 10x50 px bar per remaining knife, stacked upward from 80 px above the bottom
         * in 60 px steps.
         */
        private fun drawAmmo(c: Canvas) {
            val hSize = 50f
            val spacing = 60f
            val startX = 60f
            var curY = screenH - 80f
            for (i in 0 until knivesLeft) {
                c.drawRect(startX - 5f, curY - hSize, startX + 5f, curY, ammoActivePaint)
                curY -= spacing
            }
        }

        /**
         * y marks where blade meets handle: the handle takes 35% of knifeH below it, and the blade
         * takes 65% above it plus a 40 px point.
         */
        private fun drawKnife(c: Canvas, x: Float, y: Float, stuck: Boolean) {
            val handleLen = knifeH * 0.35f
            val bladeLen = knifeH * 0.65f

            if (stuck) {
                val halfW = knifeW/2
                // Griff
                c.drawRect(x - halfW, y, x + halfW, y + handleLen, handlePaint)

                // Klinge (Kurz, steckt fest)
                c.drawRect(x - halfW, y - 5f, x + halfW, y, bladePaint)

            } else {
                // FLIEGEND (Auf den Kreis zu)
                val halfW = knifeW/2
                // Klinge
                c.drawRect(x - halfW, y, x + halfW, y - bladeLen, bladePaint)
                val path = Path()
                path.moveTo(x - halfW, y - bladeLen)
                path.lineTo(x + halfW, y - bladeLen)
                path.lineTo(x, y - bladeLen - 40f) // Spitze nach OBEN
                path.close()
                c.drawPath(path, bladePaint)

                // Griff
                c.drawRect(x - halfW, y, x + halfW, y + handleLen, handlePaint)
            }
        }

        private fun updateGame() {
            // Scheibe drehen
            wheelAngle = (wheelAngle + rotationSpeed) % 360f

            if (isFlying) {
                // Moves 5% of screen height per frame. Example at 2340 px: 117 px per frame from
                // 1872 reaches the wheel's bottom at 1089 after 7 frames.
                activeKnifeY -= screenH * 0.05f // Flugspeed

                // COLLISION CHECK
                // Ziel ist bei targetY Höhe (oben)
                if (activeKnifeY <= targetY + targetRadius) {

                    // Winkel prüfen
                    // Mitte des Messers ist bei CenterX gegen TargetMitte.
                    // True Winkel des Messers (Lokal 0 ist oben)
                    var hitAngle = (90f - wheelAngle) % 360f
                    if (hitAngle < 0) hitAngle += 360f

                    var hit = false
                    for (stuckAngle in stuckKnives) {
                        val diff = Math.abs(stuckAngle - hitAngle)
                        // The check wraps around 0/360: 355 against 5 gives a diff of 350, and 360
                        // - 350 = 10 < 12, so it counts as a hit.
                        if (diff < 12f || (360f - diff) < 12f) {
                            hit = true
                            break
                        }
                    }

                    if (hit) {
                        isGameOver = true
                    } else {
                        playHitSound()
                        stuckKnives.add(hitAngle)
                        score += 10
                        spawnWoodChips(hitAngle)
                        // A stuck knife uses up one knife; reaching zero starts the next level
                        // below.
                        knivesLeft--
                        isFlying = false
                        activeKnifeY = -1f

                        if (knivesLeft == 0) {
                            level++
                            knivesLeft = 5 + (level / 2)
                            stuckKnives.clear()
                            // Speed grows by 0.5 degree per frame each level (level 2 gives 4)
                            // with a random sign.
                            rotationSpeed = (3f + (level * 0.5f)) * (if (Math.random() > 0.5) 1 else -1)

                            // Adds level - 1 blockers, at most 5, at random angles: level 2 gets 1
                            // and level 6 and up get 5.
                            val blockCount = (level-1).coerceAtMost(5)
                            for (i in 0 until blockCount) stuckKnives.add((Math.random() * 360).toFloat())
                        }
                    }
                }
            }

            // Partikel
            val iterator = particles.iterator()
            while (iterator.hasNext()) {
                val p = iterator.next()
                p.x += p.vx
                p.y += p.vy
                p.vy += 1.5f
                p.life -= 0.05f
                if (p.life <= 0f) iterator.remove()
            }
        }

        private fun spawnWoodChips(angle: Float) {
            // Wheel-local angle plus wheelAngle is 90 degrees at the moment of impact, so chips
            // start at the wheel's lowest point.
            val rad = Math.toRadians((angle + wheelAngle).toDouble())
            val sx = centerX + (targetRadius * Math.cos(rad)).toFloat()
            val sy = targetY + (targetRadius * Math.sin(rad)).toFloat()
            for (i in 0 until 8) {
                // Splitter beim Einschlag spawnen
                val movSpd = 10f + (Math.random().toFloat() * 20f)
                // Spreads each chip's direction by up to ±0.75 rad around the impact angle, with
                // speed from 10 to 30 px per frame.
                val jit = (Math.random() - 0.5) * 1.5
                particles.add(WoodParticle(sx, sy, (Math.cos(rad+jit)*movSpd).toFloat(), (Math.sin(rad+jit)*movSpd).toFloat(), 1f, (10f + Math.random()*15f).toFloat(), if(Math.random()>0.5) COL_WOOD_LIGHT else COL_WOOD_DARK))
            }
        }

        /**
         * Reacts only to ACTION_DOWN; returning true keeps the gesture's later events coming to
         * this view.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (isGameOver) {
                    if (restartBtnRect.contains(event.x, event.y)) resetGame()
                    else if (backBtnRect.contains(event.x, event.y)) (context as Activity).finish()
                } else {
                    // A tap while a knife is already flying is ignored.
                    if (!isFlying) isFlying = true
                }
            }
            return true
        }

        /**
         * Restores the starting state; wheelAngle is not reset, so the wheel goes on from where it
         * stopped.
         */
        private fun resetGame() {
            score = 0; level = 1; knivesLeft = 7; stuckKnives.clear(); particles.clear()
            rotationSpeed = 3f; isFlying = false; activeKnifeY = -1f; isGameOver = false

            timeLeftMillis = 2 * 60 * 1000
            timerPaint.color = Color.YELLOW
            // Removing pending callbacks first keeps a single timer chain, so a tick still queued
            // cannot run alongside the new one.
            timerHandler.removeCallbacks(timerRunnable)
            timerHandler.post(timerRunnable)

            invalidate()
        }
    }
}
