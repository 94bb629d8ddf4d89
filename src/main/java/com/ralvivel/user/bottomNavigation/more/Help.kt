/*
 * New questions are added to help_questions with a server timestamp. A snapshot listener on the
 * user's own documents rebuilds both lists from scratch on every change. The question list shows
 * every document, and the answer list keeps only those with answered set to true. The registration
 * is stored so that onDestroyView can stop the listener.
 */
package com.ralvivel.user.bottomNavigation.more

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.ralvivel.user.R

/**
 * Help: the user asks a question into help_questions and sees their questions (Answered or
 * Pending) and the answers support has set. Hides the bottom navigation while this screen is open.
 */
class Help : Fragment(R.layout.fragment_help) {

    /**
     * Set in onViewCreated and removed in onDestroyView. It stays null when no user is signed in.
     */
    private var listener: ListenerRegistration? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().findViewById<View>(R.id.bottom_navigation)?.visibility = View.GONE

        val questions = view.findViewById<RecyclerView>(R.id.recycler)
        val answers = view.findViewById<RecyclerView>(R.id.recyclerView)
        questions.layoutManager = LinearLayoutManager(requireContext())
        answers.layoutManager = LinearLayoutManager(requireContext())

        // Without a signed-in uid, the method stops after the layout managers are set: the ask
        // button gets no listener and both lists stay empty.
        val uid = FirebaseAuth.getInstance().uid ?: return
        val helpQuestions = FirebaseFirestore.getInstance().collection("help_questions")
        val etQuestion = view.findViewById<EditText>(R.id.etQuestion)
        view.findViewById<View>(R.id.btnAsk).setOnClickListener {
            val question = etQuestion.text.toString().trim()
            // Input that is empty after trimming, such as only spaces, is dropped without a write.
            if (question.isEmpty()) return@setOnClickListener
            // add creates a document with a generated id. answered starts as false, and the answer
            // field is expected to be added to the document later.
            helpQuestions.add(mapOf("uid" to uid, "question" to question, "answered" to false,
                "createdAt" to FieldValue.serverTimestamp()))
            // The box is cleared immediately, before the write's outcome is known.
            etQuestion.text.clear()
        }

        // The query filters by uid only and has no orderBy, so documents arrive in Firestore's
        // default order, which is by document id.
        listener = helpQuestions.whereEqualTo("uid", uid).addSnapshotListener { snapshot, _ ->
            if (snapshot == null) return@addSnapshotListener
            val docs = snapshot.documents
            // A new adapter on each snapshot recreates every model, so each row's expanded flag
            // resets to false.
            questions.adapter = UserQuestionAdapter(docs.map {
                // A missing answered field counts as pending, because == true treats null as
                // false.
                HelpQuestion(it.id, it.getString("question") ?: "", it.getBoolean("answered") == true)
            })
            answers.adapter = UserAnswerAdapter(docs.filter { it.getBoolean("answered") == true }
                .map { HelpAnswer(it.getString("question") ?: "", it.getString("answer") ?: "") })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removing the registration stops snapshot callbacks that would otherwise touch the
        // destroyed views.
        listener?.remove()
        requireActivity().findViewById<View>(R.id.bottom_navigation)?.visibility = View.VISIBLE
    }
}
