package com.cynoro.tasks.ui.workspace

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

// TEMPORARY: replaced by PageEditorScreen.kt.
@Composable
fun PageEditorScreen(viewModel: WorkspaceViewModel, snackbar: SnackbarHostState) {}
