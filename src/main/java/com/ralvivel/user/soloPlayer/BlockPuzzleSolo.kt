/*
 * Hosts a GameView as the entire full-screen content with system bars hidden, calls the view's
 * releaseResources on destroy, and routes back presses to the view's showQuitDialog.
 */
package com.ralvivel.user.soloPlayer

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

class BlockPuzzleSolo : AppCompatActivity() {

    private var gameView: GameView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gameView = GameView(this)
        setContentView(gameView)

        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    override fun onDestroy() {
        super.onDestroy()
        gameView?.releaseResources()
    }

    /**
     * Does not call super, so a back press alone never finishes this activity.
     */
    override fun onBackPressed() {
        // Popup
        gameView?.showQuitDialog()
    }
}
