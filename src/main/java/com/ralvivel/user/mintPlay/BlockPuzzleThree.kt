/*
 * Full-screen activity that hosts a GameView for one match: it reads the match id and player role
 * from the launching intent, builds the view with them, and forwards pause, resume and destroy to
 * the view's timer and resource calls.
 */
package com.ralvivel.user.mintPlay

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

class BlockPuzzleThree : AppCompatActivity() {

    /**
     * Nullable because it is built in onCreate; the lifecycle methods reach it through safe calls.
     */
    private var gameView: GameView? = null
    private var matchId: String = ""
    private var isPlayer1: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read intent extras
        matchId = intent.getStringExtra("MATCH_ID") ?: ""
        // Without the extra, this device plays as player 1.
        isPlayer1 = intent.getBooleanExtra("IS_PLAYER_1", true)

        // Pass them into GameView
        gameView = GameView(this, matchId, isPlayer1)
        setContentView(gameView)

        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    // Leaving the screen stops the round's clock; coming back runs it on.
    override fun onPause() {
        super.onPause()
        gameView?.pauseTimer()
    }

    override fun onResume() {
        super.onResume()
        gameView?.resumeTimer()
    }

    override fun onDestroy() {
        super.onDestroy()
        gameView?.releaseResources()
    }
}
