/*
 * Turns ISO date strings into short relative labels and an overdue test, and both compare calendar
 * days against the device's current date.
 */
package com.cynoro.tasks.ui

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Fixed to English, so day and month names don't follow the device locale.
 */
private val shortDate = DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH)

/** The day of an ISO date or date-time (its first 10 characters), or null when that doesn't parse. */
private fun dayOf(date: String): LocalDate? = runCatching { LocalDate.parse(date.take(10)) }.getOrNull()

/** "Today", "Tomorrow", "Yesterday" or a short date such as "Mon 5 Jan"; text that doesn't parse as it is. */
fun dueLabel(date: String): String {
    val day = dayOf(date) ?: return date
    // Read at each call, in the system default time zone.
    val today = LocalDate.now()
    return when (day) {
        today -> "Today"
        today.plusDays(1) -> "Tomorrow"
        today.minusDays(1) -> "Yesterday"
        else -> day.format(shortDate)
    }
}

/** True when the day is before today; false for text that doesn't parse. */
fun isOverdue(date: String): Boolean = dayOf(date)?.isBefore(LocalDate.now()) == true
