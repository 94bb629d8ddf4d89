/*
 * Defaults on every field give the class a no-argument constructor, as Firestore object mapping
 * requires.
 */
package com.ralvivel.user.bottomNavigation.refer

import com.google.firebase.Timestamp

data class ReferredFriend(

    val appUid: String = "",

    val name: String = "",

    val joinedAt: Timestamp? = null
)
