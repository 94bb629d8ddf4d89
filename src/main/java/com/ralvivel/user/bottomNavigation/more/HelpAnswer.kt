package com.ralvivel.user.bottomNavigation.more

/**
 * An answered question shown by UserAnswerAdapter. Defaults on every field give the no-argument
 * constructor that Firestore object mapping needs; expanded is the row's state.
 */
data class HelpAnswer(
    val question: String = "",
    val answer: String = "",
    var expanded: Boolean = false
)
