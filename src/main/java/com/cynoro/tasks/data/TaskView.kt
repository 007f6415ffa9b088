/*
 * Lists the task views, each with an API name and display label.
 */
package com.cynoro.tasks.data

/**
 * apiName also names each view's cache file in TaskRepository.
 */
enum class TaskView(val apiName: String, val label: String) {
    TODAY("today", "Today"),
    INBOX("inbox", "Inbox"),
    UPCOMING("upcoming", "Next 7 days"),
    ALL("all", "All"),
    COMPLETED("completed", "Done"),
}
