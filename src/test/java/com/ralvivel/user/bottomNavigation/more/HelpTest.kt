/*
 * Checks the help screen end to end against Firestore's help_questions collection. The local ask
 * helper types into the question field, taps Ask and idles, and docs re-reads the collection after
 * the query settles. The test checks that a blank question is refused and that two real ones are
 * stored under the signed-in uid and listed as Pending. It then answers one by writing to its
 * document directly, which should flip its status and add it to the answers list. Finally it
 * deletes the still-pending question through the long-press sheet and the confirm dialog.
 */
package com.ralvivel.user.bottomNavigation.more

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.ralvivel.user.R
import com.ralvivel.user.idle
import com.ralvivel.user.openFromMore
import com.ralvivel.user.signIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HelpTest {
    @Test
    fun asksQuestionsShowsThemPendingOrAnsweredAndDeletesOneFromTheSheet() {
        val uid = signIn()
        val help = openFromMore(R.id.thirds).requireView()
        val questions = FirebaseFirestore.getInstance().collection("help_questions")
        val field = help.findViewById<EditText>(R.id.etQuestion)
        fun ask(text: String) {
            field.setText(text)
            help.findViewById<View>(R.id.btnAsk).performClick()
            idle()
        }
        // The result is read only after idle, so the get task has finished before .result is
        // touched.
        fun docs() = questions.get().also { idle() }.result.documents
        // Each row becomes the texts of the given ids joined by spaces, for example "When is
        // payout? Pending", and the list is sorted so the adapter's ordering does not matter.
        fun RecyclerView.rows(vararg ids: Int) = (0 until adapter!!.itemCount)
            .map { i -> ids.joinToString(" ") { row(i).text(it).text.toString() } }.sorted()
        val yours = help.findViewById<RecyclerView>(R.id.recycler)
        val answers = help.findViewById<RecyclerView>(R.id.recyclerView)

        // Input of only spaces must create no document.
        ask("   ")
        assertEquals(0, docs().size)

        ask("  How do I redeem?  ")
        ask("When is payout?")
        assertEquals("", field.text.toString())
        assertEquals(listOf(uid, uid), docs().map { it.getString("uid") })
        assertEquals(listOf("How do I redeem? Pending", "When is payout? Pending"), yours.rows(R.id.tvQuestion, R.id.tvStatus))

        val payout = docs().single { it.getString("question") == "When is payout?" }.id
        // Marking the question answered from outside the screen tests that the screen reacts to
        // document changes and not just to its own writes.
        questions.document(payout).update(mapOf("answered" to true, "answer" to "Within 7 days."))
        idle()
        assertEquals(listOf("How do I redeem? Pending", "When is payout? Answered"), yours.rows(R.id.tvQuestion, R.id.tvStatus))
        assertEquals(listOf("When is payout? Within 7 days."), answers.rows(R.id.tvQuestion, R.id.tvAnswer))

        // Finds the index of the row still marked Pending without assuming where the adapter
        // placed it.
        val pending = (0..1).single { yours.row(it).text(R.id.tvStatus).text == "Pending" }
        yours.row(pending).performLongClick()
        // Delete in the action sheet opens a second dialog, and only its Delete label removes the
        // document.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnDelete).performClick()
        idle()
        ShadowDialog.getLatestDialog().click("Delete")
        assertEquals(listOf("When is payout? Answered"), yours.rows(R.id.tvQuestion, R.id.tvStatus))
    }
}
