package com.ralvivel.user.Games

import android.app.Activity
import android.graphics.Canvas
import android.graphics.RectF
import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

/*
 * Playing a game view as the player and the display do, for the practice and solo game tests: touches
 * go to the view, the main looper's clock runs the game's loops and timers, and each draw is one frame
 * whose texts (score, GAME OVER, the buttons) are read from Robolectric's recording canvas, so the
 * test classes that use these run in GraphicsMode LEGACY.
 */

internal val Activity.gameView: View get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

internal fun tick(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

private fun View.record() = shadowOf(Canvas().also { draw(it) })

/** Draws one frame and returns the texts in it. */
internal fun View.frame(): List<String> = record().let { c -> (0 until c.textHistoryCount).map { c.getDrawnTextEvent(it).text } }

/** The score on screen: the number under "SCORE", or in Knife Hit the one above "LEVEL n". */
internal fun score(texts: List<String>): Int {
    val label = texts.indexOf("SCORE")
    return (if (label >= 0) texts[label + 1] else texts[texts.indexOfFirst { it.startsWith("LEVEL") } - 1]).toInt()
}

private fun View.touch(action: Int, x: Float, y: Float) {
    val event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0)
    dispatchTouchEvent(event)
    event.recycle()
}

internal fun View.tap(x: Float, y: Float) { touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x, y) }

private fun View.swipe(dx: Float, dy: Float) {
    val x = width / 2f; val y = height / 4f
    touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_UP, x + dx, y + dy)
}

/** Taps where the frame draws [label] (the game-over buttons are drawn on the canvas). */
internal fun View.tapLabel(label: String) {
    val c = record()
    val text = (0 until c.textHistoryCount).map { c.getDrawnTextEvent(it) }.first { it.text == label }
    tap(text.x, text.y)
}

/** Steers the snake right along a row, then one row down, over the whole (wrapping) board until it eats. */
internal fun View.playSnakeUntilItEats() {
    repeat(30) {
        repeat(30) { tick(100); if (score(frame()) > 0) return }
        swipe(0f, 100f); tick(100); if (score(frame()) > 0) return
        swipe(100f, 0f)
    }
    fail("the snake found no food")
}

/** Moves down, left, up and right, a cell each: the head comes back onto a snake of five or more. */
internal fun View.runSnakeIntoItself(over: () -> Boolean) {
    for (turn in 0 until 8) {
        val (dx, dy) = listOf(0f to 100f, -100f to 0f, 0f to -100f, 100f to 0f)[turn % 4]
        swipe(dx, dy); tick(100)
        if (over()) return
    }
    fail("the snake did not run into itself")
}

/**
 * A snake of four steered down, left, up and right, twice: each up and right enters the cell its tail leaves. New
 * food that lands on the way makes it five long, when it may rightly run into itself: only a game over at the score
 * it had at four long counts.
 */
internal fun View.circleBehindItsTail(over: () -> Boolean) {
    playSnakeUntilItEats()
    val four = score(frame())
    val circled = assertThrows(AssertionError::class.java) { runSnakeIntoItself { over() && score(frame()) == four } }
    assertEquals("the snake did not run into itself", circled.message)
}

/** Throws a knife at the practice wheel, whose centre is 35% down the screen and radius a quarter of the width: its chips fly from the bottom. */
internal fun View.assertChipsFlyFromTheWheelsBottom() {
    frame()
    tap(width / 2f, height * 0.9f)
    val chips = (1..20).map { woodChips() }.first { it.isNotEmpty() }
    val bottom = height * 0.35f + width * 0.25f
    assertTrue(chips.all { abs(it.centerX() - width / 2f) < 40 && it.centerY() > bottom })
}

/** Once the thrown knife lands (the score leaves 0), the eight chips drawn last lie under the wheel (the frame's first circle), below its middle. */
internal fun View.assertChipsBurstBelowTheWheelOnceTheKnifeLands() {
    for (i in 0 until 30) {
        val drawn = record()
        if (score((0 until drawn.textHistoryCount).map { drawn.getDrawnTextEvent(it).text }) == 0) continue
        val wheel = drawn.getDrawnCircle(0)
        val chips = (1..8).map { drawn.getDrawnRect(drawn.rectPaintHistoryCount - it) }
        assertTrue(chips.all { abs(it.rect.centerX() - wheel.centerX) < 40 && it.top > wheel.centerY + wheel.radius / 2 })
        return
    }
    fail("the knife did not land")
}

/** The wood chips in the frame (squares in the wheel's two browns). */
private fun View.woodChips(): List<RectF> = record().let { c ->
    (0 until c.rectPaintHistoryCount).map { c.getDrawnRect(it) }
        .filter { (it.paint.color and 0xFFFFFF) in listOf(0x795548, 0x3E2723) }.map { it.rect }
}

/** Throws a knife, lets the log turn once (120 frames at 3 degrees), and throws the next into the same spot. */
internal fun View.throwTwoKnivesAtOneSpot(over: () -> Boolean) {
    frame()
    tap(width / 2f, height * 0.9f)
    assertEquals(10, score((1..120).map { frame() }.last()))
    tap(width / 2f, height * 0.9f)
    repeat(30) { frame(); if (over()) return }
    fail("the second knife did not hit the first")
}

/**
 * Drags a tray piece (the middle one unless told) onto the board: the board where its outline is drawn, the
 * tray where the game deals it (a cell and a half under the board, each piece 100 px left of its third's centre).
 */
internal fun View.dropAPieceOnTheBoard(slot: Int = 1, at: Int = 2) {
    val outline = record().getDrawnRect(0) // 8 px outside the board's 8 x 8 cells
    val cell = (outline.right - outline.left - 16f) / 8
    val boardX = outline.left + 8f; val boardY = outline.top + 8f
    val x = slot * width / 3f + width / 6f - 95f; val y = boardY + 9.5f * cell + 5f
    // Dropped with its corner on cell (at, at), where any piece fits on an empty 3 x 3; the game holds it
    // 150 px above the finger.
    val toX = boardX + at * cell + 5f; val toY = boardY + at * cell + 155f
    touch(MotionEvent.ACTION_DOWN, x, y); touch(MotionEvent.ACTION_MOVE, toX, toY); touch(MotionEvent.ACTION_UP, toX, toY)
}

/** Steers as [playSnakeUntilItEats] does until the score reaches [points]: a snake that has eaten eats again. */
internal fun View.playSnakeUntilItScores(points: Int) {
    repeat(30) {
        repeat(30) { tick(100); if (score(frame()) >= points) return }
        swipe(0f, 100f); tick(100); if (score(frame()) >= points) return
        swipe(100f, 0f)
    }
    fail("the snake found no food")
}

/** Runs [block] with the audio tracks that games write meanwhile; [onWrite] runs on the writing thread after each write. */
internal fun withWrittenTracks(onWrite: (List<AudioTrack>) -> Unit = {}, block: (List<AudioTrack>) -> Unit) {
    val tracks = CopyOnWriteArrayList<AudioTrack>()
    val listener = ShadowAudioTrack.OnAudioDataWrittenListener { track, _, _ -> tracks += track; onWrite(tracks) }
    ShadowAudioTrack.addAudioDataListener(listener)
    try {
        block(tracks)
    } finally {
        ShadowAudioTrack.removeAudioDataListener(listener)
    }
}

/** Waits up to 5 s of real time, as the games' audio threads run outside the looper, for [condition]. */
internal fun awaitTrue(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
    assertTrue(condition())
}
