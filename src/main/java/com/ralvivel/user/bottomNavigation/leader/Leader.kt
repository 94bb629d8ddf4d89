/*
 * Shows a leaderboard of the top 15 users by today's earnings, and a celebratory dialog for the
 * top three. onViewCreated binds the views, runs a first Firestore query and wires
 * swipe-to-refresh to repeat it. Each successful query refills the shared userList and attaches a
 * new LeaderboardAdapter. The adapter reports taps with a 1-based rank, and taps on ranks 1 to 3
 * open showUserDialog, which builds its card in code, loads the avatar with Glide and, for rank 1
 * only, runs confetti over it.
 */
package com.ralvivel.user.bottomNavigation.leader

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.ralvivel.user.R
import java.util.concurrent.TimeUnit
import nl.dionsegijn.konfetti.core.Party
import nl.dionsegijn.konfetti.core.Position
import nl.dionsegijn.konfetti.core.emitter.Emitter
import nl.dionsegijn.konfetti.xml.KonfettiView

class Leader : Fragment() {

    private lateinit var leader: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout

    /**
     * Backing list handed to every adapter; it is cleared and refilled in place on each successful
     * load, so it holds at most 15 entries.
     */
    private val userList = ArrayList<LeaderboardUser>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate your fragment layout here
        return inflater.inflate(R.layout.fragment_leader, container, false)
    }

    /**
     * Views must be assigned before loadLeaderboard runs, since its callbacks touch both lateinit
     * fields and would throw if they were still unset.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize views
        leader = view.findViewById(R.id.leader)
        swipeRefresh = view.findViewById(R.id.swipeRefresh)

        // Set layout manager
        leader.layoutManager = LinearLayoutManager(requireContext())

        // Load leaderboard data
        loadLeaderboard()

        // Swipe-to-refresh reloads the leaderboard
        swipeRefresh.setOnRefreshListener {
            loadLeaderboard()
        }
    }

    /**
     * Fetches users sorted by todayEarning, highest first, capped at 15 documents; results arrive
     * asynchronously, so the list and spinner are only updated in the callbacks.
     */
    private fun loadLeaderboard() {

        FirebaseFirestore.getInstance()
            .collection("users")
            .orderBy("todayEarning", Query.Direction.DESCENDING)
            .limit(15)
            .get()
            .addOnSuccessListener { snapshot ->

                userList.clear()
                // Documents come back in query order, so index 0 is the top earner, which the
                // adapter turns into rank 1.
                userList.addAll(snapshot.toObjects(LeaderboardUser::class.java))

                // ⭐ Create Adapter and pass click handler
                val adapter = LeaderboardAdapter(userList) { user, rank ->

                    if (rank <= 3) {
                        // Only the top three rows open a dialog; taps on rank 4 and below do
                        // nothing.
                        showUserDialog(user, rank)
                    }

                }

                leader.adapter = adapter

                swipeRefresh.isRefreshing = false
            }
            .addOnFailureListener {
                // On failure the previous list and adapter stay in place and only the spinner is
                // stopped.
                swipeRefresh.isRefreshing = false
            }
    }

    /**
     * Builds a medal-themed card for ranks 1 to 3 in code and shows it in an AlertDialog; rank 1
     * also gets a confetti overlay.
     */
    private fun showUserDialog(user: LeaderboardUser, rank: Int) {

        val bgColor: String
        val strokeColor: String
        val titleText: String

        // Ranks 1 and 2 have their own styles; any other value gets the third-place style, which
        // in practice means rank 3 because the caller filters to rank <= 3.
        when (rank) {

            1 -> {
                bgColor = "#FFF8E1"
                strokeColor = "#FFD700"
                titleText = "👑 CHAMPION 👑"
            }

            2 -> {
                bgColor = "#F5F5F5"
                strokeColor = "#C0C0C0"
                titleText = "🥈 SECOND PLACE"
            }

            else -> {
                bgColor = "#F4E1D2"
                strokeColor = "#CD7F32"
                titleText = "🥉 THIRD PLACE"
            }
        }

        // ROOT CONTAINER
        val container = FrameLayout(requireContext())

        // CARD CONTAINER
        val card = LinearLayout(requireContext())
        card.orientation = LinearLayout.VERTICAL
        card.gravity = Gravity.CENTER
        card.setPadding(60, 60, 60, 60)

        // MODERN CARD SHAPE
        val cardDrawable = GradientDrawable()
        cardDrawable.cornerRadius = 60f
        cardDrawable.setColor(Color.parseColor(bgColor))
        cardDrawable.setStroke(8, Color.parseColor(strokeColor))

        card.background = cardDrawable

        // KONFETTI VIEW
        val konfetti = KonfettiView(requireContext())
        // The confetti view spans the container's width and 600 pixels of height; being added
        // after the card in a FrameLayout, it draws on top of it.
        konfetti.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            600
        )

        // IMAGE FRAME
        val imageFrame = FrameLayout(requireContext())

        // Square avatar frame; with the 4-pixel padding below, the oval stroke forms a ring around
        // the image, which fills the frame inside that padding.
        val frameParams = LinearLayout.LayoutParams(
            236,
            236
        )

        frameParams.gravity = Gravity.CENTER
        imageFrame.layoutParams = frameParams

        val frameDrawable = GradientDrawable()
        frameDrawable.shape = GradientDrawable.OVAL
        frameDrawable.setColor(Color.WHITE)
        frameDrawable.setStroke(8, Color.parseColor(strokeColor))

        imageFrame.background = frameDrawable
        imageFrame.setPadding(4, 4, 4, 4)

        val profileImage = ImageView(requireContext())

        profileImage.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        profileImage.scaleType = ImageView.ScaleType.CENTER_CROP

        imageFrame.addView(profileImage)

        // NAME
        val name = TextView(requireContext())
        // Falls back to appUid when the name is empty or only whitespace, matching the adapter's
        // row label.
        name.text = if (user.name.isNotBlank()) user.name else user.appUid
        name.textSize = 24f
        name.gravity = Gravity.CENTER
        name.setTypeface(null, android.graphics.Typeface.BOLD)
        name.setTextColor(Color.BLACK)
        name.setPadding(0, 20, 0, 20)

        // TITLE
        val title = TextView(requireContext())
        title.text = titleText
        title.textSize = 20f
        title.gravity = Gravity.CENTER
        title.setTypeface(null, android.graphics.Typeface.BOLD)

        // RANK
        val rankText = TextView(requireContext())
        rankText.text = "Rank #$rank"
        rankText.textSize = 16f
        rankText.gravity = Gravity.CENTER

        // EARNING
        val earning = TextView(requireContext())
        earning.text = "💰 ${user.todayEarning} Mints Today"
        earning.textSize = 18f
        earning.gravity = Gravity.CENTER
        earning.setPadding(0, 20, 0, 0)

        // ADD VIEWS
        card.addView(imageFrame)
        card.addView(name)
        card.addView(title)
        card.addView(rankText)
        card.addView(earning)

        container.addView(card)

        // The confetti view is attached only for the champion; the start call further down is
        // under the same condition.
        if (rank == 1) {
            container.addView(konfetti)
        }

        // LOAD IMAGE
        Glide.with(this)
            .load(user.profileImage)
            .placeholder(R.drawable.ic_account)
            .error(R.drawable.ic_account)
            .circleCrop()
            .into(profileImage)

        // CREATE DIALOG
        val dialog = AlertDialog.Builder(requireContext())
            .setView(container)
            .create()

        dialog.show()

        // A transparent window background lets only the card's rounded, stroked shape show instead
        // of the default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Width is 85% of the screen, truncated: a 1080-pixel-wide screen gives 918; height wraps
        // the card.
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.85).toInt(),
            WindowManager.LayoutParams.WRAP_CONTENT
        )

        // ⭐ MODERN POP ANIMATION
        dialog.window?.decorView?.apply {
            // The decor view starts at 80% scale and invisible, then grows to full size and
            // opacity over 300 ms for a pop-in effect.
            scaleX = 0.8f
            scaleY = 0.8f
            alpha = 0f

            animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setDuration(300)
                .start()
        }

        // 🎊 CONFETTI FROM TOP CENTER
        if (rank == 1) {
            // Emits 120 pieces per second for 10 seconds, about 1200 in all, in every direction
            // from the horizontal center of the confetti view's top edge.
            val party = Party(
                speed = 2f,
                maxSpeed = 10f,
                damping = 0.9f,
                spread = 360,
                position = Position.Relative(0.5, 0.0), // top center
                emitter = Emitter(10, TimeUnit.SECONDS)
                    .perSecond(120)
            )

            konfetti.start(party)

        }
    }
}
