/*
 * Edits one task in a bottom sheet. Every field writes into a local TaskEdit draft through copy,
 * and only Save sends that draft to saveEditor. Tags and the repeat interval also keep their raw
 * text beside the draft, so typing isn't reformatted. For a saved task, TaskExtras adds lists
 * whose add, delete and toggle actions call the view model at once and are greyed out while
 * state.busy. DatePick supplies the due date and reminder days, converting between the picker's
 * UTC millis and "yyyy-MM-dd" strings.
 */
package com.cynoro.tasks.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cynoro.tasks.data.Checklist
import com.cynoro.tasks.data.LifeRpg
import com.cynoro.tasks.data.ProjectRef
import com.cynoro.tasks.data.Task
import com.cynoro.tasks.ui.theme.lifeMint
import com.cynoro.tasks.ui.theme.lifeMuted
import com.cynoro.tasks.ui.theme.lifeRed
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/** "HH:mm", 00:00 to 23:59. */
private val clockTime = Regex("([01]\\d|2[0-3]):[0-5]\\d")

/**
 * The full task editor. Every TaskEdit field is edited on a local copy that Save hands to the view
 * model; a saved task also shows its subtasks, reminders, comments, attachments and Delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaskEditorSheet(
    state: EditorState,
    projects: List<ProjectRef>,
    viewModel: TasksViewModel,
    onDelete: (Task) -> Unit,
) {
    // Keyed on the initial draft, so a draft refreshed from the server replaces the local copy.
    var edit by remember(state.initial) { mutableStateOf(state.initial) }
    // Raw tag text kept apart from edit.tags, so a half-typed "work, " stays on screen while the
    // draft already holds [work].
    var tags by remember(state.initial) { mutableStateOf(state.initial.tags.joinToString(", ")) }
    // Raw interval text; the draft gets the parsed value at each keystroke below.
    var every by remember(state.initial) { mutableStateOf(state.initial.recurrenceInterval.toString()) }
    // Not keyed on the draft, so an open due-date picker survives a refresh of state.initial.
    var pickDue by remember { mutableStateOf(false) }
    // Dismissing only tells the view model to close, and the local draft is not handed over, so
    // unsaved edits are dropped. skipPartiallyExpanded opens the sheet at full height.
    ModalBottomSheet(
        onDismissRequest = viewModel::closeEditor,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // verticalScroll comes before padding, so the padding scrolls with the content instead of
        // staying fixed around it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null state.task marks a task not yet created.
                Text(
                    text = if (state.task == null) "New quest" else "Edit quest",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                )
                // Disabled for a blank title and while state.saving is true, so a second tap can't
                // send the draft twice.
                Button(onClick = { viewModel.saveEditor(edit) }, enabled = edit.title.isNotBlank() && !state.saving) {
                    Text("Save")
                }
            }
            state.error?.let { Text(it, color = lifeRed, style = MaterialTheme.typography.bodyMedium) }
            Field("Title", edit.title) { edit = edit.copy(title = it) }
            Field("Description", edit.description, singleLine = false) { edit = edit.copy(description = it) }
            // The description's checklist lines as tick rows; a saved task is ticked on the server too.
            Checklist.parse(edit.description).filterIsInstance<Checklist.Line.Entry>().forEach { (item) ->
                CheckRow(item.label, item.checked, Modifier.padding(start = (item.depth * 16).dp)) { checked ->
                    edit = edit.copy(description = Checklist.setChecked(edit.description, item.index, checked))
                    // The tick also rewrites the draft's description at item.index, so a later
                    // Save carries the same state; for a new task only that draft change happens.
                    state.task?.let { viewModel.setChecklistItem(it, item.index, checked) }
                }
            }
            Field("Tags", tags) { text ->
                tags = text
                // Splits on commas, trims and drops empties, so "work, , home " becomes [work,
                // home].
                edit = edit.copy(tags = text.split(",").map(String::trim).filter(String::isNotEmpty))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the due date through dueLabel, such as "Tomorrow".
                TextButton(onClick = { pickDue = true }) { Text(edit.dueDate?.let(::dueLabel) ?: "Add due date") }
                if (edit.dueDate != null) TextButton(onClick = { edit = edit.copy(dueDate = null) }) { Text("Clear") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Start and End are free text; a blank field becomes null, not an empty string.
                Field("Start", edit.durationStart.orEmpty(), Modifier.weight(1f)) {
                    edit = edit.copy(durationStart = it.ifBlank { null })
                }
                Field("End", edit.durationEnd.orEmpty(), Modifier.weight(1f)) {
                    edit = edit.copy(durationEnd = it.ifBlank { null })
                }
            }
            CheckRow("All day", edit.durationAllDay) { edit = edit.copy(durationAllDay = it) }
            // Free text like Start and End, with blank stored as null.
            Field("Reminder at", edit.reminderAt.orEmpty()) { edit = edit.copy(reminderAt = it.ifBlank { null }) }
            Heading("Repeat")
            // recurrence holds the selected chip key; a blank value hides the interval field.
            ChipRow(LifeRpg.recurrences, { it == edit.recurrence }) { edit = edit.copy(recurrence = it) }
            if (edit.recurrence.isNotBlank()) {
                Field("Every", every) { text ->
                    every = text.filter(Char::isDigit)
                    // Non-digits are stripped, then the number is held at 1 or more: "3x" gives 3,
                    // while "0" or an empty field gives 1.
                    edit = edit.copy(recurrenceInterval = every.toIntOrNull()?.coerceAtLeast(1) ?: 1)
                }
            }
            // Weekday chips appear only for the "weekly" key.
            if (edit.recurrence == "weekly") {
                // Weekdays are stored as their 0-based index in LifeRpg.weekdays.
                val weekdays = LifeRpg.weekdays.mapIndexed { index, label -> index to label }
                ChipRow(weekdays, { it in edit.repeatWeekdays }) { day ->
                    val days = edit.repeatWeekdays
                    // A tap toggles membership and keeps the list sorted: [1, 4] plus 2 gives [1,
                    // 2, 4], and tapping 4 then gives [1, 2].
                    edit = edit.copy(repeatWeekdays = if (day in days) days - day else (days + day).sorted())
                }
            }
            Heading("Priority")
            ChipRow(LifeRpg.priorities, { it == edit.priority }) { edit = edit.copy(priority = it) }
            Heading("Project")
            // A null key stands for None; the list is typed Pair<Int?, String> so that the null
            // entry fits beside project ids.
            ChipRow(
                listOf<Pair<Int?, String>>(null to "None") + projects.map { it.id to it.name },
                { it == edit.projectId },
            ) { edit = edit.copy(projectId = it) }
            Heading("Parent")
            // Parent candidates come from state.parentOptions, and their titles pass through
            // Links.plain before display.
            ChipRow(
                listOf<Pair<Int?, String>>(null to "None") + state.parentOptions.map { it.id to Links.plain(it.title) },
                { it == edit.parentId },
            ) { edit = edit.copy(parentId = it) }
            CheckRow("Long-term goal", edit.isLongTermGoal) { edit = edit.copy(isLongTermGoal = it) }
            Heading("Stat")
            ChipRow(LifeRpg.stats, { it == edit.lifeStat }) { edit = edit.copy(lifeStat = it) }
            Heading("Difficulty")
            // Only key and label are kept here, so unlike QuickAddSheet the XP value is not shown.
            ChipRow(LifeRpg.difficulties.map { it.first to it.second }, { it == edit.lifeDifficulty }) {
                edit = edit.copy(lifeDifficulty = it)
            }
            // Drawn inside the scrolling column, so the extras scroll with the form.
            state.task?.let { TaskExtras(it, state.busy, viewModel, onDelete) }
        }
    }
    // Drawn outside the sheet as its own dialog; a chosen day replaces dueDate as "yyyy-MM-dd".
    if (pickDue) DatePick(edit.dueDate, onDismiss = { pickDue = false }) { edit = edit.copy(dueDate = it) }
}

/** Subtasks, reminders, comments, attachments and Delete of a saved task; the actions wait while [busy]. */
@Composable
private fun TaskExtras(task: Task, busy: Boolean, viewModel: TasksViewModel, onDelete: (Task) -> Unit) {
    // Reminder time of day as typed, starting at 09:00; it is joined with the picked day below.
    var time by remember { mutableStateOf("09:00") }
    var pickReminder by remember { mutableStateOf(false) }
    // A cancelled pick delivers null, which is ignored.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(viewModel::uploadAttachment)
    }
    Heading("Subtasks")
    // Each subtask's delete button and tick row are disabled while busy.
    task.subtasks.forEach { subtask ->
        ItemRow("Delete subtask", busy, { viewModel.deleteSubtask(subtask) }) {
            CheckRow(subtask.title, subtask.completed, Modifier.weight(1f), enabled = !busy) {
                // Toggles through the view model at once, not through the draft.
                viewModel.toggleSubtask(subtask)
            }
        }
    }
    // AddRow trims before calling, so addSubtask never gets surrounding spaces.
    AddRow("New subtask", "Add", busy, viewModel::addSubtask)
    Heading("Reminders")
    task.reminders.forEach { reminder ->
        ItemRow("Delete reminder", busy, { viewModel.deleteReminder(reminder) }) {
            // remindAt is read as an ISO date-time: characters 11 to 15 are HH:mm, so "…T09:30:00"
            // shows "09:30" after the day label.
            Text("${dueLabel(reminder.remindAt)} ${reminder.remindAt.drop(11).take(5)}", Modifier.weight(1f))
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Field("Time", time, Modifier.weight(1f)) { time = it }
        // Enabled only for a valid HH:mm; "9:30" and "24:00" both fail clockTime.
        TextButton(onClick = { pickReminder = true }, enabled = !busy && clockTime.matches(time)) {
            Text("Add reminder")
        }
    }
    Heading("Comments")
    task.comments.forEach { comment ->
        ItemRow("Delete comment", busy, { viewModel.deleteComment(comment) }) {
            Column(Modifier.weight(1f)) {
                // Annotated links open through LinkAnnotation.Url.
                Text(Links.annotate(comment.body, lifeMint))
                // createdAt is shown unformatted.
                Text(comment.createdAt, color = lifeMuted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
    AddRow("Add a comment", "Post", busy, viewModel::addComment)
    Heading("Attachments")
    task.attachments.forEach { attachment ->
        ItemRow("Delete attachment", busy, { viewModel.deleteAttachment(attachment) }) {
            Text(attachment.name, Modifier.weight(1f))
        }
    }
    TextButton(onClick = { filePicker.launch("*/*") }, enabled = !busy) { Text("Attach file") }
    // The task goes to the caller's onDelete; nothing is removed here.
    TextButton(
        onClick = { onDelete(task) },
        enabled = !busy,
        colors = ButtonDefaults.textButtonColors(contentColor = lifeRed),
    ) { Text("Delete") }
    if (pickReminder) {
        // The picker starts on today. The chosen day and the typed time form a date-time without
        // offset, so "09:30" gives "yyyy-MM-ddT09:30:00".
        DatePick(LocalDate.now().toString(), onDismiss = { pickReminder = false }) { date ->
            viewModel.addReminder("${date}T$time:00")
        }
    }
}

/** A date picker dialog on [initial]'s day; [onPick] gets the chosen day as "yyyy-MM-dd". */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DatePick(initial: String?, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    // The picker reads and writes UTC millis, so days are taken at UTC midnight (as in DateEditor).
    val millis = runCatching {
        // A null or unparseable initial gives null millis, so no day is preselected; take(10) lets
        // a full date-time through.
        LocalDate.parse(initial.orEmpty().take(10)).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    }.getOrNull()
    // The initial selection is read only when the state is first remembered.
    val picker = rememberDatePickerState(initialSelectedDateMillis = millis)
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onDismiss()
                picker.selectedDateMillis?.let {
                    // The dialog closes before onPick runs; with no day selected, Done only closes
                    // it.
                    onPick(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString())
                }
            }) { Text("Done") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    ) { DatePicker(state = picker) }
}

/**
 * An outlined text field that fills the width it is given; a multi-line field starts three lines
 * tall.
 */
@Composable
private fun Field(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        modifier = modifier.fillMaxWidth(),
    )
}

@Composable
private fun Heading(text: String) {
    Text(text, color = lifeMuted, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 8.dp))
}

/** A checkbox with its label; the whole row toggles. */
@Composable
private fun CheckRow(
    label: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    // The row owns the toggle and the Checkbox has no handler, so a tap anywhere toggles once and
    // accessibility reads a single checkbox.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .toggleable(checked, enabled = enabled, role = Role.Checkbox, onValueChange = onChange)
            .padding(vertical = 8.dp),
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = CheckboxDefaults.colors(checkedColor = lifeMint),
        )
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
}

/** One listed item with its delete button. */
@Composable
private fun ItemRow(
    deleteLabel: String,
    busy: Boolean,
    onDelete: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    // content runs in RowScope so it can take weight(1f), which pushes the delete button to the
    // end.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        content()
        IconButton(onClick = onDelete, enabled = !busy) {
            Icon(Icons.Outlined.Delete, contentDescription = deleteLabel)
        }
    }
}

/** A text field whose button hands the trimmed text to [onAdd] and clears it. */
@Composable
private fun AddRow(placeholder: String, button: String, busy: Boolean, onAdd: (String) -> Unit) {
    var text by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            placeholder = { Text(placeholder) },
            modifier = Modifier.weight(1f),
        )
        // The text is cleared right after onAdd, whatever the callback does with it.
        TextButton(onClick = { onAdd(text.trim()); text = "" }, enabled = !busy && text.isNotBlank()) {
            Text(button)
        }
    }
}
