/*
 * Holds one wallet history entry; defaults on every field give it a no-argument constructor.
 */
package com.ralvivel.user.bottomNavigation.wallet

import com.google.firebase.Timestamp

data class WalletHistory(
    val type: String? = null,
    val amount: Long = 0,
    val title: String? = null,
    val timestamp: Timestamp? = null
)
