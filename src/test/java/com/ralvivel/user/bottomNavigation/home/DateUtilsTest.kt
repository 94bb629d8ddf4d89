/*
 * Tests the date helpers isCurrentMonth, formatDate, formatMonth and todayOrYesterday, using
 * millisecond times built from the current Calendar. The default locale is pinned to US before
 * each test and restored afterwards, because month names such as Mar and March depend on it.
 */
package com.ralvivel.user.bottomNavigation.home

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DateUtilsTest {
    private val locale = Locale.getDefault()

    @Before
    fun setUp() {
        Locale.setDefault(Locale.US)
    }

    @After
    fun tearDown() {
        Locale.setDefault(locale)
    }

    /**
     * Takes the current time and applies the given Calendar changes, so tests can shift days,
     * months or years relative to the present.
     */
    private fun now(change: Calendar.() -> Unit = {}) = Calendar.getInstance().apply(change).timeInMillis

    @Test
    fun isCurrentMonthNeedsSameMonthAndYear() {
        assertTrue(isCurrentMonth(now()))
        // The day is set to 1 first so that moving the month cannot roll over past a shorter
        // month's end. Adding six modulo 12 always gives a different month; for example, month 8
        // becomes 2.
        assertFalse(isCurrentMonth(now { set(Calendar.DAY_OF_MONTH, 1); set(Calendar.MONTH, (get(Calendar.MONTH) + 6) % 12) }))
        // The same month one year earlier must also fail, so the year is part of the comparison.
        assertFalse(isCurrentMonth(now { add(Calendar.YEAR, -1) }))
    }

    @Test
    fun formatDateAndMonth() {
        val time = now { set(2023, Calendar.MARCH, 5, 10, 30) }
        assertEquals("05 Mar 2023", formatDate(time))
        assertEquals("March 2023", formatMonth(time))
    }

    @Test
    fun todayOrYesterdayNamesOnlyThoseTwoDays() {
        assertEquals("Today", todayOrYesterday(now()))
        assertEquals("Yesterday", todayOrYesterday(now { add(Calendar.DAY_OF_YEAR, -1) }))
        assertNull(todayOrYesterday(now { add(Calendar.DAY_OF_YEAR, -2) }))
        // A year back gives the same day of the year as today, so this checks that the year is
        // compared and not just the day.
        assertNull(todayOrYesterday(now { add(Calendar.YEAR, -1) }))
    }
}
