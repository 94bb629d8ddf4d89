/*
 * Lists the user's own help questions as collapsible rows, each showing an Answered or Pending
 * status. A tap toggles the item's expanded flag and animates the resize. A long press opens a
 * bottom sheet whose actions lead to copying the text, an edit dialog, or a delete confirmation.
 * Edits and deletes are written straight to the question's document in the help_questions
 * collection, keyed by the item's id. Both dialogs share the same code-built layout of a title,
 * body, spacers and a right-aligned button row, styled by the small helpers at the end.
 */
package com.ralvivel.user.bottomNavigation.more

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.firestore.FirebaseFirestore
import com.ralvivel.user.R

class UserQuestionAdapter(
    private val list: List<HelpQuestion>
) : RecyclerView.Adapter<UserQuestionAdapter.VH>() {

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val question = v.findViewById<TextView>(R.id.tvQuestion)
        val status = v.findViewById<TextView>(R.id.tvStatus)
        val arrow = v.findViewById<ImageView>(R.id.ivArrow)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_user_question, parent, false)
        )

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = list[position]

        holder.question.text = item.question
        // The answered flag sets this label and also decides which actions the long-press sheet
        // offers.
        holder.status.text = if (item.answered) "Answered" else "Pending"

        // A collapsed question shows one line ending in an ellipsis. The arrow below reads the
        // same flag, so the two always agree after a rebind.
        holder.question.maxLines = if (item.expanded) {
            Int.MAX_VALUE
        } else {
            1
        }
        holder.question.ellipsize = TextUtils.TruncateAt.END

        holder.arrow.rotation = if (item.expanded) 180f else 0f

        holder.itemView.setOnClickListener {
            // The flag is kept on the HelpQuestion item rather than the holder, so a recycled view
            // shows the right state.
            item.expanded = !item.expanded

            holder.arrow.animate()
                .rotation(if (item.expanded) 180f else 0f)
                .setDuration(200)
                .start()

            // The transition is begun on the RecyclerView before maxLines changes; otherwise the
            // row would jump to its new height without animating.
            val parent = holder.itemView.parent as RecyclerView

            val transition = AutoTransition().apply {
                duration = 200
            }
            TransitionManager.beginDelayedTransition(parent, transition)

            holder.question.maxLines = if (item.expanded) {
                Int.MAX_VALUE
            } else {
                1
            }
        }

        // Returning true consumes the long press, so the tap listener does not also toggle the
        // row.
        holder.itemView.setOnLongClickListener {
            val context = holder.itemView.context
            showBottomSheet(context, item, position)
            true
        }
    }

    /**
     * Builds a fresh bottom sheet on each long press. Each action closes the sheet before doing
     * its work, so the sheet and the following dialog are never shown together.
     */
    private fun showBottomSheet(
        context: Context,
        item: HelpQuestion,
        pos: Int
    ) {
        val dialog = BottomSheetDialog(context)
        val view = LayoutInflater.from(context)
            .inflate(R.layout.bottomsheet_question_actions, null)

        val edit = view.findViewById<TextView>(R.id.btnEdit)
        val copy = view.findViewById<TextView>(R.id.btnCopy)
        val delete = view.findViewById<TextView>(R.id.btnDelete)

        // An answered question offers only Copy, because Edit and Delete are hidden.
        if (item.answered) {
            edit.visibility = View.GONE
            delete.visibility = View.GONE
        }

        edit.setOnClickListener {
            dialog.dismiss()

            showEditDialog(context, item)
        }

        copy.setOnClickListener {
            dialog.dismiss()
            copyText(context, item.question)
        }

        delete.setOnClickListener {
            dialog.dismiss()

            showDeleteConfirm(context, item)
        }

        dialog.setContentView(view)
        dialog.show()
    }

    /**
     * Builds the edit dialog in code, with the current question text already filled in. Padding
     * and sizes are raw pixels.
     */
    private fun showEditDialog(context: Context, item: HelpQuestion) {

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 32, 40, 24)
            background = roundedBg()
        }

        val title = TextView(context).apply {
            text = "Edit Question"
            textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.BLACK)
        }

        val input = EditText(context).apply {
            setText(item.question)
            setPadding(24, 20, 24, 20)
            background = editBg()
            textSize = 14f
            gravity = top
            setTextColor(0xFF808080.toInt())
        }

        val btnRow = LinearLayout(context).apply {
            gravity = Gravity.END
        }

        val cancel = TextView(context).apply {
            text = "Cancel"
            setPadding(24, 24, 24, 24)
            setTextColor(Color.GRAY)
        }

        val save = TextView(context).apply {
            text = "Save"
            setPadding(24, 24, 24, 24)
            setTextColor(0xFF2E7D32.toInt()) // Confirm = green
            setTypeface(typeface, Typeface.BOLD)
        }

        btnRow.addView(cancel)
        btnRow.addView(save)

        container.addView(title)
        container.addView(space(context))
        container.addView(input)
        container.addView(space(context))
        container.addView(btnRow)

        val dialog = AlertDialog.Builder(context)
            .setView(container)
            .create()

        // A transparent window lets the rounded white container show its corners instead of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        cancel.setOnClickListener {
            dialog.dismiss()
        }

        save.setOnClickListener {

            // The text is trimmed, so input that is blank or only whitespace writes nothing, but
            // the dialog still closes.
            val newText = input.text.toString().trim()
            if (newText.isNotEmpty()) {

                // Only the question field of the document is changed. The adapter's list is not
                // touched here, and the result of the write is not awaited.
                FirebaseFirestore.getInstance()
                    .collection("help_questions")
                    .document(item.id)
                    .update("question", newText)
            }

            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Uses the same layout pattern as the edit dialog, asking once more before the question's
     * document is removed.
     */
    private fun showDeleteConfirm(context: Context, item: HelpQuestion) {

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 32, 40, 24)
            background = roundedBg()
        }

        val title = TextView(context).apply {
            text = "Delete question?"
            textSize = 16f
            setTextColor(Color.BLACK)
            setTypeface(typeface, Typeface.BOLD)
        }

        val message = TextView(context).apply {
            text = "This action cannot be undone."
            textSize = 13f
            setTextColor(0xFF777777.toInt())
        }

        val btnRow = LinearLayout(context).apply {
            gravity = Gravity.END
        }

        val cancel = TextView(context).apply {
            text = "Cancel"
            setPadding(24, 24, 24, 24)
            setTextColor(Color.GRAY)
        }

        val delete = TextView(context).apply {
            text = "Delete"
            setPadding(24, 24, 24, 24)
            setTextColor(0xFFD32F2F.toInt())
            setTypeface(typeface, Typeface.BOLD)
        }

        btnRow.addView(cancel)
        btnRow.addView(delete)

        container.addView(title)
        container.addView(space(context))
        container.addView(message)
        container.addView(space(context))
        container.addView(btnRow)

        val dialog = AlertDialog.Builder(context)
            .setView(container)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        cancel.setOnClickListener { dialog.dismiss() }

        delete.setOnClickListener {

            // The dialog closes right after the delete is sent, without waiting for its result.
            FirebaseFirestore.getInstance()
                .collection("help_questions")
                .document(item.id)
                .delete()

            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * A white fill with 20 px corners, used behind both dialogs' content.
     */
    private fun roundedBg() = GradientDrawable().apply {
        setColor(Color.WHITE)
        cornerRadius = 20f
    }

    /**
     * A light grey, rounded fill that sets the edit box apart from the white dialog.
     */
    private fun editBg() = GradientDrawable().apply {
        setColor(0xFFF4F4F4.toInt())
        cornerRadius = 14f
    }

    /**
     * A full-width gap 16 px tall, with the height in raw pixels rather than dp.
     */
    private fun space(ctx: Context) = Space(ctx).apply {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            16
        )
    }

    /**
     * Puts the text on the system clipboard as a plain-text clip labelled "Question", replacing
     * the current primary clip.
     */
    private fun copyText(context: Context, text: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE)
                as ClipboardManager

        cm.setPrimaryClip(
            ClipData.newPlainText("Question", text)
        )
    }
}
