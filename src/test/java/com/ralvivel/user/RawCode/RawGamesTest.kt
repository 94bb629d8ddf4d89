/*
 * Plays the timed RawCode versions of the three games with the same helpers as the practice tests,
 * adding the checks the two-minute clock needs: 02:00 at the start, 00:00 at the end, and a round
 * restarted by TRY AGAIN. Other tests close the screen and check that the clock stops and that
 * every audio track ends released, including one built while the screen was closing. Two drag
 * tests send raw touch events, a cancel and a drag held across the round's end, and check that
 * neither places a piece. The pixel test switches to NATIVE graphics; the rest read drawn text in
 * LEGACY.
 */
package com.ralvivel.user.RawCode

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.media.AudioTrack
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.ralvivel.user.Games.assertChipsFlyFromTheWheelsBottom
import com.ralvivel.user.Games.awaitTrue
import com.ralvivel.user.Games.circleBehindItsTail
import com.ralvivel.user.Games.dropAPieceOnTheBoard
import com.ralvivel.user.Games.frame
import com.ralvivel.user.Games.gameView
import com.ralvivel.user.Games.playSnakeUntilItScores
import com.ralvivel.user.Games.runSnakeIntoItself
import com.ralvivel.user.Games.score
import com.ralvivel.user.Games.tap
import com.ralvivel.user.Games.tapLabel
import com.ralvivel.user.Games.tick
import com.ralvivel.user.Games.withWrittenTracks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class RawGamesTest {
    @Test
    fun rawSnakeEatsRunsIntoItselfAndTriesAgain() {
        val view = Robolectric.buildActivity(rawSnake::class.java).setup().get().gameView
        view.playSnakeUntilItScores(20) // a snake of five: one of four steps onto its leaving tail
        view.runSnakeIntoItself { "GAME OVER" in view.frame() }
        assertTrue("Final Score: ${score(view.frame())}" in view.frame())

        view.tapLabel("TRY AGAIN")
        val round = view.frame()
        assertEquals(0, score(round))
        assertTrue("02:00" in round)
        assertFalse("GAME OVER" in round)
    }

    @Test
    fun rawKnifeHitScoresEndsAtTwoMinutesAndTriesAgain() {
        val view = Robolectric.buildActivity(rawKnifeHit::class.java).setup().get().gameView
        view.frame()
        view.tap(view.width / 2f, view.height * 0.9f)
        // The knife lands within 20 frames and scores 10, the same as one knife in the practice
        // game.
        assertEquals(10, score((1..20).map { view.frame() }.last()))
        tick(120_000)
        assertTrue(view.frame().containsAll(listOf("00:00", "GAME OVER", "Final Score: 10")))

        view.tapLabel("TRY AGAIN")
        // A restarted round draws the clock first, then the score and the level.
        assertEquals(listOf("02:00", "0", "LEVEL 1"), view.frame())
    }

    @Test
    fun rawBlockPuzzleScoresAPieceEndsAtTwoMinutesAndTriesAgain() {
        val view = Robolectric.buildActivity(rawBlockPuzzle::class.java).setup().get().gameView
        view.dropAPieceOnTheBoard()
        val score = score(view.frame())
        assertTrue(score > 0)
        tick(120_000)
        assertTrue(view.frame().containsAll(listOf("GAME OVER", "Final Score: $score")))

        view.tapLabel("TRY AGAIN")
        val round = view.frame()
        // The restarted board draws only the full clock, the label and a zero score.
        assertEquals(listOf("02:00", "SCORE", "0"), round)
    }

    @Test
    fun rawSnakeOfFourMovesOntoTheCellItsTailLeaves() {
        val view = Robolectric.buildActivity(rawSnake::class.java).setup().get().gameView
        view.circleBehindItsTail { "GAME OVER" in view.frame() }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun rawSnakeKeepsItsWayWhenTheRestartTapLifts() {
        val view = Robolectric.buildActivity(rawSnake::class.java).setup().get().gameView
        // The first round is run out so that the game-over screen and its button are drawn.
        tick(120_000)
        // TRY AGAIN is drawn 100 to 220 px below the centre.
        view.tap(view.width / 2f, view.height / 2f + 160f)
        val start = view.picture()
        // 50 ms after the restart, the two pictures differ by the snake's first step.
        tick(50)
        // The head is the only white square on the board: it moves one cell to the right.
        val moved = view.picture()
        val head = whiteIn(moved, start); val left = whiteIn(start, moved)
        // More than 25 px sideways and under 5 px up or down means one step to the right, in the
        // direction the snake kept through the restart tap.
        assertTrue(head.x - left.x > 25f && abs(head.y - left.y) < 5f)
    }

    /** The frame's pixels. */
    private fun View.picture() = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }

    /** The centre of the white pixels of [a] that are not white in [b], below the score (the top quarter). */
    private fun whiteIn(a: Bitmap, b: Bitmap): PointF {
        // Pixels are read row by row, so index i lies at x = i % width, y = i / width; for
        // example, index 1000 of a 360-wide bitmap is x 280, y 2.
        val pa = IntArray(a.width * a.height).also { a.getPixels(it, 0, a.width, 0, 0, a.width, a.height) }
        val pb = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        // With a as the later picture this keeps the head's new cell, and with a as the earlier
        // one the cell it left.
        val points = pa.indices.filter { it / a.width > a.height / 4 && pa[it] == Color.WHITE && pb[it] != Color.WHITE }
        // An empty set averages to NaN, and every comparison with NaN in the test is false.
        return PointF(points.map { it % a.width }.average().toFloat(), points.map { it / a.width }.average().toFloat())
    }

    @Test
    fun rawKnifeHitChipsFlyFromTheWheelsBottom() {
        Robolectric.buildActivity(rawKnifeHit::class.java).setup().get().gameView.assertChipsFlyFromTheWheelsBottom()
    }

    @Test
    fun rawKnifeHitStopsItsClockAndFreesItsSoundsWhenItsScreenCloses() {
        withWrittenTracks { tracks ->
            val controller = Robolectric.buildActivity(rawKnifeHit::class.java).setup()
            val view = controller.get().gameView
            // The game writes two tracks, and the test waits for both in real time before it reads
            // the frame.
            awaitTrue { tracks.size == 2 }
            // The clock is the first text drawn.
            val time = view.frame().first()
            controller.destroy()
            tick(5000)
            // 5000 ms of looper time after destroy must leave the clock text unchanged.
            assertEquals(time, view.frame().first())
            // Both tracks must end released.
            assertEquals(List(2) { AudioTrack.STATE_UNINITIALIZED }, tracks.map { it.state })
        }
    }

    @Test
    fun rawSnakeFreesTheSoundsItBuildsAfterItsScreenClosed() = soundsBuiltAfterClosingAreFreed(rawSnake::class.java)

    @Test
    fun rawBlockPuzzleFreesTheSoundsItBuildsAfterItsScreenClosed() = soundsBuiltAfterClosingAreFreed(rawBlockPuzzle::class.java)

    /** The screen closes while the game's audio thread writes its first track; the second, built after, is freed too. */
    private fun soundsBuiltAfterClosingAreFreed(game: Class<out Activity>) {
        // The latch holds the audio thread inside its first write until the activity is destroyed,
        // so the second track is built only after the screen closed.
        val closed = CountDownLatch(1)
        // onWrite runs on the audio thread, which waits up to 5 s on the latch once one track is
        // written.
        withWrittenTracks({ tracks -> if (tracks.size == 1) closed.await(5, TimeUnit.SECONDS) }) { tracks ->
            Robolectric.buildActivity(game).setup().destroy()
            closed.countDown()
            // The wait lasts until the second track exists and both are released.
            awaitTrue { tracks.size == 2 && tracks.all { it.state == AudioTrack.STATE_UNINITIALIZED } }
        }
    }

    @Test
    fun rawBlockPuzzleMovesNoPieceAfterACancelledDrag() {
        val view = Robolectric.buildActivity(rawBlockPuzzle::class.java).setup().get().gameView
        val (piece, spot) = view.pieceAndSpot()
        view.touch(MotionEvent.ACTION_DOWN, piece); view.touch(MotionEvent.ACTION_MOVE, spot)
        // Cancelling the drag must drop the held piece without placing it.
        view.touch(MotionEvent.ACTION_CANCEL, spot)
        // A drag that starts on the empty board corner holds no piece.
        view.touch(MotionEvent.ACTION_DOWN, view.boardCell(7.5f)); view.touch(MotionEvent.ACTION_MOVE, spot)
        view.touch(MotionEvent.ACTION_UP, spot)
        // A placed piece scores, so 0 shows that neither drag put a piece down.
        assertEquals(0, score(view.frame()))
    }

    @Test
    fun rawBlockPuzzleRestartedAfterTimeRanOutOnAHeldPieceHoldsNone() {
        val view = Robolectric.buildActivity(rawBlockPuzzle::class.java).setup().get().gameView
        val (piece, spot) = view.pieceAndSpot()
        view.touch(MotionEvent.ACTION_DOWN, piece); view.touch(MotionEvent.ACTION_MOVE, spot)
        // The round runs out while the piece is held, so the lift that follows lands on the
        // game-over screen.
        tick(120_000)
        view.touch(MotionEvent.ACTION_UP, spot)
        // The finger slides from TRY AGAIN onto the board before it lifts.
        val restart = view.texts().first { it.text == "TRY AGAIN" }.let { PointF(it.x, it.y) }
        view.touch(MotionEvent.ACTION_DOWN, restart); view.touch(MotionEvent.ACTION_MOVE, spot)
        view.touch(MotionEvent.ACTION_UP, spot)
        // The slide from TRY AGAIN onto the board restarted the round but placed nothing.
        assertEquals(listOf("02:00", "SCORE", "0"), view.frame())
        // The SCORE label is back at its in-game size.
        assertEquals(40f, view.texts().first { it.text == "SCORE" }.paint.textSize)
    }

    private fun View.texts() = shadowOf(Canvas().also { draw(it) }).let { c -> (0 until c.textHistoryCount).map { c.getDrawnTextEvent(it) } }

    /** The board point [cells] cells right of and below its top-left corner. */
    private fun View.boardCell(cells: Float): PointF {
        val outline = shadowOf(Canvas().also { draw(it) }).getDrawnRect(0) // 8 px outside the board's 8 x 8 cells
        // An outline 336 px wide gives (336 - 16) / 8 = 40 px per cell.
        val cell = (outline.right - outline.left - 16f) / 8
        // The value 7.5 gives the middle of the bottom-right cell.
        return PointF(outline.left + 8f + cells * cell, outline.top + 8f + cells * cell)
    }

    /** The middle tray piece and the finger's point to drop it on cell (2, 2), as dropAPieceOnTheBoard does. */
    private fun View.pieceAndSpot(): Pair<PointF, PointF> {
        val corner = boardCell(0f); val cell = boardCell(1f).x - corner.x
        // The middle slot's x in dropAPieceOnTheBoard, width / 3 + width / 6 - 95, reduces to
        // width / 2 - 95.
        val piece = PointF(width / 2f - 95f, corner.y + 9.5f * cell + 5f)
        return piece to PointF(corner.x + 2 * cell + 5f, corner.y + 2 * cell + 155f)
    }

    /**
     * This matches GamePlay's private touch: down time 0, the current uptime as event time, and
     * the event recycled after dispatch.
     */
    private fun View.touch(action: Int, at: PointF) {
        val event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at.x, at.y, 0)
        dispatchTouchEvent(event)
        event.recycle()
    }
}
