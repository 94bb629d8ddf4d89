package com.ralvivel.user.bottomNavigation.more

/**
 * A user's question in help_questions. Defaults on every field give the no-argument constructor
 * that Firestore object mapping needs; expanded is the row's state in UserQuestionAdapter.
 */
data class HelpQuestion(
    val id: String = "",
    val question: String = "",
    val answered: Boolean = false,
    var expanded: Boolean = false
)
