/*
 * Shows a two-player GameView full-screen, built from the intent's match id (empty if absent) and
 * player-one flag (true if absent); Back opens the view's quit dialog, and destruction releases
 * the view's resources.
 */
package com.ralvivel.user.twoPlayer

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

class BlockPuzzleTwo : AppCompatActivity() {

    private var gameView: GameView? = null
    private var matchId: String = ""
    private var isPlayer1: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        matchId = intent.getStringExtra("MATCH_ID") ?: ""
        isPlayer1 = intent.getBooleanExtra("IS_PLAYER_1", true)
        gameView = GameView(this, matchId, isPlayer1)
        setContentView(gameView)

        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    override fun onDestroy() {
        super.onDestroy()
        gameView?.releaseResources()
    }

    /**
     * Skips super, so Back never closes the activity by itself.
     */
    override fun onBackPressed() {
        gameView?.showQuitDialog()
    }
}
