/*
 * Turns the leaderboard list into rows, showing a medal for the first three positions and a
 * numbered rank otherwise. It reports taps back to the fragment with the user and a 1-based rank.
 */
package com.ralvivel.user.bottomNavigation.leader

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ralvivel.user.R

/**
 * users is read directly by position and size, so it must stay in leaderboard order; onClick
 * receives the user and their rank.
 */
class LeaderboardAdapter(

    private val users: List<LeaderboardUser>,

    private val onClick: (LeaderboardUser, Int) -> Unit

) : RecyclerView.Adapter<LeaderboardAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val rank: TextView = view.findViewById(R.id.tvRank)
        val profile: ImageView = view.findViewById(R.id.ivProfile)
        val name: TextView = view.findViewById(R.id.tvName)
        val uid: TextView = view.findViewById(R.id.tvUid)
        val earning: TextView = view.findViewById(R.id.tvEarning)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_leader, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val user = users[position]

        // Rank / Medal Display
        holder.rank.text = when (position) {
            // Ranks are derived from position, not stored: positions 0 to 2 show medals, position
            // 3 shows "#4" and position 14 shows "#15".
            0 -> "🥇"   // Rank 1
            1 -> "🥈"   // Rank 2
            2 -> "🥉"   // Rank 3
            else -> "#${position + 1}"
        }

        // User Name
        holder.name.text =
            if (user.name.isNotBlank()) user.name else user.appUid

        holder.uid.text = user.appUid
        holder.earning.text = user.todayEarning.toString()

        // Click action, reports the 1-based rank
        holder.itemView.setOnClickListener {
            // Uses the position captured at bind time, so the row at position 0 reports rank 1.
            onClick(user, position + 1)
        }

        // Profile Image
        if (user.profileImage.isNotBlank()) {

            Glide.with(holder.itemView.context)
                .load(user.profileImage)
                .placeholder(R.drawable.ic_account)
                .error(R.drawable.ic_account)
                .circleCrop()
                .into(holder.profile)

        } else {

            // Sets the default icon directly when no URL is stored, which also replaces any image
            // a recycled row showed for a previous user.
            holder.profile.setImageResource(R.drawable.ic_account)
        }
    }

    override fun getItemCount(): Int = users.size
}
