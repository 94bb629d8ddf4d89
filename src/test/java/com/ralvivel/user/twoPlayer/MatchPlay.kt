package com.ralvivel.user.twoPlayer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.ralvivel.user.Games.frame
import com.ralvivel.user.idle
import com.ralvivel.user.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// Helpers shared by the two-player and mint-play tests (screens are 1080x1920 px, xxhdpi).

const val RIVAL = "rival-user"

/** The opponent's device: signs in the account "rival-user", makes one server call, then this device signs back in. */
fun asRival(function: String, data: Map<String, Any?>) {
    System.setProperty("standin.account.uid", RIVAL)
    FirebaseAuth.getInstance().signInWithDeviceAccount()
    FirebaseFunctions.getInstance("us-central1").getHttpsCallable(function).call(data)
    System.clearProperty("standin.account.uid")
    FirebaseAuth.getInstance().signInWithDeviceAccount()
    idle()
}

/** The main looper's clock, in 100 ms steps: one long idleFor would stretch timers that re-post themselves. */
fun clock(ms: Long) = repeat((ms / 100).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

fun match(id: String): Map<String, Any?> {
    val task = FirebaseFirestore.getInstance().collection("matches").document(id).get()
    idle()
    return task.result.data!!
}

fun board(game: Activity): View = game.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

/** A finger on the screen: down at the first point, moved through the rest, up at the last. */
fun touch(game: Activity, vararg points: Pair<Float, Float>) {
    val t = SystemClock.uptimeMillis()
    points.forEachIndexed { i, (x, y) ->
        val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == points.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
        game.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0))
    }
    idle()
}

/** Frames the display would draw (Robolectric draws none); Knife Hit moves only when drawn. */
fun frames(game: Activity, n: Int) {
    val view = board(game)
    val canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
    repeat(n) { view.draw(canvas) }
}

/** Snake starts at (5,5) heading right and its first food lies at (0,0): 15 steps to column 0, then 5 up. */
fun eatFirstFood(snake: Activity) {
    clock(1500)
    touch(snake, 540f to 1200f, 540f to 800f)
    clock(500)
}

/** Drags the first tray piece (left tray, x 80, y 1775) onto the board's top-left cell (43, 595); lifted 150 px. */
fun placeFirstPiece(block: Activity) = touch(block, 100f to 1790f, 80f to 1200f, 63f to 760f, 63f to 760f)

/** After [eatFirstFood], heading up with its body below: left, down, then right into the cell the tail leaves. */
fun followTheTail(snake: Activity) =
    listOf(540f to 1000f to (140f to 1000f), 540f to 800f to (540f to 1200f), 140f to 1000f to (540f to 1000f))
        .forEach { (from, to) -> touch(snake, from, to); clock(100) }

/** The system cancels a drag of the first tray piece onto the top-left cell; a tap there follows. */
fun cancelADragOntoTheFirstCell(block: Activity) {
    val t = SystemClock.uptimeMillis()
    listOf(MotionEvent.ACTION_DOWN to (100f to 1790f), MotionEvent.ACTION_MOVE to (63f to 760f), MotionEvent.ACTION_CANCEL to (63f to 760f))
        .forEach { (action, at) -> block.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at.first, at.second, 0)) }
    touch(block, 63f to 760f, 63f to 760f)
}

/** Runs the main looper's tasks one at a time until the board shows its submit overlay. */
fun runUntilSubmitting(block: Activity) {
    for (i in 0 until 200) if ("Submitting Score" in board(block).frame()) break else shadowOf(Looper.getMainLooper()).runOneTask()
    assertTrue("Submitting Score" in board(block).frame())
}

/** Back while [search] looks for an opponent: the rival's [rivalSearch] next finds this player's match cancelled. */
fun backWhileSearchingCancelsTheMatch(search: Intent, rivalSearch: Map<String, Any?>) {
    val me = signIn()
    @Suppress("UNCHECKED_CAST")
    val searching = Robolectric.buildActivity(Class.forName(search.component!!.className) as Class<ComponentActivity>, search).setup()
    idle()
    searching.get().onBackPressedDispatcher.onBackPressed()
    searching.pause().stop().destroy()
    idle()
    asRival("findMatch", rivalSearch)
    val mine = FirebaseFirestore.getInstance().collection("matches").whereEqualTo("player1Id", me).get().also { idle() }.result
    assertEquals(listOf("cancelled"), mine.documents.map { it.getString("status") })
}
