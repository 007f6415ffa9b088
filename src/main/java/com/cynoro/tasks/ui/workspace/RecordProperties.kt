/*
 * Shows a record's properties as rows of a name label and an editor, followed by a "Linked from"
 * list of records that point at this one. Each editor reads its current value from
 * viewModel.recordValues by column name and reports edits as a JsonElement, which is forwarded to
 * viewModel.setProperty under that same name. When the page is offline, every editor gets
 * readOnly, so none of them can start an edit. The tag, relation and date editors keep their
 * dialog flags and drafts in local remembered state and call onChange only when Done is pressed;
 * the text, select, checkbox and clear actions send each change at once.
 */
package com.cynoro.tasks.ui.workspace

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.cynoro.tasks.data.Cells
import com.cynoro.tasks.data.ColumnInfo
import com.cynoro.tasks.data.RecordDetail
import com.cynoro.tasks.data.RelationChoice
import com.cynoro.tasks.ui.theme.lifeLine
import com.cynoro.tasks.ui.theme.lifeMint
import com.cynoro.tasks.ui.theme.lifeMuted
import com.cynoro.tasks.ui.theme.lifeText

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads pageOffline once per composition and passes it to every editor; a column with no entry in
 * recordValues passes null to its editor.
 */
@Composable
fun RecordProperties(viewModel: WorkspaceViewModel, record: RecordDetail) {
    val offline = viewModel.pageOffline
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The title column is matched by name, so only a column whose name equals titleColumn is
        // skipped; the others keep the order of record.columns.
        record.columns.filterNot { it.name == record.titleColumn }.forEach { column ->
            Row(verticalAlignment = Alignment.Top) {
                // The fixed 112dp width lines the values up in one column; a long name wraps to
                // two lines and then ends in an ellipsis. The 12dp top padding keeps the label
                // roughly level with editors that pad 10dp vertically.
                Text(
                    text = column.name,
                    style = MaterialTheme.typography.labelLarge,
                    color = lifeMuted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .width(112.dp)
                        .padding(top = 12.dp, end = 8.dp),
                )
                // weight(1f) gives the editor all the row width left after the label.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    PropertyEditor(
                        column = column,
                        value = viewModel.recordValues[column.name],
                        record = record,
                        readOnly = offline,
                        onChange = { viewModel.setProperty(column.name, it) },
                    )
                }
            }
        }
        // The heading and list appear only when at least one record links here.
        if (record.backRelations.isNotEmpty()) {
            Text(
                "Linked from",
                style = MaterialTheme.typography.labelLarge,
                color = lifeMuted,
                modifier = Modifier.padding(top = 8.dp),
            )
            // Each row opens the linking record by its databaseId and rowId; clip comes before
            // border and clickable so the press ripple stays inside the rounded shape.
            record.backRelations.forEach { link ->
                Text(
                    text = "${link.title}  ·  ${link.databaseName}",
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .border(1.dp, lifeLine, RoundedCornerShape(10.dp))
                        .clickable { viewModel.openRecord(link.databaseId, link.rowId) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }
        }
    }
}

/**
 * Picks an editor from the column's type string, and any type not listed falls through to the text
 * field; relation titles and choices are looked up by column name, with orEmpty turning a missing
 * entry into an empty map or list.
 */
@Composable
private fun PropertyEditor(
    column: ColumnInfo,
    value: JsonElement?,
    record: RecordDetail,
    readOnly: Boolean,
    onChange: (JsonElement) -> Unit,
) {
    when (column.type) {
        "select", "status" -> if (column.options.isEmpty()) {
            // A select or status column with no options would offer only None in a dropdown, so it
            // is edited as free text.
            PropertyText(column, value, record.id, readOnly, onChange)
        } else {
            SelectEditor(column, Cells.text(value, column.type), readOnly, onChange)
        }
        "multi_select" -> TagsEditor(column, Cells.items(value, column.type), readOnly, onChange)
        "relation" -> RelationEditor(
            column = column,
            ids = Cells.ids(value),
            titles = record.relationTitles[column.name].orEmpty(),
            choices = record.relationChoices[column.name].orEmpty(),
            readOnly = readOnly,
            onChange = onChange,
        )
        "date" -> DateEditor(Cells.text(value, column.type), readOnly, onChange)
        "checkbox" -> Checkbox(
            checked = Cells.checked(value),
            onCheckedChange = { onChange(JsonPrimitive(it)) },
            enabled = !readOnly,
            colors = CheckboxDefaults.colors(checkedColor = lifeMint),
        )
        else -> PropertyText(column, value, record.id, readOnly, onChange)
    }
}

@Composable
private fun PropertyText(
    column: ColumnInfo,
    value: JsonElement?,
    recordId: Int,
    readOnly: Boolean,
    onChange: (JsonElement) -> Unit,
) {
    // This is keyed on column and record, not on value, so the field keeps its own text while
    // typing.
    var text by remember(column.name, recordId) { mutableStateOf(Cells.text(value, column.type)) }
    // A value that reads otherwise, as after Use latest, is shown instead; the server's own
    // tidying ("2.50" stored as 2.5, a blank as nothing) still reads the same and keeps the text.
    val stored = Cells.text(value, column.type)
    val shown = if (Cells.text(JsonPrimitive(text), column.type).trim() == stored.trim()) text else stored
    // Every keystroke updates the local text and sends the raw string as a JsonPrimitive, even for
    // number columns; the keyboard type is only a hint. Only "text" columns allow several lines.
    // When the stored value wins over the local text, the text state is not reset, but the next
    // edit starts from what is shown and overwrites it.
    BasicTextField(
        value = shown,
        onValueChange = { text = it; onChange(JsonPrimitive(it)) },
        singleLine = column.type != "text",
        readOnly = readOnly,
        textStyle = MaterialTheme.typography.bodyLarge.copy(color = lifeText),
        cursorBrush = SolidColor(lifeMint),
        keyboardOptions = KeyboardOptions(
            keyboardType = when (column.type) {
                "number" -> KeyboardType.Decimal
                "url" -> KeyboardType.Uri
                "email" -> KeyboardType.Email
                else -> KeyboardType.Text
            },
        ),
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The "Empty" hint is drawn first and inner() after it, so the field's own text
                // and cursor sit on top.
                if (shown.isEmpty()) {
                    Text("Empty", style = MaterialTheme.typography.bodyLarge, color = lifeLine)
                }
                inner()
            }
        },
    )
}

/**
 * The dropdown's open flag lives only in this composable; choosing an item closes the menu before
 * the change is sent.
 */
@Composable
private fun SelectEditor(
    column: ColumnInfo,
    current: String,
    readOnly: Boolean,
    onChange: (JsonElement) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(onClick = { open = true }, enabled = !readOnly) {
            // A blank value shows a muted dash, so the button never has empty text.
            Text(current.ifBlank { "—" }, color = if (current.isBlank()) lifeMuted else lifeText)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // None sends an empty string rather than a JSON null, the same value DateEditor sends
            // to clear.
            DropdownMenuItem(text = { Text("None") }, onClick = { open = false; onChange(JsonPrimitive("")) })
            column.options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = { open = false; onChange(JsonPrimitive(option)) },
                )
            }
        }
    }
}

/**
 * Every chip click sends the whole list, not a single change: an option is toggled by removing it
 * or appending it to the end.
 */
@Composable
private fun TagsEditor(
    column: ColumnInfo,
    selected: List<String>,
    readOnly: Boolean,
    onChange: (JsonElement) -> Unit,
) {
    var adding by remember { mutableStateOf(false) }
    // Values already on the record but missing from the column's options are added, so they still
    // show as chips and can be deselected. For example, options [a, b] and selected [c, a] give
    // chips a, b, c.
    val options = (column.options + selected).distinct()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        options.forEach { option ->
            FilterChip(
                selected = option in selected,
                enabled = !readOnly,
                onClick = {
                    val next = if (option in selected) selected - option else selected + option
                    onChange(JsonArray(next.map { JsonPrimitive(it) }))
                },
                label = { Text(option) },
            )
        }
        if (!readOnly) {
            TextButton(onClick = { adding = true }) { Text("+ Add") }
        }
    }
    // The draft text is remembered inside this branch, so it leaves composition when the dialog
    // closes and starts blank each time the dialog opens.
    if (adding) {
        var text by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { adding = false },
            confirmButton = {
                TextButton(onClick = {
                    adding = false
                    val tag = text.trim()
                    // Skip tags already selected, ignoring case
                    if (tag.isNotEmpty() && selected.none { item -> item.equals(tag, ignoreCase = true) }) {
                        // The case check covers only selected tags. Adding "A" while option "a" is
                        // unselected stores "A", and because distinct is case-sensitive, both an
                        // "a" and an "A" chip are then shown.
                        onChange(JsonArray((selected + tag).map { JsonPrimitive(it) }))
                    }
                }) { Text("Done") }
            },
            dismissButton = { TextButton(onClick = { adding = false }) { Text("Cancel") } },
            title = { Text("New ${column.name} tag") },
            text = { OutlinedTextField(text, { text = it }, singleLine = true) },
        )
    }
}

/**
 * Each id gets its label from the titles map, keyed by the id as a string, then from a matching
 * choice, then "Untitled", so an id missing from both still gets a label.
 */
@Composable
private fun RelationEditor(
    column: ColumnInfo,
    ids: List<Int>,
    titles: Map<String, String>,
    choices: List<RelationChoice>,
    readOnly: Boolean,
    onChange: (JsonElement) -> Unit,
) {
    var editing by remember { mutableStateOf(false) }
    val labels = ids.map { id ->
        titles[id.toString()] ?: choices.firstOrNull { it.id == id }?.title ?: "Untitled"
    }
    // With no ids, the list joins to an empty string and shows "Empty" in the faint line colour.
    Text(
        text = labels.joinToString(", ").ifBlank { "Empty" },
        color = if (labels.isEmpty()) lifeLine else lifeText,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !readOnly) { editing = true }
            .padding(vertical = 10.dp),
    )
    if (editing) {
        // The draft selection starts from ids each time the dialog opens and is thrown away on
        // Cancel or dismiss; only Done sends it.
        val selected = remember { mutableStateOf(ids.toSet()) }
        var query by remember { mutableStateOf("") }
        // The search matches the trimmed query anywhere in the title, ignoring case; a blank query
        // shows every choice.
        val visible = choices.filter { query.isBlank() || it.title.contains(query.trim(), ignoreCase = true) }
        AlertDialog(
            onDismissRequest = { editing = false },
            confirmButton = {
                TextButton(onClick = {
                    editing = false
                    val next = selected.value
                    // Keep the existing order, then append newly picked ids
                    val ordered = ids.filter { it in next } + next.filter { it !in ids }
                    onChange(JsonArray(ordered.map { JsonPrimitive(it) }))
                }) { Text("Done") }
            },
            dismissButton = { TextButton(onClick = { editing = false }) { Text("Cancel") } },
            title = { Text(column.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(query, { query = it }, placeholder = { Text("Search") }, singleLine = true)
                    // The search field stays visible even when there are no choices to search.
                    if (choices.isEmpty()) Text("The linked database has no records yet.", color = lifeMuted)
                    LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                        // Each choice is keyed by its id, so the selected state stays with its row
                        // as the filter changes.
                        items(visible, key = { it.id }) { choice ->
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        selected.value = if (choice.id in selected.value) {
                                            selected.value - choice.id
                                        } else {
                                            selected.value + choice.id
                                        }
                                    },
                            ) {
                                // onCheckedChange is null so the box takes no taps itself; the
                                // whole row's clickable does the toggling.
                                Checkbox(
                                    checked = choice.id in selected.value,
                                    onCheckedChange = null,
                                    colors = CheckboxDefaults.colors(checkedColor = lifeMint),
                                )
                                Text(choice.title)
                            }
                        }
                    }
                }
            },
        )
    }
}

/**
 * Reads only the first ten characters of the stored value as an ISO date; if they do not parse,
 * the picker opens with no day selected. The date is converted through UTC both ways, so the
 * picker's midnight-UTC millis turn back into the same day string whatever the device's time zone.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DateEditor(
    current: String,
    readOnly: Boolean,
    onChange: (JsonElement) -> Unit,
) {
    var editing by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { editing = true }, enabled = !readOnly) {
            Text(current.ifBlank { "Add a date" }, color = if (current.isBlank()) lifeMuted else lifeText)
        }
        if (current.isNotBlank() && !readOnly) {
            // Clear sends an empty string at once, without opening the picker.
            TextButton(onClick = { onChange(JsonPrimitive("")) }) { Text("Clear") }
        }
    }
    if (editing) {
        val initial = runCatching {
            LocalDate.parse(current.take(10)).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        }.getOrNull()
        // The picker state is created inside the editing branch, so it is rebuilt from current
        // each time the dialog opens.
        val state = rememberDatePickerState(initialSelectedDateMillis = initial)
        DatePickerDialog(
            onDismissRequest = { editing = false },
            confirmButton = {
                TextButton(onClick = {
                    editing = false
                    state.selectedDateMillis?.let { millis ->
                        onChange(
                            JsonPrimitive(
                                Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString(),
                            ),
                        )
                    }
                }) { Text("Done") }
            },
            dismissButton = { TextButton(onClick = { editing = false }) { Text("Cancel") } },
        ) { DatePicker(state = state) }
    }
}
