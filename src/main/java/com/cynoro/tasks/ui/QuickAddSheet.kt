/*
 * Shows a bottom sheet for entering a quest's text and choosing one stat and one difficulty, each
 * from a row of filter chips built by ChipRow. Both buttons pass the trimmed text and the two
 * chosen keys to the caller. Neither button closes the sheet here, so closing after Add or More is
 * left to the caller's callbacks.
 */
package com.cynoro.tasks.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cynoro.tasks.data.LifeRpg

/**
 * Quick capture: a quest's text with its stat and difficulty. "More" hands what is entered on to
 * the full editor.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuickAddSheet(
    onDismiss: () -> Unit,
    onSave: (text: String, stat: String, difficulty: String) -> Unit,
    onMore: (text: String, stat: String, difficulty: String) -> Unit,
) {
    var text by remember { mutableStateOf("") }
    // Preselected keys: a chip shows as selected only if its key equals one of these strings, so
    // they must match keys in LifeRpg.stats and LifeRpg.difficulties.
    var stat by remember { mutableStateOf("discipline") }
    var difficulty by remember { mutableStateOf("standard") }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                placeholder = { Text("New quest") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            ChipRow(LifeRpg.stats, { it == stat }) { stat = it }
            // Each difficulty is destructured as (key, label, xp) and shown as "label · xp XP", so
            // a label L with 20 xp reads "L · 20 XP".
            ChipRow(
                LifeRpg.difficulties.map { (key, label, xp) -> key to "$label · $xp XP" },
                { it == difficulty },
            ) { difficulty = it }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // More is never disabled, so the editor can be opened with empty text.
                TextButton(onClick = { onMore(text.trim(), stat, difficulty) }) { Text("More") }
                // Trimming saves "  milk " as "milk", and whitespace-only text keeps Add disabled.
                Button(onClick = { onSave(text.trim(), stat, difficulty) }, enabled = text.isNotBlank()) {
                    Text("Add")
                }
            }
        }
    }
}

/** A horizontally scrolling row of FilterChips, one per (key, label) option. */
@Composable
internal fun <T> ChipRow(options: List<Pair<T, String>>, isSelected: (T) -> Boolean, onClick: (T) -> Unit) {
    // Scrolls sideways instead of wrapping, so long option lists stay on one line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The key goes to both callbacks and the label is only displayed; T is generic, so
        // nullable Int keys work as well as strings.
        options.forEach { (key, label) ->
            FilterChip(selected = isSelected(key), onClick = { onClick(key) }, label = { Text(label) })
        }
    }
}
