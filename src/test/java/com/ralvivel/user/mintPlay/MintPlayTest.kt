/*
 * Plays the three mint match games end to end: matchmaking with a 5-mint entry fee, the game
 * screen, and ResultActivity3. The rival's moves are made through asRival, and match() reads the
 * match document. searchToGame builds the matchmaking activity, lets the rival join or be waiting
 * already, runs the countdown and builds the game activity that the app starts. playOut runs the
 * round clock and builds the result screen from the intent the game starts. Tests compare scores
 * and outcome titles, check that the clock stops while a game is paused, and cover snake moves,
 * block drops and knife drawing.
 */
package com.ralvivel.user.mintPlay

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.widget.Button
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.ralvivel.user.Games.frame
import com.ralvivel.user.Games.score
import com.ralvivel.user.R
import com.ralvivel.user.idle
import com.ralvivel.user.openFromMore
import com.ralvivel.user.signIn
import com.ralvivel.user.tapEach
import com.ralvivel.user.twoPlayer.RIVAL
import com.ralvivel.user.twoPlayer.asRival
import com.ralvivel.user.twoPlayer.backWhileSearchingCancelsTheMatch
import com.ralvivel.user.twoPlayer.board
import com.ralvivel.user.twoPlayer.cancelADragOntoTheFirstCell
import com.ralvivel.user.twoPlayer.clock
import com.ralvivel.user.twoPlayer.eatFirstFood
import com.ralvivel.user.twoPlayer.followTheTail
import com.ralvivel.user.twoPlayer.frames
import com.ralvivel.user.twoPlayer.match
import com.ralvivel.user.twoPlayer.placeFirstPiece
import com.ralvivel.user.twoPlayer.runUntilSubmitting
import com.ralvivel.user.twoPlayer.touch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class MintPlayTest {
    /**
     * The rival's findMatch request must name the same mode, fee and game as this player's search
     * for the two to be paired.
     */
    private fun findMatch(type: String) = mapOf("mode" to "COIN", "entryFee" to 5, "gameType" to type)

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Searches with a 5-mint entry fee, counts down, and opens the game the app starts. */
    private fun searchToGame(type: String, rivalJoins: Boolean): Activity {
        val search = Robolectric.buildActivity(ThreeMatchmakingActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ThreeMatchmakingActivity::class.java)
                .putExtra("GAME_TYPE", type).putExtra("ENTRY_FEE", 5L)).setup().get()
        idle()
        // When false, the rival is already waiting, so this player joins that match.
        if (rivalJoins) asRival("findMatch", findMatch(type))
        assertEquals("Opponent Found!", text(search, R.id.statusText))
        // 3,400 ms of clock covers the countdown before the game starts.
        clock(3400)
        val intent = shadowOf(search).nextStartedActivity
        assertEquals(type, intent.getStringExtra("GAME_TYPE"))
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    /** The two-minute clock ends the round; the game submits and opens ResultActivity3. */
    private fun playOut(game: Activity): Activity {
        // 120,000 ms is the full round; only after it should the game submit and start the result
        // screen.
        clock(120_000)
        val intent = shadowOf(game).nextStartedActivity
        assertEquals(ResultActivity3::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(ResultActivity3::class.java, intent).setup().get().also { idle() }
    }

    private fun shown(result: Activity) =
        listOf(R.id.titleText, R.id.myScoreText, R.id.opponentScoreText).map { text(result, it) }

    @Test
    fun snakeMintMatchShowsTheCompletedScoresAndOutcome() {
        val me = signIn()
        val snake = searchToGame("SNAKE3", rivalJoins = true) as SnakeThree
        val matchId = snake.intent.getStringExtra("MATCH_ID")!!
        // The rival joined this player's search, so this player is player1 and the rival player2,
        // at fee 5 in COIN mode.
        assertEquals(listOf(me, RIVAL, 5L, "COIN"), listOf("player1Id", "player2Id", "entryFee", "mode").map { match(matchId)[it] })

        eatFirstFood(snake)
        asRival("submitScore", mapOf("matchId" to matchId, "score" to 1000))
        val result = playOut(snake)
        val mine = match(matchId)["score1"] as Long
        // One food eaten scores at least 10; the exact value is read from the match so that the
        // shown text can be compared.
        assertTrue(mine >= 10)
        // The rival's 1000 beats that score, so the losing title shows.
        assertEquals(listOf("YOU LOST \uD83D\uDE14", "$mine", "1000"), shown(result))
        assertTrue(result.findViewById<Button>(R.id.rematchBtn).isEnabled)

        // Rematch searches again at the fee the match was found with.
        result.findViewById<Button>(R.id.rematchBtn).performClick()
        val rematch = shadowOf(result).nextStartedActivity
        // A default of -1 shows the fee is carried in the intent, not left to a default.
        assertEquals(listOf("SNAKE3", 5L), listOf(rematch.getStringExtra("GAME_TYPE"), rematch.getLongExtra("ENTRY_FEE", -1)))
    }

    @Test
    fun knifeAndBlockMintGamesWaitForTheCompletedMatch() {
        signIn()
        // Knife: this player joins the rival's match as player 2 and wins 10 to 0.
        asRival("findMatch", findMatch("KNIFE3"))
        val knife = searchToGame("KNIFE3", rivalJoins = false) as KnifeHitThree
        // The rival queued first, so the started game marks this player as player 2.
        assertFalse(knife.intent.getBooleanExtra("IS_PLAYER_1", true))
        val knifeMatch = knife.intent.getStringExtra("MATCH_ID")!!
        // A tap at the horizontal centre, low on the screen, throws one knife; the round then ends
        // 10 to 0 for this player.
        touch(knife, 540f to 1500f)
        frames(knife, 5)
        asRival("submitScore", mapOf("matchId" to knifeMatch, "score" to 0))
        assertEquals(listOf("CONGRATULATIONS \uD83C\uDF89", "10", "0"), shown(playOut(knife)))

        // Block: the result waits until the rival's score completes the match, then shows a draw.
        val block = searchToGame("BLOCK3", rivalJoins = true) as BlockPuzzleThree
        val blockMatch = block.intent.getStringExtra("MATCH_ID")!!
        placeFirstPiece(block)
        val result = playOut(block)
        val mine = match(blockMatch)["score1"] as Long
        assertTrue(mine >= 10)
        // Only this player's score is in, so the result screen waits and rematch stays disabled
        // until the rival submits.
        assertEquals("Waiting for result...", text(result, R.id.titleText))
        assertFalse(result.findViewById<Button>(R.id.rematchBtn).isEnabled)
        asRival("submitScore", mapOf("matchId" to blockMatch, "score" to mine))
        // Equal scores give the draw title, and rematch becomes available.
        assertEquals(listOf("DRAW \uD83E\uDD1D", "$mine", "$mine"), shown(result))
        assertTrue(result.findViewById<Button>(R.id.rematchBtn).isEnabled)
    }

    @Test
    fun aMintGameLeftMidRoundKeepsItsClockUntilTheUserComesBack() {
        signIn()
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        for (type in listOf("SNAKE3", "KNIFE3", "BLOCK3")) {
            val game = searchToGame(type, rivalJoins = true)
            instrumentation.callActivityOnPause(game)
            // 130 s pass while paused, longer than a round, yet nothing is submitted; after resume
            // playOut still needs a full 120 s, so the round clock stood still during the pause.
            clock(130_000)
            assertNull(shadowOf(game).nextStartedActivity)
            assertFalse(match(game.intent.getStringExtra("MATCH_ID")!!).containsKey("score1"))
            instrumentation.callActivityOnResume(game)
            playOut(game)
        }
    }

    @Test
    fun aSnakeOfFourMovesOntoTheCellItsTailLeavesAndTheBlockBoardTakesNoCancelledOrLateDrop() {
        signIn()
        val snake = searchToGame("SNAKE3", rivalJoins = true)
        eatFirstFood(snake)
        followTheTail(snake)
        // A short run after the move: the game must not have ended, so moving onto the cell the
        // tail leaves is no collision.
        clock(300)
        assertNull(shadowOf(snake).nextStartedActivity)

        // A cancelled drag, and a drop once the clock's last second has submitted the score, place nothing.
        val block = searchToGame("BLOCK3", rivalJoins = true)
        cancelADragOntoTheFirstCell(block)
        // 119 s leaves the round's last second for runUntilSubmitting.
        clock(119_000)
        runUntilSubmitting(block)
        placeFirstPiece(block)
        // Neither the cancelled drag nor the late drop scored: the board score, the SCORE extra
        // and score1 are all 0.
        assertEquals(0, score(board(block).frame()))
        assertEquals(0L, shadowOf(block).nextStartedActivity.getLongExtra("SCORE", -1))
        assertEquals(0L, match(block.intent.getStringExtra("MATCH_ID")!!)["score1"])
    }

    @Test
    fun backWhileSearchingTakesThePlayerOutOfTheQueue() = backWhileSearchingCancelsTheMatch(
        Intent(RuntimeEnvironment.getApplication(), ThreeMatchmakingActivity::class.java)
            .putExtra("GAME_TYPE", "SNAKE3").putExtra("ENTRY_FEE", 5L),
        findMatch("SNAKE3"))

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun knifeChipsFlyFromTheBottomOfTheLogWhereTheKnifeStrikes() {
        signIn()
        val knife = searchToGame("KNIFE3", rivalJoins = true)
        touch(knife, 540f to 1500f)
        frames(knife, 13) // the knife strikes in frame 5 (log bottom at y 1100), the chips fly 8 frames more
        val view = board(knife)
        // Draws the board view into a bitmap so its pixels can be read; NATIVE graphics mode makes
        // this drawing real.
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        fun drawn(xs: IntRange, ys: IntRange, skip: (Int, Int) -> Boolean = { _, _ -> false }) =
            ys.sumOf { y -> xs.count { x -> !skip(x, y) && picture.getPixel(x, y) != Color.parseColor("#101018") } }
        // Below the stuck knife's reach (y 1188), the next knife's column aside: chips.
        assertTrue(drawn(80 until 1080, 1195 until 1900) { x, y -> y >= 1300 && x in 505..575 } > 0)
        // Right of the log (x 810): nothing.
        assertEquals(0, drawn(830 until 1080, 400 until 1100))
    }

    @Test
    fun theMintPlayLobbyFromMoreSearchesForEachGameAtTheDefaultFee() {
        signIn()
        // Taps each lobby play button in turn and collects the intents they start.
        val started = openFromMore(R.id.mintPlay).tapEach(R.id.playfst, R.id.playscnd, R.id.playthrd)
        assertEquals(listOf(ThreeMatchmakingActivity::class.java.name), started.map { it.component!!.className }.distinct())
        assertEquals(listOf("SNAKE3", "KNIFE3", "BLOCK3"), started.map { it.getStringExtra("GAME_TYPE") })
        // No fee is passed, so the matchmaking screen falls back to its own default.
        assertFalse(started.any { it.hasExtra("ENTRY_FEE") })
    }
}
