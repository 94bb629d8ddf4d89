/*
 * Holds shared helpers for adapter tests and checks UserQuestionAdapter. showInList puts an
 * adapter into a laid-out RecyclerView in a themed activity so rows exist, row and text reach a
 * row's views, and Dialog.find and click search a dialog's view tree by predicate or label. The
 * tests check status labels, expanding on tap, which actions the long-press sheet offers for
 * pending and answered questions, and that edit, copy and delete act on the real help_questions
 * document seeded by pendingList. open relies on the sheet closing before the action's dialog
 * appears, so that the latest dialog is the new one.
 */
package com.ralvivel.user.bottomNavigation.more

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.firestore.FirebaseFirestore
import com.ralvivel.user.R
import com.ralvivel.user.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Shows [adapter] in a RecyclerView of an activity with the app's theme; returns the list. */
internal fun showInList(adapter: RecyclerView.Adapter<*>): RecyclerView {
    val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
    // The theme is set before setup so it is in force when the activity is created.
    controller.get().setTheme(R.style.Theme_MiniMint)
    val activity = controller.setup().get()
    val list = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity)
        this.adapter = adapter
    }
    activity.setContentView(list)
    // The fixed 320 by 470 measure and layout make the RecyclerView create view holders; without a
    // layout pass findViewHolderForAdapterPosition returns null.
    list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 320, 470)
    idle()
    return list
}

/**
 * The !! fails when row i has no holder, for example when it lies outside the laid-out area.
 */
internal fun RecyclerView.row(i: Int): View = findViewHolderForAdapterPosition(i)!!.itemView

internal fun View.text(id: Int) = findViewById<TextView>(id)

/**
 * Searches depth first from the window's decor view and returns the first match in pre-order; the
 * !! fails the test when nothing matches.
 */
internal fun Dialog.find(test: (View) -> Boolean): View {
    fun find(v: View): View? = if (test(v)) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(window!!.decorView)!!
}

/** Clicks the text view labelled [label] in this dialog. */
internal fun Dialog.click(label: String) {
    // The idle afterwards lets any work started by the click finish before the caller checks
    // results.
    find { it is TextView && it.text.toString() == label }.performClick()
    idle()
}

@RunWith(RobolectricTestRunner::class)
class UserQuestionAdapterTest {
    private val questions get() = FirebaseFirestore.getInstance().collection("help_questions")

    /**
     * Returns null when the document no longer exists, which the delete test relies on.
     */
    private fun question(id: String): Any? {
        val task = questions.document(id).get()
        idle()
        return task.result.data?.get("question")
    }

    /** Long-presses row [i] and returns the action sheet. */
    private fun sheet(list: RecyclerView, i: Int = 0): Dialog {
        list.row(i).performLongClick()
        idle()
        // Also asserts that the latest dialog is a BottomSheetDialog that is showing.
        return ShadowDialog.getLatestDialog().also { assertTrue(it is BottomSheetDialog && it.isShowing) }
    }

    /** Clicks the sheet's [action] and returns the dialog it opens. */
    private fun open(list: RecyclerView, action: Int): Dialog {
        val sheet = sheet(list)
        sheet.findViewById<View>(action).performClick()
        idle()
        // The sheet must have closed, so the latest dialog returned next is the one the action
        // opened.
        assertFalse(sheet.isShowing)
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Types into the first EditText found in the dialog.
     */
    private fun Dialog.type(text: String) = (find { it is EditText } as EditText).setText(text)

    /**
     * The document and the adapter item share the id q1, so edits and deletes made through the
     * list reach a real document.
     */
    private fun pendingList(): RecyclerView {
        questions.document("q1").set(mapOf("question" to "How do I redeem?", "answered" to false))
        idle()
        return showInList(UserQuestionAdapter(listOf(HelpQuestion("q1", "How do I redeem?", answered = false))))
    }

    @Test
    fun rowsShowStatusTapExpandsLongPressOpensSheet() {
        val items = listOf(HelpQuestion("q1", "How do I redeem?"), HelpQuestion("q2", "When is payout?", answered = true))
        val list = showInList(UserQuestionAdapter(items))
        assertEquals("How do I redeem?", list.row(0).text(R.id.tvQuestion).text.toString())
        assertEquals("Pending", list.row(0).text(R.id.tvStatus).text.toString())
        assertEquals("Answered", list.row(1).text(R.id.tvStatus).text.toString())

        val question = list.row(0).text(R.id.tvQuestion)
        assertEquals(1, question.maxLines)
        list.row(0).performClick()
        // The tap sets the expanded flag on the item itself, so the state belongs to the model and
        // survives rebinding.
        assertTrue(items[0].expanded)
        assertEquals(Int.MAX_VALUE, question.maxLines)
        list.row(0).performClick()
        assertEquals(1, question.maxLines)

        val visible = { s: Dialog -> listOf(R.id.btnEdit, R.id.btnCopy, R.id.btnDelete).filter { s.findViewById<View>(it).visibility == View.VISIBLE } }
        // A pending question offers edit, copy and delete.
        assertEquals(listOf(R.id.btnEdit, R.id.btnCopy, R.id.btnDelete), visible(sheet(list, 0)))
        // An answered question can only be copied.
        assertEquals(listOf(R.id.btnCopy), visible(sheet(list, 1)))
    }

    @Test
    fun editSavesTrimmedTextAndBlankWritesNothing() {
        val list = pendingList()
        var edit = open(list, R.id.btnEdit)
        edit.type("   ")
        // Saving blank text closes the dialog but leaves the stored question unchanged.
        edit.click("Save")
        assertFalse(edit.isShowing)
        assertEquals("How do I redeem?", question("q1"))

        edit = open(list, R.id.btnEdit)
        edit.type("  How do I redeem mints?  ")
        edit.click("Save")
        assertFalse(edit.isShowing)
        // The padded input is stored trimmed.
        assertEquals("How do I redeem mints?", question("q1"))
    }

    @Test
    fun copyPutsQuestionOnClipboardAndDeleteRemovesDocument() {
        val list = pendingList()
        sheet(list).findViewById<View>(R.id.btnCopy).performClick()
        val clipboard = list.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("How do I redeem?", clipboard.primaryClip!!.getItemAt(0).text.toString())

        val confirm = open(list, R.id.btnDelete)
        confirm.click("Delete")
        assertFalse(confirm.isShowing)
        // After confirming, the document is gone, so question reads null.
        assertNull(question("q1"))
    }
}
