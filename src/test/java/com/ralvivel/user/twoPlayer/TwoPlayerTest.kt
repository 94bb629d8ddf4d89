/*
 * Exercises two-player matches under Robolectric: the matchmaking screen pairs this device with a
 * second account whose server calls asRival makes, counts down and opens SnakeTwo, KnifeHitTwo or
 * BlockPuzzleTwo, and after the two-minute clock the result screen shows both scores, the outcome
 * and a mint claim. Each test reads the match document in Firestore's matches collection through
 * match(), and so follows it from waiting to playing, completed or cancelled. search,
 * countdownToGame and playOut are called in that order, each building the next activity from the
 * intent the previous one started. Time moves in clock's 100 ms steps and through idle, and the
 * shared touch helpers use fixed pixel points on this class's screen.
 */
package com.ralvivel.user.twoPlayer

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.ralvivel.user.Games.assertChipsBurstBelowTheWheelOnceTheKnifeLands
import com.ralvivel.user.Games.frame
import com.ralvivel.user.Games.score
import com.ralvivel.user.Games.tick
import com.ralvivel.user.R
import com.ralvivel.user.idle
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * 360x640 dp at xxhdpi (three pixels per dp) gives 1080x1920 px, the screen the fixed pixel
 * coordinates in the touch helpers are written for.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class TwoPlayerTest {
    /**
     * Callers idle after this so the screen's findMatch call finishes before the rival searches or
     * the countdown is checked.
     */
    private fun search(type: String): Activity = Robolectric.buildActivity(MatchmakingActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MatchmakingActivity::class.java).putExtra("GAME_TYPE", type)).setup().get()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Countdown 3, 2, 1, GO! and the game it opens, started like the app starts it. */
    private fun countdownToGame(search: Activity): Activity {
        // The rival must already have searched, so the opponent is found as soon as the countdown
        // is checked.
        assertEquals("Opponent Found!", text(search, R.id.statusText))
        assertEquals("3", text(search, R.id.countdownText))
        // Advancing in 100 ms steps lets the countdown's self-posting timer fire each second; 3400
        // ms runs past GO! to the game's start.
        clock(3400)
        val intent = shadowOf(search).nextStartedActivity
        assertTrue(search.isFinishing)
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    /** The two-minute clock ends the round; the game submits and opens the result, as the app starts it. */
    private fun playOut(game: Activity): Activity {
        // Two minutes of clock end the round, submit the score and start the result screen.
        clock(120_000)
        val intent = shadowOf(game).nextStartedActivity
        assertEquals(ResultActivity::class.java.name, intent.component!!.className)
        assertTrue(game.isFinishing)
        return Robolectric.buildActivity(ResultActivity::class.java, intent).setup().get()
    }

    @Test
    fun snakeMatchIsWonAndTheWinnerClaimsAMint() {
        val me = signIn()
        val search = search("SNAKE")
        idle()
        // The rival searches after this player, so it joins this player's match and this player is
        // player 1.
        asRival("findMatch", mapOf("mode" to "FREE", "entryFee" to 0, "gameType" to "SNAKE"))
        val snake = countdownToGame(search) as SnakeTwo
        assertTrue(snake.intent.getBooleanExtra("IS_PLAYER_1", false))
        val matchId = snake.intent.getStringExtra("MATCH_ID")!!
        // filterKeys keeps only the three fields checked, so other fields in the document do not
        // affect the comparison.
        assertEquals(mapOf("player1Id" to me, "player2Id" to RIVAL, "status" to "playing"),
            match(matchId).filterKeys { it in setOf("player1Id", "player2Id", "status") })

        eatFirstFood(snake)
        // The rival submits 0 before the clock runs out, so this player's score decides the match.
        asRival("submitScore", mapOf("matchId" to matchId, "score" to 0))
        val result = playOut(snake)
        idle()
        val done = match(matchId)
        assertEquals("completed", done["status"])
        assertEquals(me, done["winnerId"])
        // Eating the first food gives at least 10 points.
        assertTrue((done["score1"] as Long) >= 10)
        // The result screen shows the stored score, and the rival's 0.
        assertEquals(done["score1"].toString(), text(result, R.id.myScoreText))
        assertEquals("0", text(result, R.id.opponentScoreText))
        assertEquals("You Won!", text(result, R.id.subTitleText))

        // The host: a network with internet (Robolectric's reports no capabilities).
        val cm = result.getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
        RewardedAdManager.preload(result) // as MainActivity does at start
        idle()
        // Only the winner's screen shows the claim button.
        val claim = result.findViewById<Button>(R.id.claimMintBtn)
        assertEquals(View.VISIBLE, claim.visibility)
        claim.performClick()
        idle()
        assertEquals("Mint Claimed", claim.text.toString())
        // The match is marked as claimed, and the claim adds exactly 1 to the balance.
        assertEquals(true, match(matchId)["mintClaimed"])
        val user = FirebaseFirestore.getInstance().collection("users").document(me).get()
        idle()
        assertEquals(1L, user.result.getLong("balance"))

        result.findViewById<Button>(R.id.rematchBtn).performClick()
        // The rematch starts a new search for the same game type.
        assertEquals("SNAKE", shadowOf(result).nextStartedActivity.getStringExtra("GAME_TYPE"))
    }

    @Test
    fun joiningAWaitingKnifeOrBlockMatchEndsInLossOrDraw() {
        signIn()
        // Knife: the rival waits first and scores 500, so this player (player 2) loses.
        asRival("findMatch", mapOf("mode" to "FREE", "entryFee" to 0, "gameType" to "KNIFE"))
        val knife = countdownToGame(search("KNIFE").also { idle() }) as KnifeHitTwo
        // The default of true makes a missing extra fail, so this player must be player 2.
        assertFalse(knife.intent.getBooleanExtra("IS_PLAYER_1", true))
        val knifeMatch = knife.intent.getStringExtra("MATCH_ID")!!
        touch(knife, 540f to 1500f)
        // Knife Hit moves only while drawn, so frames are drawn for the thrown knife to land.
        frames(knife, 5)
        asRival("submitScore", mapOf("matchId" to knifeMatch, "score" to 500))
        val lost = playOut(knife)
        idle()
        // The landed knife is stored as 10 points under score2, this player's slot.
        assertEquals(10L, match(knifeMatch)["score2"])
        assertEquals(listOf("YOU LOST \uD83D\uDE14", "10", "500"),
            listOf(R.id.titleText, R.id.myScoreText, R.id.opponentScoreText).map { text(lost, it) })
        // The loser's screen hides the claim button entirely.
        assertEquals(View.GONE, lost.findViewById<View>(R.id.claimMintBtn).visibility)

        // Block: this player submits first; the result waits for the rival, who then scores the same.
        asRival("findMatch", mapOf("mode" to "FREE", "entryFee" to 0, "gameType" to "BLOCK"))
        val block = countdownToGame(search("BLOCK").also { idle() }) as BlockPuzzleTwo
        val blockMatch = block.intent.getStringExtra("MATCH_ID")!!
        placeFirstPiece(block)
        val waiting = playOut(block)
        idle()
        // Player 2's score, read back so the rival can submit exactly the same amount.
        val mine = match(blockMatch)["score2"] as Long
        assertTrue(mine >= 10)
        // Rematch stays disabled while the rival's score is pending.
        assertFalse(waiting.findViewById<Button>(R.id.rematchBtn).isEnabled)
        asRival("submitScore", mapOf("matchId" to blockMatch, "score" to mine))
        assertEquals("DRAW \uD83E\uDD1D", text(waiting, R.id.titleText))
        // A tie stores the string draw as the winner.
        assertEquals("draw", match(blockMatch)["winnerId"])
        // Once the rival has submitted, the result is final and rematch is enabled.
        assertTrue(waiting.findViewById<Button>(R.id.rematchBtn).isEnabled)
    }

    @Test
    fun cancelEndsTheSearchAndTheTimeoutOffersRematch() {
        val me = signIn()
        // Only matches this player created as player 1.
        val matches = FirebaseFirestore.getInstance().collection("matches").whereEqualTo("player1Id", me)
        // Runs the query fresh on each call and waits for it.
        fun statuses(): List<String?> {
            val task = matches.get()
            idle()
            return task.result.documents.map { it.getString("status") }
        }
        val cancelled = search("BLOCK")
        idle()
        assertEquals(listOf("waiting"), statuses())
        cancelled.findViewById<Button>(R.id.cancelBtn).performClick()
        idle()
        assertTrue(cancelled.isFinishing)
        // Cancelling marks the match document cancelled.
        assertEquals(listOf("cancelled"), statuses())

        val lonely = search("KNIFE")
        idle()
        // A minute with no opponent ends the search, and that match is cancelled as well.
        clock(60_000)
        assertEquals("No opponent available!", text(lonely, R.id.statusText))
        assertEquals(listOf("cancelled", "cancelled"), statuses())
        val rematch = lonely.findViewById<Button>(R.id.cancelBtn)
        // The cancel button is relabelled Rematch after the timeout.
        assertEquals("Rematch", rematch.text.toString())
        rematch.performClick()
        idle()
        // Sorted, because the query's order is not what is checked; cancelled sorts before
        // waiting.
        assertEquals(listOf("cancelled", "cancelled", "waiting"), statuses().sortedBy { it })
    }

    @Test
    fun backWhileSearchingTakesThePlayerOutOfTheQueue() = backWhileSearchingCancelsTheMatch(
        Intent(RuntimeEnvironment.getApplication(), MatchmakingActivity::class.java).putExtra("GAME_TYPE", "SNAKE"),
        mapOf("mode" to "FREE", "entryFee" to 0, "gameType" to "SNAKE"))

    @Test
    fun aRefusedClaimLeavesTheButtonToTryAgain() {
        val me = signIn()
        // This player searches through the callable directly, with no matchmaking screen.
        val found = FirebaseFunctions.getInstance("us-central1").getHttpsCallable("findMatch")
            .call(mapOf("mode" to "FREE", "entryFee" to 0, "gameType" to "KNIFE")).also { idle() }.result
        val matchId = (found.data as Map<*, *>)["matchId"] as String
        asRival("findMatch", mapOf("mode" to "FREE", "entryFee" to 0, "gameType" to "KNIFE"))
        // This player submits 20 and the rival 10, so player 1 wins and may claim.
        FirebaseFunctions.getInstance("us-central1").getHttpsCallable("submitScore").call(mapOf("matchId" to matchId, "score" to 20))
        asRival("submitScore", mapOf("matchId" to matchId, "score" to 10))
        // Two result screens for the same match, both as player 1.
        val screens = List(2) {
            Robolectric.buildActivity(ResultActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ResultActivity::class.java)
                .putExtra("MATCH_ID", matchId).putExtra("IS_PLAYER_1", true).putExtra("SCORE", 20L).putExtra("GAME_TYPE", "KNIFE")).setup().get()
        }
        val cm = screens[0].getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
        RewardedAdManager.preload(screens[0])
        idle()
        // The mint is claimed on the other screen first, so the server refuses this one.
        val (other, claim) = screens.map { it.findViewById<Button>(R.id.claimMintBtn) }
        other.performClick()
        idle()
        claim.performClick()
        idle()
        assertEquals(true, match(matchId)["mintClaimed"])
        // The refused claim keeps the Claim Mint label and leaves the button clickable.
        assertEquals("Claim Mint", claim.text.toString())
        assertTrue(claim.isClickable)
    }

    @Test
    fun aSnakeOfFourMovesOntoTheCellItsTailLeaves() {
        signIn()
        asRival("findMatch", mapOf("mode" to "FREE", "entryFee" to 0, "gameType" to "SNAKE"))
        val snake = countdownToGame(search("SNAKE").also { idle() })
        eatFirstFood(snake)
        followTheTail(snake)
        clock(300)
        // Moving into the cell the tail is leaving does not end the game.
        assertFalse(snake.isFinishing)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun knifeChipsBurstFromTheWheelsBottomWhereTheKnifeStruck() {
        signIn()
        asRival("findMatch", mapOf("mode" to "FREE", "entryFee" to 0, "gameType" to "KNIFE"))
        val knife = countdownToGame(search("KNIFE").also { idle() })
        // One frame is drawn before the throw, so the game has drawn itself first.
        board(knife).frame()
        touch(knife, 540f to 1500f)
        board(knife).assertChipsBurstBelowTheWheelOnceTheKnifeLands()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun blockDragCancelledGoesBackAndDropsAfterTheTimeOutChangeNothing() {
        signIn()
        val search = search("BLOCK")
        idle()
        asRival("findMatch", mapOf("mode" to "FREE", "entryFee" to 0, "gameType" to "BLOCK"))
        val block = countdownToGame(search)
        val matchId = block.intent.getStringExtra("MATCH_ID")!!
        // The system cancels a drag onto the top-left cell; a tap there afterwards drops nothing.
        cancelADragOntoTheFirstCell(block)
        // Still 0: the cancelled drag returned the piece and the tap dropped nothing.
        assertEquals(0, score(board(block).frame()))
        placeFirstPiece(block) // from its slot in the tray
        val placed = score(board(block).frame())
        assertTrue(placed > 0)

        // The clock's last second submits the score; a drop while it is submitted changes nothing.
        tick(118_500)
        runUntilSubmitting(block)
        // A drag from another tray slot onto the board while the score is being submitted.
        touch(block, 820f to 1790f, 684f to 1381f, 684f to 1381f)
        val result = shadowOf(block).nextStartedActivity
        // Both the result intent's SCORE and the stored score1 equal the one earlier placement, so
        // the late drop changed nothing.
        assertEquals(listOf(placed.toLong(), placed.toLong()), listOf(result.getLongExtra("SCORE", -1), match(matchId)["score1"]))
    }

    @Test
    fun theTwoPlayerLobbyFromMoreSearchesForEachGame() {
        signIn()
        // tapEach taps the three play buttons in order and returns the intents they started.
        val started = openFromMore(R.id.twoPlayerGames).tapEach(R.id.playfst, R.id.playscnd, R.id.playthrd)
        assertEquals(listOf(MatchmakingActivity::class.java.name), started.map { it.component!!.className }.distinct())
        // Each button searches for its own game type, in button order.
        assertEquals(listOf("SNAKE", "KNIFE", "BLOCK"), started.map { it.getStringExtra("GAME_TYPE") })
    }
}
