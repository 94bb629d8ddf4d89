/*
 * Drives the solo flow end to end under Robolectric: a loading screen counts down and hands off to
 * Snake, Knife Hit or Block Puzzle, the game's end stores the score in Firestore and opens
 * SoloResult, and the result screen handles the mint claim, the rematch and being offline. The
 * @Before hook gives the active network internet capability before each test, so connectivity
 * checks pass unless a test removes the network. openThroughLoading, resultOf and soloResult are
 * called in that order, and each checks one handoff's intent and extras before it builds or
 * returns the next step. Game input and frame reading come from the shared Games helpers, and time
 * moves only through tick and idle.
 */
package com.ralvivel.user.soloPlayer

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import com.ralvivel.user.Games.assertChipsBurstBelowTheWheelOnceTheKnifeLands
import com.ralvivel.user.Games.circleBehindItsTail
import com.ralvivel.user.Games.dropAPieceOnTheBoard
import com.ralvivel.user.Games.frame
import com.ralvivel.user.Games.gameView
import com.ralvivel.user.Games.playSnakeUntilItEats
import com.ralvivel.user.Games.playSnakeUntilItScores
import com.ralvivel.user.Games.runSnakeIntoItself
import com.ralvivel.user.Games.score
import com.ralvivel.user.Games.tap
import com.ralvivel.user.Games.throwTwoKnivesAtOneSpot
import com.ralvivel.user.Games.tick
import com.ralvivel.user.R
import com.ralvivel.user.idle
import com.ralvivel.user.openFromMore
import com.ralvivel.user.signIn
import com.ralvivel.user.tapEach
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/**
 * A fixed 360x800 dp screen keeps the touch points derived from the drawn board on the same cells
 * in every run. LEGACY graphics lets the Canvas shadow record draw calls, which getDrawnRect
 * reads.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class SoloPlayTest {
    /**
     * A getter rather than a stored value, so each use reads the application of the test that is
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Turns a TextView's text into a String so it compares equal to the string literals in the
     * assertions.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * True only for VISIBLE, so INVISIBLE and GONE both count as hidden.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private val cm get() = app.getSystemService(ConnectivityManager::class.java)

    @Before
    fun online() {
        // The host: a network with internet (Robolectric's reports no capabilities).
        val internet = ShadowNetworkCapabilities.newInstance()
        // Without this capability the app's connectivity check sees no internet, and the claim and
        // rematch would only toast.
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
    }

    /**
     * setup() runs the activity through create, start and resume, so its countdown is already
     * posted when this returns.
     */
    private fun loading(game: String) = Robolectric.buildActivity(SoloLoadingActivity::class.java,
        Intent(app, SoloLoadingActivity::class.java).putExtra("GAME", game)).setup().get()

    /** SoloLoadingActivity shows the target, counts down 3, 2, 1, GO! and opens the game in its place. */
    private fun openThroughLoading(game: String, target: Int, type: Class<out Activity>): Activity {
        val loading = loading(game)
        assertEquals("Target Score: $target", loading.text(R.id.targetText))
        // After 3 s the room exists and the countdown shows 3.
        tick(3000)
        assertEquals("Solo Room Created!", loading.text(R.id.statusText))
        assertEquals("3", loading.text(R.id.countdownText))
        // After 4 s more the countdown reads GO!, and the loading screen has started the game by
        // then.
        tick(4000)
        assertEquals("GO!", loading.text(R.id.countdownText))
        // nextStartedActivity removes the intent it returns, so a second call returns the next
        // one, or null if there is none.
        val start = shadowOf(loading).nextStartedActivity
        assertEquals(type.name, start.component!!.className)
        // The default of 0 makes a missing extra fail for any nonzero target.
        assertEquals(target, start.getIntExtra("TARGET_SCORE", 0))
        assertTrue(loading.isFinishing)
        // The game is built from the very intent the loading screen started, so it sees the same
        // GAME and TARGET_SCORE extras.
        return Robolectric.buildActivity(type, start).setup().get()
    }

    /** The game's end: the score is in users/{uid}/solo_scores and SoloResult opens with it. */
    private fun resultOf(game: Activity, uid: String, name: String, score: Int, target: Int): Intent {
        val open = shadowOf(game).nextStartedActivity
        assertEquals(SoloResult::class.java.name, open.component!!.className)
        // Comparing all three extras as one list shows every mismatch in a single failure; -1
        // marks a missing extra.
        assertEquals(listOf(name, score, target),
            listOf(open.getStringExtra("GAME"), open.getIntExtra("SCORE", -1), open.getIntExtra("TARGET_SCORE", -1)))
        // The query is started first and idle() then lets the Firestore task finish, so reading
        // result does not block or fail.
        val saved = FirebaseFirestore.getInstance().collection("users").document(uid).collection("solo_scores").get()
        idle()
        // Exactly one document is expected, and Firestore returns integers as Long, hence
        // score.toLong().
        assertEquals(listOf(name to score.toLong()), saved.result.documents.map { it.getString("game") to it.getLong("score") })
        assertTrue(game.isFinishing)
        return open
    }

    /**
     * idle() after setup lets the work the screen starts on creation finish before any test reads
     * its views.
     */
    private fun soloResult(intent: Intent) = Robolectric.buildActivity(SoloResult::class.java, intent).setup().get().also { idle() }

    /**
     * Builds the result intent directly, with no game played, so a test can pick any score against
     * any target.
     */
    private fun soloResult(game: String, score: Int, target: Int) = soloResult(Intent(app, SoloResult::class.java)
        .putExtra("GAME", game).putExtra("SCORE", score).putExtra("TARGET_SCORE", target))

    @Test
    fun snakeSoloUnderTheTargetEndsOnTryAgainAndRematches() {
        val uid = signIn()
        val game = openThroughLoading("snake", 250, SnakeSolo::class.java)
        val view = game.gameView
        view.playSnakeUntilItEats()
        view.playSnakeUntilItScores(20) // a snake of five: one of four only follows its tail round the square
        // The lambda idles and reports whether the game is finishing, which tells the helper when
        // the crash has ended the round.
        view.runSnakeIntoItself { idle(); game.isFinishing }

        // The score drawn on the last frame must match both the extras and the stored document; it
        // stays under the 250 target here.
        val result = soloResult(resultOf(game, uid, "snake", score(view.frame()), 250))
        assertEquals("TRY AGAIN 😔", result.text(R.id.titleText))
        // Below the target neither the claim button nor its text may show.
        assertFalse(result.shown(R.id.claimMintBtn) || result.shown(R.id.claimMintText))
        result.findViewById<View>(R.id.rematchBtn).performClick()
        // The rematch goes back through the loading screen with the same game.
        val again = shadowOf(result).nextStartedActivity
        assertEquals(SoloLoadingActivity::class.java.name, again.component!!.className)
        assertEquals("snake", again.getStringExtra("GAME"))
        assertTrue(result.isFinishing)
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp-xxhdpi") // a board of 20 x 20, where food rarely lies on the square
    fun snakeSoloOfFourMovesOntoTheCellItsTailLeaves() {
        signIn()
        val game = openThroughLoading("snake", 250, SnakeSolo::class.java)
        // The helper stops as soon as the lambda reports the game finishing; the assertion below
        // fails if that happened.
        game.gameView.circleBehindItsTail { idle(); game.isFinishing }
        assertFalse(game.isFinishing)
    }

    @Test
    fun knifeSoloChipsBurstFromTheWheelsBottomWhereTheKnifeStruck() {
        signIn()
        val view = openThroughLoading("knife", 300, KnifeHitSolo::class.java).gameView
        // One frame is drawn before the tap so the game has drawn itself before the throw.
        view.frame()
        // Taps at the horizontal centre, 90% of the way down the view.
        view.tap(view.width / 2f, view.height * 0.9f)
        view.assertChipsBurstBelowTheWheelOnceTheKnifeLands()
    }

    @Test
    fun knifeSoloEndsOnAStuckKnifeAndSubmits() {
        val uid = signIn()
        val game = openThroughLoading("knife", 300, KnifeHitSolo::class.java)
        game.gameView.throwTwoKnivesAtOneSpot { idle(); game.isFinishing }
        // The round ends with 10 points, which must be both in the result extras and in the stored
        // solo score.
        resultOf(game, uid, "knife", 10, 300)
    }

    @Test
    fun blockSoloEndsAtTwoMinutesAndSubmitsTheScoreItEndedWith() {
        val uid = signIn()
        val game = openThroughLoading("block", 2500, BlockPuzzleSolo::class.java)
        game.gameView.dropAPieceOnTheBoard()
        // Read right after the drop: the score the round ends with, and it must already be
        // positive.
        val score = score(game.gameView.frame())
        assertTrue(score > 0)
        // The clock's last second ends the round; a drag while the score is submitted changes nothing.
        tick(118_500)
        // Runs queued tasks one at a time, at most 20, and stops as soon as the overlay is drawn,
        // so the drag below lands while the score is being submitted and before the result opens.
        for (i in 0 until 20) {
            if ("Submitting Score" in game.gameView.frame()) break
            shadowOf(Looper.getMainLooper()).runOneTask()
        }
        assertTrue("Submitting Score" in game.gameView.frame())
        // A second piece dropped during submission; resultOf then checks that the stored and
        // passed score is still the earlier one.
        game.gameView.dropAPieceOnTheBoard(slot = 2, at = 5)
        idle()
        resultOf(game, uid, "block", score, 2500)
    }

    @Test
    fun blockSoloDragCancelledGoesBackToItsSlot() {
        signIn()
        val view = openThroughLoading("block", 2500, BlockPuzzleSolo::class.java).gameView
        // The middle tray piece and the board's cell (2, 2), found as dropAPieceOnTheBoard finds them.
        val outline = shadowOf(Canvas().also { view.draw(it) }).getDrawnRect(0)
        // Eight columns inside 8 px of padding on each side: an outline 1000 px wide gives (1000 -
        // 16) / 8 = 123 px cells.
        val cell = (outline.right - outline.left - 16f) / 8
        // Horizontally 95 px left of centre, and vertically 9.5 cells below the board's inner top
        // edge plus 5 px, so it falls below the eight rows.
        val tray = view.width / 2f - 95f to outline.top + 8f + 9.5f * cell + 5f
        // Column 2 and row 2 with a 5 px inset; with 123 px cells x is left + 8 + 246 + 5. The y
        // value is 150 px further down than that pattern, the lift given to a dragged piece.
        val board = outline.left + 8f + 2 * cell + 5f to outline.top + 8f + 2 * cell + 155f
        // The system cancels the drag onto the board; a tap there afterwards drops nothing.
        listOf(MotionEvent.ACTION_DOWN to tray, MotionEvent.ACTION_MOVE to board, MotionEvent.ACTION_CANCEL to board,
            MotionEvent.ACTION_DOWN to board, MotionEvent.ACTION_UP to board)
            .forEach { (action, at) -> view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.first, at.second, 0)) }
        // Still 0: the cancel sent the piece back to its slot, and the later tap dropped nothing.
        assertEquals(0, score(view.frame()))
        view.dropAPieceOnTheBoard() // from its slot in the tray
        // Dropping the same piece normally now scores, so the piece was still in the tray.
        assertTrue(score(view.frame()) > 0)
    }

    @Test
    fun theTargetReachedClaimsOneMintAfterTheAdOncePerDay() {
        val uid = signIn()
        // A score of 300 against a target of 300 counts as reached.
        val result = soloResult("knife", 300, 300)
        assertEquals("CONGRATULATIONS 🎉", result.text(R.id.titleText))
        assertTrue(result.shown(R.id.claimMintBtn) && result.shown(R.id.claimMintText))
        result.findViewById<View>(R.id.claimMintBtn).performClick()
        idle()
        val user = FirebaseFirestore.getInstance().collection("users").document(uid).get()
        idle()
        // One claim adds exactly 1 to the user's balance.
        assertEquals(1L, user.result.getLong("balance"))
        assertEquals("Mint claimed", ShadowToast.getTextOfLatestToast())
        assertEquals("Mint Claimed", result.text(R.id.claimMintBtn))
        // The button is disabled and relabelled, so it cannot claim twice.
        assertFalse(result.findViewById<View>(R.id.claimMintBtn).isEnabled)

        // A second win on the same day is still congratulated, but it offers no claim and shows
        // the daily limit instead.
        val later = soloResult("snake", 400, 250)
        assertEquals("CONGRATULATIONS 🎉", later.text(R.id.titleText))
        assertFalse(later.shown(R.id.claimMintBtn) || later.shown(R.id.claimMintText))
        assertEquals("Daily reward limit reached.\nCome back tomorrow!", later.text(R.id.subTitleText))
    }

    @Test
    fun aRefusedClaimLeavesTheButtonToTryAgain() {
        val uid = signIn()
        val first = soloResult("knife", 300, 300)
        // Both screens are open before either claims, so both show an enabled claim button.
        val second = soloResult("snake", 250, 250)
        second.findViewById<View>(R.id.claimMintBtn).performClick()
        idle()
        // Today's mint went to the other screen, so the server refuses this one.
        val claim = first.findViewById<View>(R.id.claimMintBtn)
        claim.performClick()
        idle()
        assertEquals("Claim failed", ShadowToast.getTextOfLatestToast())
        // After a refusal the button stays clickable for another try.
        assertTrue(claim.isClickable)
        val user = FirebaseFirestore.getInstance().collection("users").document(uid).get()
        idle()
        // The balance is still 1: the refused claim added nothing.
        assertEquals(1L, user.result.getLong("balance"))
    }

    @Test
    fun offlineTheClaimAndRematchOnlySayNoInternet() {
        val uid = signIn()
        val result = soloResult("block", 2600, 2500)
        // With no active network the app's connectivity check fails.
        shadowOf(cm).setActiveNetworkInfo(null)
        result.findViewById<View>(R.id.claimMintBtn).performClick()
        idle()
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        result.findViewById<View>(R.id.rematchBtn).performClick()
        // The rematch starts nothing and the screen stays open.
        assertNull(shadowOf(result).nextStartedActivity)
        assertFalse(result.isFinishing)
        val user = FirebaseFirestore.getInstance().collection("users").document(uid).get()
        idle()
        // The balance field was never written, so it is absent rather than 0.
        assertNull(user.result.get("balance"))
    }

    @Test
    fun cancelClosesTheLoadingScreenBeforeAnyGameOpens() {
        val loading = loading("block")
        loading.findViewById<View>(R.id.cancelBtn).performClick()
        assertEquals("Cancelling...", loading.text(R.id.statusText))
        assertFalse(loading.findViewById<View>(R.id.cancelBtn).isEnabled)
        // Within 2 s of the cancel the screen finishes.
        tick(2000)
        assertTrue(loading.isFinishing)
        // Ten seconds more is past the 3 s and 4 s steps after which the countdown starts a game,
        // yet nothing is started.
        tick(10_000)
        assertNull(shadowOf(loading).nextStartedActivity)
    }

    @Test
    fun theSoloLobbyFromMoreStartsEachGamesLoadingScreen() {
        signIn()
        // tapEach taps the three play buttons in order and returns the intents they started, in
        // that order.
        val started = openFromMore(R.id.soloGames).tapEach(R.id.playfst, R.id.playscnd, R.id.playthrd)
        // distinct() on the class names must leave exactly one name, so all three games start the
        // same loading screen.
        assertEquals(listOf(SoloLoadingActivity::class.java.name), started.map { it.component!!.className }.distinct())
        assertEquals(listOf("snake", "knife", "block"), started.map { it.getStringExtra("GAME") })
    }
}
