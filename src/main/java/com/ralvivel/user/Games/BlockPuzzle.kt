/*
 * Fills the whole window with a GameView built from this activity, hides the navigation and status
 * bars, and calls releaseResources on that view when the activity is destroyed.
 */
package com.ralvivel.user.Games

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.ralvivel.user.RawCode.GameView

class BlockPuzzle : AppCompatActivity() {

    private var gameView: GameView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gameView = GameView(this)
        setContentView(gameView)
        // Sticky immersive mode lets a swipe show the bars for a moment, and they then hide again
        // on their own.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        gameView?.releaseResources() // Release resources on destroy
    }
}
