/*
 * Tests dueLabel and isOverdue against the real current date, so the relative cases are built from
 * LocalDate.now(). Fixed dates are used only where the answer does not depend on today.
 */
package com.cynoro.tasks.ui

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DueDatesTest {
    private val today = LocalDate.now()

    @Test
    fun relativeDaysAndShortDates() {
        assertEquals("Today", dueLabel(today.toString()))
        assertEquals("Tomorrow", dueLabel(today.plusDays(1).toString()))
        assertEquals("Yesterday", dueLabel(today.minusDays(1).toString()))
        val later = today.plusDays(10)
        // Beyond the named days, the label is a short English weekday, day and month with no year.
        assertEquals(later.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH)), dueLabel(later.toString()))
        assertEquals("Mon 5 Jan", dueLabel("2015-01-05"))
    }

    @Test
    fun dateTimeInputUsesItsDay() {
        // A date-time counts by its day: late today is still Today, and any time yesterday is
        // overdue.
        assertEquals("Today", dueLabel("${today}T23:30:00Z"))
        assertTrue(isOverdue("${today.minusDays(1)}T23:59:00"))
        assertFalse(isOverdue("${today}T00:00:00"))
    }

    @Test
    fun overdueOnlyBeforeToday() {
        assertTrue(isOverdue("2000-01-01"))
        assertFalse(isOverdue(today.toString()))
        assertFalse(isOverdue(today.plusDays(1).toString()))
    }

    @Test
    fun garbageIsShownAsItIsAndNeverOverdue() {
        assertEquals("someday", dueLabel("someday"))
        assertEquals("", dueLabel(""))
        assertFalse(isOverdue("someday"))
        // A month or day that cannot exist does not parse, so the value is never overdue.
        assertFalse(isOverdue("2024-13-40"))
    }
}
