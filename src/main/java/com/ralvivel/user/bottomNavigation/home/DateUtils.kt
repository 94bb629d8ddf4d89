/*
 * Helpers that turn epoch-millisecond timestamps into display text and calendar checks, all using
 * the device's default time zone and locale through Calendar and SimpleDateFormat.
 */
package com.ralvivel.user.bottomNavigation.home

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Year and month are both compared, so a time in March of last year does not count as this March.
 */
fun isCurrentMonth(time: Long): Boolean {
    val now = Calendar.getInstance()
    val target = Calendar.getInstance().apply {
        timeInMillis = time
    }

    return now.get(Calendar.YEAR) == target.get(Calendar.YEAR) &&
            now.get(Calendar.MONTH) == target.get(Calendar.MONTH)
}

fun formatDate(time: Long): String =
    SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(time))

fun formatMonth(time: Long): String =
    SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(Date(time))


/**
 * Gives "Today" or "Yesterday" for times on those calendar days, else null; yesterday is a copy of
 * today rolled back one day, so on 1 January it lands on 31 December of the prior year, which is
 * why its YEAR is compared too.
 */
fun todayOrYesterday(time: Long): String? {
    val today = Calendar.getInstance()
    val target = Calendar.getInstance().apply { timeInMillis = time }
    val sameYear = today.get(Calendar.YEAR) == target.get(Calendar.YEAR)
    val yesterday = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }

    return when {
        sameYear && today.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR) -> "Today"
        yesterday.get(Calendar.YEAR) == target.get(Calendar.YEAR) &&
            yesterday.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR) -> "Yesterday"
        else -> null
    }
}
