/*
 * Holds one task as a serializable record, mapping snake_case keys such as due_date and parent_id
 * onto Kotlin properties through SerialName. Project, subtasks, reminders, comments and
 * attachments are nested as an optional reference or as lists.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and title have no default, so decoding fails when either key is missing. Any other
 * absent key takes its default: priority 3, xp 10, recurrenceInterval 1, lifeStat discipline.
 * Dates are plain nullable strings whose format is not checked here.
 */
@Serializable
data class Task(
    val id: Int,
    val title: String,
    val description: String = "",
    val tags: List<String> = emptyList(),
    val completed: Boolean = false,
    @SerialName("completed_at") val completedAt: String? = null,

    @SerialName("due_date")        val dueDate: String? = null,
    @SerialName("duration_start")  val durationStart: String? = null,
    @SerialName("duration_end")    val durationEnd: String? = null,
    @SerialName("duration_all_day") val durationAllDay: Boolean = false,

    @SerialName("reminder_at") val reminderAt: String? = null,
    val priority: Int = 3,
    val project: ProjectRef? = null,

    @SerialName("parent_id")  val parentId: Int? = null,
    @SerialName("life_stat")  val lifeStat: String = "discipline",
    @SerialName("life_difficulty") val lifeDifficulty: String = "standard",
    val xp: Int = 10,
    val recurrence: String = "",
    @SerialName("recurrence_interval") val recurrenceInterval: Int = 1,
    @SerialName("repeat_weekdays") val repeatWeekdays: List<Int> = emptyList(),

    @SerialName("is_long_term_goal") val isLongTermGoal: Boolean = false,
    val subtasks: List<Subtask> = emptyList(),

    val reminders: List<Reminder> = emptyList(),
    val comments: List<Comment> = emptyList(),
    val attachments: List<Attachment> = emptyList(),
)
