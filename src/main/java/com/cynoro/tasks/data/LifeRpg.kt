/*
 * Fixed key-label tables for stats, difficulties, priorities, recurrences and weekdays, with a
 * lookup for stat labels.
 */
package com.cynoro.tasks.data

/** Fixed taxonomy + labels. */
object LifeRpg {
    val stats = listOf(
        "discipline" to "Discipline",
        "knowledge" to "Knowledge",
        "vitality" to "Vitality",
        "creativity" to "Creativity",
        "social" to "Social",
    )
    /** (key, label, XP) */
    val difficulties = listOf(
        Triple("easy", "Easy", 5),
        Triple("standard", "Standard", 10),
        Triple("hard", "Hard", 20),
        Triple("epic", "Epic", 40),
    )
    val priorities = listOf(1 to "Urgent", 2 to "High", 3 to "Medium", 4 to "Low")
    /**
     * The empty key stands for no repetition.
     */
    val recurrences = listOf(
        "" to "Doesn't repeat", "daily" to "Daily", "weekly" to "Weekly",
        "monthly" to "Monthly", "yearly" to "Yearly",
    )
    val weekdays = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

    /**
     * Falls back to the key itself for unknown stats, e.g. "luck" stays "luck" while "vitality"
     * gives "Vitality".
     */
    fun statLabel(key: String) = stats.firstOrNull { it.first == key }?.second ?: key
}
