/*
 * Drives the three practice games as Robolectric activities on a 360 by 800 dp screen, through the
 * shared play helpers. Most tests play to game over, restart with TRY AGAIN and check the fresh
 * frame. Others close the screen and check that the game stops drawing or releases its audio. The
 * last signs in, opens the practice lobby from More, taps its six buttons and checks the started
 * activities in tap order.
 */
package com.ralvivel.user.Games

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioTrack
import android.view.View
import com.ralvivel.user.R
import com.ralvivel.user.RawCode.rawBlockPuzzle
import com.ralvivel.user.RawCode.rawKnifeHit
import com.ralvivel.user.RawCode.rawSnake
import com.ralvivel.user.openFromMore
import com.ralvivel.user.signIn
import com.ralvivel.user.tapEach
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class PracticeGamesTest {
    @Test
    fun snakeEatsRunsIntoItselfAndTriesAgain() {
        val view = Robolectric.buildActivity(Snake::class.java).setup().get().gameView
        view.playSnakeUntilItScores(20) // a snake of five: one of four steps onto its leaving tail
        view.runSnakeIntoItself { "GAME OVER" in view.frame() }
        // The game-over frame still carries the round's score, and its Final Score line must show
        // the same number.
        assertTrue("Final Score: ${score(view.frame())}" in view.frame())

        view.tapLabel("TRY AGAIN")
        val round = view.frame()
        assertEquals(0, score(round))
        assertFalse("GAME OVER" in round)
    }

    @Test
    fun snakeOfFourMovesOntoTheCellItsTailLeaves() {
        val view = Robolectric.buildActivity(Snake::class.java).setup().get().gameView
        view.circleBehindItsTail { "GAME OVER" in view.frame() }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun snakeStopsMovingOnceItsScreenCloses() {
        val controller = Robolectric.buildActivity(Snake::class.java).setup()
        val view = controller.get().gameView
        val start = view.picture()
        tick(300)
        // 300 ms of looper time moves the snake, so the two pictures differ.
        assertFalse(start.sameAs(view.picture()))
        controller.destroy()
        val closed = view.picture()
        // After destroy, a further 1000 ms must leave every pixel as it was.
        tick(1000)
        assertTrue(closed.sameAs(view.picture()))
    }

    /** The frame's pixels. */
    private fun View.picture() = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }

    @Test
    fun knifeHitScoresEndsOnAStuckKnifeAndTriesAgain() {
        val view = Robolectric.buildActivity(KnifeHit::class.java).setup().get().gameView
        view.throwTwoKnivesAtOneSpot { "GAME OVER" in view.frame() }
        assertTrue("Final Score: 10" in view.frame())

        view.tapLabel("TRY AGAIN")
        val round = view.frame()
        // A fresh Knife Hit frame draws only the score and the level, so the whole text list is
        // compared.
        assertEquals(listOf("0", "LEVEL 1"), round)
    }

    @Test
    fun knifeHitChipsFlyFromTheWheelsBottom() {
        Robolectric.buildActivity(KnifeHit::class.java).setup().get().gameView.assertChipsFlyFromTheWheelsBottom()
    }

    @Test
    fun knifeHitFreesItsSoundWhenItsScreenCloses() {
        withWrittenTracks { tracks ->
            val controller = Robolectric.buildActivity(KnifeHit::class.java).setup()
            // The sound is written on a thread outside the looper, so the test waits in real time
            // before closing.
            awaitTrue { tracks.isNotEmpty() }
            controller.destroy()
            // Exactly one track was written, and destroying the activity must leave it released
            // (uninitialized).
            assertEquals(listOf(AudioTrack.STATE_UNINITIALIZED), tracks.map { it.state })
        }
    }

    @Test
    fun blockPuzzleScoresAPieceEndsAtTwoMinutesTriesAgainAndGoesBack() {
        val activity = Robolectric.buildActivity(BlockPuzzle::class.java).setup().get()
        val view = activity.gameView
        view.dropAPieceOnTheBoard()
        val score = score(view.frame())
        assertTrue(score > 0)
        // 120 000 ms of looper time runs out the two-minute round, and the final score equals the
        // one earned by the drop.
        tick(120_000)
        assertTrue(view.frame().containsAll(listOf("00:00", "GAME OVER", "Final Score: $score")))

        view.tapLabel("TRY AGAIN")
        val round = view.frame()
        assertEquals(0, score(round))
        assertFalse("GAME OVER" in round)
        // A second round is run out so that BACK is drawn again, and tapping it finishes the
        // activity.
        tick(120_000)
        view.tapLabel("BACK")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun thePracticeLobbyFromMoreStartsEachGameAndItsTimedVersion() {
        signIn()
        val started = openFromMore(R.id.practiceGames)
            .tapEach(R.id.playfst, R.id.playscnd, R.id.playthrd, R.id.playfourth, R.id.playfifth, R.id.playthrds)
        // Compared by class name in tap order: the three practice games, then their RawCode
        // versions.
        assertEquals(listOf(Snake::class.java, KnifeHit::class.java, BlockPuzzle::class.java,
            rawSnake::class.java, rawKnifeHit::class.java, rawBlockPuzzle::class.java).map { it.name },
            started.map { it.component!!.className })
    }
}
