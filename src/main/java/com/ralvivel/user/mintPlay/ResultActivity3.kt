/*
 * Shows the result of a finished match and offers a rematch. onCreate reads the match id, player
 * role and game type from the intent, deletes the signed-in user's matchmaking entry, then listens
 * to the match document. Snapshots keep the entry fee current until the status reads completed.
 * The first completed snapshot sets a lock, stops the listener and fills in the scores and
 * headline from winnerId. Rematch relaunches matchmaking with the same game type and the last fee
 * seen.
 */
package com.ralvivel.user.mintPlay

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.ralvivel.user.R

class ResultActivity3 : AppCompatActivity() {

    private lateinit var titleText: TextView
    private lateinit var subTitleText: TextView
    private lateinit var myScoreText: TextView
    private lateinit var opponentScoreText: TextView
    private lateinit var claimMintText: TextView
    private lateinit var rematchBtn: Button
    private lateinit var backBtn: Button

    private lateinit var matchId: String
    private lateinit var gameType: String
    /**
     * Starts at 0 and follows each snapshot's entryFee until the result locks; a snapshot without
     * the field keeps the previous value.
     */
    private var entryFee: Long = 0
    private var isPlayer1 = false
    private var myScore: Long = 0
    private var winReward: Long = 0
    private var isWinner = false

    private val db = FirebaseFirestore.getInstance()
    private var resultListener: ListenerRegistration? = null
    /**
     * Set on the first completed snapshot, so any later delivery is ignored and the screen is
     * filled only once.
     */
    private var resultLocked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)
        makeFullScreen()

        bindViews()

        // finish() returns Unit, so a missing id or game type ends onCreate here and nothing below
        // runs.
        matchId = intent.getStringExtra("MATCH_ID") ?: return finish()
        isPlayer1 = intent.getBooleanExtra("IS_PLAYER_1", false)
        gameType = intent.getStringExtra("GAME_TYPE") ?: return finish()
        myScore = intent.getLongExtra("SCORE", 0)
        // The document id is the current uid, force-unwrapped, so this step needs a signed-in
        // user.
        FirebaseFirestore.getInstance()
            .collection("matchmaking")
            .document(FirebaseAuth.getInstance().uid!!)
            .delete()

        listenForResult()
        setupButtons()
    }

    private fun bindViews() {
        titleText = findViewById(R.id.titleText)
        subTitleText = findViewById(R.id.subTitleText)
        myScoreText = findViewById(R.id.myScoreText)
        opponentScoreText = findViewById(R.id.opponentScoreText)
        claimMintText = findViewById(R.id.claimMintText)
        rematchBtn = findViewById(R.id.rematchBtn)
        backBtn = findViewById(R.id.backBtn)

        claimMintText.visibility = View.GONE
        // Rematch stays disabled until the listener reports a completed match.
        rematchBtn.isEnabled = false
    }

    private fun listenForResult() {
        resultListener = db.collection("matches")
            .document(matchId)
            .addSnapshotListener { snapshot, _ ->

                if (snapshot == null || resultLocked) return@addSnapshotListener
                // The fee this match was found with, so Rematch searches at the same fee.
                entryFee = snapshot.getLong("entryFee") ?: entryFee

                if (snapshot.getString("status") == "completed") {
                    resultLocked = true
                    // Removing the registration inside its own callback stops further snapshots,
                    // while resultLocked still guards the callback if one arrives.
                    resultListener?.remove()

                    val score1 = snapshot.getLong("score1") ?: 0
                    val score2 = snapshot.getLong("score2") ?: 0

                    // Example: as player 1 with score1 = 120 and score2 = 90, my score shows 120
                    // and the opponent's 90; as player 2 the two swap. A missing score counts as
                    // 0.
                    val myScore = if (isPlayer1) score1 else score2
                    val oppScore = if (isPlayer1) score2 else score1

                    myScoreText.text = myScore.toString()
                    opponentScoreText.text = oppScore.toString()

                    val winnerId = snapshot.getString("winnerId")
                    val myUid = FirebaseAuth.getInstance().uid

                    // The "draw" marker is checked before the uid comparison; any winnerId that is
                    // neither "draw" nor this user's uid shows a loss.
                    when {
                        winnerId == "draw" -> {
                            titleText.text = "DRAW \uD83E\uDD1D"
                            subTitleText.text = "Well played"
                        }

                        winnerId == myUid -> {
                            isWinner = true
                            titleText.text = "CONGRATULATIONS \uD83C\uDF89"
                            subTitleText.text = "You Won!"
                        }

                        else -> {
                            titleText.text = "YOU LOST \uD83D\uDE14"
                            subTitleText.text = "Better luck next time"
                        }
                    }
                    // Rematch becomes available once the match result is shown
                    rematchBtn.isEnabled = true

                }
            }
    }

    private fun setupButtons() {

        rematchBtn.setOnClickListener {
            val intent = Intent(this, ThreeMatchmakingActivity::class.java).apply {
                putExtra("GAME_TYPE", gameType)
                putExtra("ENTRY_FEE", entryFee)
            }
            startActivity(intent)
            // Finishing here means Back from matchmaking does not return to this result.
            finish()
        }

        backBtn.setOnClickListener {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Covers leaving before the match completes, while the listener is still registered.
        resultListener?.remove()
    }

    private fun makeFullScreen() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    companion object {
        private const val MATCH_MODE = "COIN"
    }
}
