/*
 * Row model filled from Firestore user documents; every field has a default, allowing no-argument
 * construction.
 */
package com.ralvivel.user.bottomNavigation.leader

data class LeaderboardUser(
    val uid: String = "",
    val appUid: String = "",
    val name: String = "",
    val profileImage: String = "",
    val todayEarning: Long = 0
)
