/*
 * Shows help answers as collapsible rows. Each question is cut to its first four words, and each
 * answer starts as one ellipsized line. Tapping a row flips the item's own expanded flag, so
 * onBindViewHolder restores that state when a recycled view is bound again.
 */
package com.ralvivel.user.bottomNavigation.more

import android.text.TextUtils
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvivel.user.R

class UserAnswerAdapter(
    private val list: List<HelpAnswer>
) : RecyclerView.Adapter<UserAnswerAdapter.VH>() {

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val question = v.findViewById<TextView>(R.id.tvQuestion)
        val answer = v.findViewById<TextView>(R.id.tvAnswer)
        val arrow = v.findViewById<ImageView>(R.id.ivArrow)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context)
            .inflate(R.layout.item_user_answer, parent, false))

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = list[position]

        holder.question.text =
            getShortText(item.question, wordLimit = 4)

        holder.answer.text = item.answer

        // Int.MAX_VALUE lifts the line limit for an expanded answer, while a collapsed one shows a
        // single line ending in an ellipsis.
        holder.answer.maxLines = if (item.expanded) Int.MAX_VALUE else 1
        holder.answer.ellipsize = TextUtils.TruncateAt.END

        holder.arrow.rotation = if (item.expanded) 180f else 0f

        holder.itemView.setOnClickListener {
            item.expanded = !item.expanded

            // The transition starts before maxLines changes, so the row's resize and the rows it
            // pushes are animated over 200 ms.
            val parent = holder.itemView.parent as RecyclerView

            val transition = AutoTransition().apply {
                duration = 200
            }
            TransitionManager.beginDelayedTransition(parent, transition)

            holder.answer.maxLines =
                if (item.expanded) Int.MAX_VALUE else 1

            holder.arrow.animate()
                .rotation(if (item.expanded) 180f else 0f)
                .setDuration(200)
                .start()
        }
    }

    private fun getShortText(text: String, wordLimit: Int = 4): String {
        val words = text.trim().split("\\s+".toRegex())
        return if (words.size > wordLimit) {
            words.take(wordLimit).joinToString(" ") + "..."
        } else text
    }
}
