/*
 * Draws the task list screen from the view model's state and turns user actions back into view
 * model calls such as toggle, openEditor, refresh, selectView, signOut, quickAdd and delete. Each
 * recomposition reads one state snapshot, and one-off messages arrive on a separate stream that
 * feeds a snackbar. Inside the Scaffold, the header, profile card, view chips and offline notice
 * sit above a pull-to-refresh area that holds either the task rows or an empty or error state. Two
 * overlays are drawn after the Scaffold: a quick-add sheet driven by a local flag, and the task
 * editor, which appears whenever state.editor is non-null.
 */
package com.cynoro.tasks.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.cynoro.tasks.data.Checklist
import com.cynoro.tasks.data.Counts
import com.cynoro.tasks.data.LifeProfile
import com.cynoro.tasks.data.LifeRpg
import com.cynoro.tasks.data.Task
import com.cynoro.tasks.data.TaskEdit
import com.cynoro.tasks.data.TaskView
import com.cynoro.tasks.ui.theme.lifeGold
import com.cynoro.tasks.ui.theme.lifeLine
import com.cynoro.tasks.ui.theme.lifeMint
import com.cynoro.tasks.ui.theme.lifeMuted
import com.cynoro.tasks.ui.theme.lifePanel
import com.cynoro.tasks.ui.theme.lifeRed
import com.cynoro.tasks.ui.theme.priorityColor

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TasksScreen(viewModel: TasksViewModel, username: String) {
    // Collection is tied to the lifecycle, so the flow is only collected while the screen is at
    // least STARTED, and the last value is kept as Compose state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // These flags live in plain remember, not in the view model or rememberSaveable, so an open
    // quick-add sheet or menu closes when the activity is recreated.
    var showQuickAdd by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }

    // Keyed on the view model, so the collector restarts only when a different instance is passed
    // in. showSnackbar suspends until the snackbar is dismissed, so queued messages appear one at
    // a time in arrival order.
    LaunchedEffect(viewModel) {
        viewModel.messages.collect { snackbar.showSnackbar(it) }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            FloatingActionButton(onClick = { showQuickAdd = true }, containerColor = lifeMint) {
                Icon(Icons.Outlined.Add, contentDescription = "Add quest")
            }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 4.dp)
            ) {
                // The weight lets the title take all the free width, which pushes the menu button
                // to the end of the row.
                Text(
                    "Quests",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall
                )
                // Wrapping the button and the menu in one Box anchors the dropdown to the button's
                // position.
                Box {
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(Icons.Outlined.Menu, contentDescription = "Menu")
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // This item is disabled and its onClick is empty, so it only labels the
                        // signed-in user.
                        DropdownMenuItem(
                            text = { Text(username) },
                            onClick = {},
                            enabled = false
                        )
                        DropdownMenuItem(
                            text = { Text("Sign out") },
                            onClick = {
                                menuOpen = false
                                viewModel.signOut()
                            }
                        )
                    }
                }
            }
            // The card only appears when a profile is loaded, and ProfileCard can still draw
            // nothing (see its checks).
            state.profile?.let { ProfileCard(it) }
            ViewChips(
                selected = state.view,
                counts = state.counts,
                onSelect = viewModel::selectView
            )
            if (state.offline) {
                Text(
                    text = "Offline · showing your last synced list",
                    color = lifeGold,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                )
            }
            // Both the list and the empty state are placed inside the refresh box. Each is a lazy,
            // scrollable column, so the pull gesture works even when there are no tasks.
            PullToRefreshBox(
                isRefreshing = state.refreshing,
                onRefresh = { viewModel.refresh() },
                modifier = Modifier.fillMaxSize()
            ) {
                val tasks = state.tasks
                // state.error is only shown when the list is empty. With tasks present, the rows
                // are drawn and the error text is not shown here.
                if (tasks.isEmpty()) {
                    EmptyState(state.view, state.error, onRetry = { viewModel.refresh() })
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        items(tasks) { task ->
                            TaskRow(
                                task = task,
                                onToggle = { viewModel.toggle(task) },
                                onOpen = { viewModel.openEditor(task) }
                            )
                        }
                    }
                }
            }
        }
    }

    // The quick-add sheet is composed outside the Scaffold content, so it sits on top of the whole
    // screen while the flag is true.
    if (showQuickAdd) {
        QuickAddSheet(
            onDismiss = { showQuickAdd = false },
            onSave = { text, stat, difficulty ->
                viewModel.quickAdd(text, stat, difficulty)
                showQuickAdd = false
            },
            onMore = { text, stat, difficulty ->
                showQuickAdd = false
                // Continue in the full editor with the quick-add fields filled in
                viewModel.openEditor(
                    null,
                    TaskEdit(title = text, description = "", lifeStat = stat, lifeDifficulty = difficulty)
                )
            }
        )
    }

    // The editor is drawn only while the state holds an editor value, so closing it means clearing
    // that value in the view model.
    state.editor?.let { editor ->
        TaskEditorSheet(
            state = editor,
            projects = state.projects,
            viewModel = viewModel,
            onDelete = { task ->
                viewModel.closeEditor()
                viewModel.delete(task)
            }
        )
    }
}

/**
 * Draws nothing when the profile is not onboarded or has no level, because both checks return
 * before any layout. Otherwise it shows the name, an optional title, the level, an XP bar and a
 * stats row.
 */
@Composable
private fun ProfileCard(profile: LifeProfile) {
    if (!profile.onboarded) return
    // The elvis return bails out of the whole composable when level is null, so every later use of
    // level can treat it as non-null.
    val level = profile.level ?: return
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(lifePanel)
            .border(1.dp, lifeLine, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(profile.characterName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // A blank title, including one made only of spaces, hides the gold subtitle line
                // entirely.
                if (profile.title.isNotBlank()) {
                    Text(
                        text = profile.title,
                        color = lifeGold,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
            Text(
                text = "LV ${level.level}",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
                color = lifeMint
            )
        }
        // percent is treated as a 0–100 value and scaled to the indicator's 0–1 range, so a
        // percent of 45 gives a bar 0.45 full. The lambda form reads the value when the bar is
        // drawn.
        LinearProgressIndicator(
            progress = { level.percent / 100f },
            color = lifeMint,
            trackColor = lifeLine,
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(CircleShape)
        )
        // The current/needed figure is shown as it is; for example, current 120 and needed 300
        // reads "120/300 XP".
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Stat("${level.current}/${level.needed} XP")
            Stat("🔥 ${profile.streak} day streak")
            Stat("◎ ${profile.coins}")
        }
    }
}

@Composable
private fun Stat(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium
    )
}

/**
 * Makes one chip per TaskView entry, in the enum's declaration order, inside a row that scrolls
 * sideways. The chip equal to selected is highlighted.
 */
@Composable
private fun ViewChips(selected: TaskView, counts: Counts, onSelect: (TaskView) -> Unit) {
    // horizontalScroll comes before padding, so the padding is inside the scrolling content and
    // moves with the chips.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        TaskView.entries.forEach { view ->
            val count = when (view) {
                TaskView.TODAY -> counts.today
                TaskView.INBOX -> counts.inbox
                TaskView.UPCOMING -> counts.upcoming
                TaskView.ALL -> counts.all
                TaskView.COMPLETED -> null
            }
            // The count is appended only when it is above zero. A today count of 3 gives the view
            // label followed by " · 3"; zero or null leaves the bare label.
            val label = if (count != null && count > 0) "${view.label} · $count" else view.label
            FilterChip(
                selected = view == selected,
                onClick = { onSelect(view) },
                label = { Text(label) }
            )
        }
    }
}

/**
 * The whole row opens the editor, while the checkbox handles completion on its own through
 * onToggle. The unchecked box border takes the task's priority colour, and completed titles are
 * struck through and muted.
 */
@Composable
private fun TaskRow(
    task: Task,
    onToggle: () -> Unit,
    onOpen: () -> Unit
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(lifePanel)
            .clickable(onClick = onOpen)
            .padding(top = 4.dp, end = 12.dp, bottom = 4.dp)
    ) {
        Checkbox(
            checked = task.completed,
            onCheckedChange = { onToggle() },
            colors = CheckboxDefaults.colors(
                checkedColor = lifeMint,
                uncheckedColor = priorityColor(task.priority)
            )
        )
        Column(modifier = Modifier
            .weight(1f)
            .padding(vertical = 6.dp)) {
            Text(
                text = Links.plain(task.title),
                color = if (task.completed) lifeMuted else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
                textDecoration = if (task.completed) TextDecoration.LineThrough else null,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The metadata line is built in a fixed order: due date, project, subtask progress,
            // description checklist, recurrence, then tags. For example, a task with 2 of 3
            // subtasks done and tag "home" gives "2/3 steps · #home".
            val notes = buildList {
                task.dueDate?.let { add(dueLabel(it)) }
                task.project?.let { add(it.name) }
                if (task.subtasks.isNotEmpty()) {
                    val done = task.subtasks.count { it.completed }
                    add("$done/${task.subtasks.size} steps")
                }
                // The checklist part counts checked items parsed from the description. It is added
                // only when the parser finds at least one item, so a description with no checklist
                // adds nothing.
                Checklist.items(task.description).takeIf { it.isNotEmpty() }?.let { items ->
                    add("☑ ${items.count { it.checked }}/${items.size}")
                }
                if (task.recurrence.isNotBlank()) add("↻ ${task.recurrence}")
                addAll(task.tags.map { "#$it" })
            }
            if (notes.isNotEmpty()) {
                // The overdue test runs only when a due date exists and the task is not done. When
                // it is true, the whole metadata line turns red, not just the date.
                val overdue = task.dueDate != null && isOverdue(task.dueDate) && !task.completed
                Text(
                    text = notes.joinToString(" · "),
                    color = if (overdue) lifeRed else lifeMuted,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // The right-hand column always shows the XP reward and the stat label, even when the notes
        // line is absent.
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = "+${task.xp} XP",
                color = lifeGold,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium
            )
            Text(
                text = LifeRpg.statLabel(task.lifeStat),
                color = lifeMuted,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * A single-item LazyColumn is used instead of a plain Column so the surrounding pull-to-refresh
 * has scrollable content to drag. A non-null error takes precedence over the empty-view message.
 */
@Composable
private fun EmptyState(view: TaskView, error: String?, onRetry: () -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(32.dp)
    ) {
        item {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (error != null) {
                    Text(
                        text = error,
                        color = lifeRed,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Retry calls the same refresh as the pull gesture, so both recovery paths go
                    // through one view model method.
                    TextButton(onClick = onRetry) {
                        Text("Retry")
                    }
                } else {
                    Text(
                        text = "No quests in ${view.label}",
                        color = lifeMuted,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}
