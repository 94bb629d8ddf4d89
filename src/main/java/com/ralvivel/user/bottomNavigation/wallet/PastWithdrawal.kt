/*
 * One withdrawal record for display; the adapter flips the mutable isExpanded flag when a paid row
 * is tapped.
 */
package com.ralvivel.user.bottomNavigation.wallet

data class PastWithdrawal(
    val month: String,
    val amount: Double,
    val status: String,
    val createdAt: Long,
    val voucherCode: String?,

    var method: String = "unknown",

    var isExpanded: Boolean = false
)
