package com.cynoro.tasks.ui

import androidx.compose.runtime.Composable
import com.cynoro.tasks.data.ProjectRef
import com.cynoro.tasks.data.Task

// TEMPORARY: replaced by the real pieces before the first commit that lands.
fun dueLabel(date: String): String = date
fun isOverdue(date: String): Boolean = false
@Composable
fun QuickAddSheet(onDismiss: () -> Unit, onSave: (String, String, String) -> Unit, onMore: (String, String, String) -> Unit) {}
@Composable
fun TaskEditorSheet(state: EditorState, projects: List<ProjectRef>, viewModel: TasksViewModel, onDelete: (Task) -> Unit) {}
