package com.ralvivel.user.RawCode

import com.ralvivel.user.Games.dropAPieceOnTheBoard
import com.ralvivel.user.Games.frame
import com.ralvivel.user.Games.gameView
import com.ralvivel.user.Games.playSnakeUntilItEats
import com.ralvivel.user.Games.runSnakeIntoItself
import com.ralvivel.user.Games.score
import com.ralvivel.user.Games.tap
import com.ralvivel.user.Games.tapLabel
import com.ralvivel.user.Games.tick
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
class RawGamesTest {
    @Test
    fun rawSnakeEatsRunsIntoItselfAndTriesAgain() {
        val view = Robolectric.buildActivity(rawSnake::class.java).setup().get().gameView
        view.playSnakeUntilItEats()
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
        assertEquals(10, score((1..20).map { view.frame() }.last()))
        tick(120_000)
        assertTrue(view.frame().containsAll(listOf("00:00", "GAME OVER", "Final Score: 10")))

        view.tapLabel("TRY AGAIN")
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
        assertEquals(listOf("02:00", "SCORE", "0"), round)
    }
}
