/*
 * Holds a task's editable fields as an immutable value and turns them into a JSON object with
 * snake_case keys. `from` copies a `Task` into an edit, keeping only the id of its project, and
 * `toJson` writes every field out. Defaults let an edit be built from just a title and
 * description.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * The full set of editable fields for a task, serialized with snake_case keys by [toJson].
 */
data class TaskEdit(
    val title: String,
    val description: String,
    val tags: List<String> = emptyList(),
    val dueDate: String? = null,
    val durationStart: String? = null,
    val durationEnd: String? = null,
    val durationAllDay: Boolean = false,
    val reminderAt: String? = null,
    val recurrence: String = "",
    val recurrenceInterval: Int = 1,
    val repeatWeekdays: List<Int> = emptyList(),
    val priority: Int = 3,
    val projectId: Int? = null,
    val parentId: Int? = null,
    val isLongTermGoal: Boolean = false,
    val lifeStat: String = "discipline",
    val lifeDifficulty: String = "standard",
) {
    /**
     * Every key is written on each call, with absent values as JSON null rather than left out, so
     * the object always has seventeen keys.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("title", JsonPrimitive(title))
        put("description", JsonPrimitive(description))
        // Each tag becomes a string primitive, so ["a","b"] stays ["a","b"]. An empty list gives
        // [] rather than null.
        put("tags", JsonArray(tags.map(::JsonPrimitive)))
        put("due_date", nullable(dueDate))
        put("duration_start", nullable(durationStart))
        put("duration_end", nullable(durationEnd))
        put("duration_all_day", JsonPrimitive(durationAllDay))
        put("reminder_at", nullable(reminderAt))
        put("recurrence", JsonPrimitive(recurrence))
        put("recurrence_interval", JsonPrimitive(recurrenceInterval))
        // Weekdays are written as JSON numbers, not strings.
        put("repeat_weekdays", JsonArray(repeatWeekdays.map(::JsonPrimitive)))
        put("priority", JsonPrimitive(priority))
        // The String-only `nullable` helper cannot take an Int id, so the same null fallback is
        // written inline here.
        put("project_id", projectId?.let(::JsonPrimitive) ?: JsonNull)
        put("parent_id", parentId?.let(::JsonPrimitive) ?: JsonNull)
        put("is_long_term_goal", JsonPrimitive(isLongTermGoal))
        put("life_stat", JsonPrimitive(lifeStat))
        put("life_difficulty", JsonPrimitive(lifeDifficulty))
    }

    /**
     * `JsonNull` is itself a `JsonPrimitive`, so this one return type covers both the null and the
     * present case.
     */
    private fun nullable(value: String?): JsonPrimitive =
        value?.let(::JsonPrimitive) ?: JsonNull

    companion object {
        /**
         * A task with no project gives a null `projectId`.
         */
        fun from(task: Task) = TaskEdit(
            title = task.title,
            description = task.description,
            tags = task.tags,
            dueDate = task.dueDate,
            durationStart = task.durationStart,
            durationEnd = task.durationEnd,
            durationAllDay = task.durationAllDay,
            reminderAt = task.reminderAt,
            recurrence = task.recurrence,
            recurrenceInterval = task.recurrenceInterval,
            repeatWeekdays = task.repeatWeekdays,
            priority = task.priority,
            projectId = task.project?.id,
            parentId = task.parentId,
            isLongTermGoal = task.isLongTermGoal,
            lifeStat = task.lifeStat,
            lifeDifficulty = task.lifeDifficulty,
        )
    }
}
