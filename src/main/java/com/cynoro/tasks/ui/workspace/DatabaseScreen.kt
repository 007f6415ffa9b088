/*
 * Shows one workspace database taken from WorkspaceViewModel: a spinner while it first loads, an
 * error with Retry when it can't be had, and otherwise a chip row of saved views, a search field
 * and the records. The search query and the new-record dialog flag live in this screen, while the
 * database, the selected view, the loading, offline and error flags all come from the view model.
 * DatabaseBody filters rows by title and then picks a board, an agenda or a plain card list from
 * the selected view's type. RecordCard is shared by all three layouts, and each tap goes to
 * viewModel.openRecord with the database and record ids.
 */
package com.cynoro.tasks.ui.workspace

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.cynoro.tasks.data.Cells
import com.cynoro.tasks.data.DatabaseDetail
import com.cynoro.tasks.data.RecordSummary
import com.cynoro.tasks.ui.theme.lifeGold
import com.cynoro.tasks.ui.theme.lifeLine
import com.cynoro.tasks.ui.theme.lifeMint
import com.cynoro.tasks.ui.theme.lifeMuted

/**
 * A database: chips for its saved views, search, and the records as cards, board columns
 * or an agenda. Tapping a record opens it; the FAB adds a record.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DatabaseScreen(viewModel: WorkspaceViewModel, snackbar: SnackbarHostState) {
    // A null database means nothing is available yet; the loading flag tells a first load apart
    // from a failure.
    val database = viewModel.database
    // Both values are held with remember, not rememberSaveable, so they reset when the activity is
    // recreated.
    var query by remember { mutableStateOf("") }
    var newRecord by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { DatabaseTitle(database, viewModel) },
                navigationIcon = { DatabaseActions(viewModel) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            if (database != null && !viewModel.databaseOffline) {
                // The button appears only once a database is shown and the screen isn't offline,
                // so records can't be added to the cached copy.
                FloatingActionButton(
                    onClick = { newRecord = true }, containerColor = lifeMint,
                ) { Icon(Icons.Default.Add, "New record") }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The full-screen spinner is only for a first load; a reload with data already present
            // keeps the body visible and shows the pull-to-refresh indicator instead.
            if (database == null && viewModel.databaseLoading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else if (database == null) {
                Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Falls back to a generic message when the view model gives no error text.
                    Text(viewModel.databaseError ?: "This database couldn't be opened.", color = lifeMuted)
                    TextButton({ viewModel.reloadPage() }) { Text("Retry") }
                }
            } else {
                DatabaseBody(viewModel, database, query) { query = it }
            }
        }
    }

    // The dialog sits outside the Scaffold and closes itself before calling createRecord;
    // dismissing it only clears the flag.
    if (newRecord && database != null) {
        NewPageDialog("New record in ${database.name}", { newRecord = false }) {
            newRecord = false
            viewModel.createRecord(it)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DatabaseBody(
    viewModel: WorkspaceViewModel, database: DatabaseDetail, query: String, onQuery: (String) -> Unit,
) {
    val selectedId = viewModel.selectedViewId()
    // A selected id that matches no saved view gives null here, so the screen falls back to the
    // "All" chip and the plain list.
    val view = database.views.firstOrNull { it.id == selectedId }
    // Only the title is searched, as a case-insensitive substring of the trimmed query: " plan "
    // keeps "Weekly Planning". A blank query keeps every row.
    val filtered = database.rows.filter { row ->
        query.isBlank() || row.title.contains(query.trim(), ignoreCase = true)
    }
    val open = { row: RecordSummary -> viewModel.openRecord(database.id, row.id) }

    // Without saved views there is nothing to choose between, so the chip row, including "All", is
    // left out.
    if (database.views.isNotEmpty()) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FilterChip(selected = view == null, onClick = { viewModel.selectView(null) }, label = { Text("All") })
            database.views.forEach { v ->
                FilterChip(selected = view?.id == v.id, onClick = { viewModel.selectView(v.id) }, label = { Text(v.name) })
            }
        }
    }

    OutlinedTextField(
        value = query, onValueChange = onQuery,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        singleLine = true, shape = RoundedCornerShape(14.dp), placeholder = { Text("Search records…") },
        leadingIcon = { Icon(Icons.Default.Search, null) },
        trailingIcon = { if (query.isNotEmpty()) IconButton({ onQuery("") }) { Icon(Icons.Default.Close, "Clear") } },
    )

    // The search filters only the rows already loaded. With 200 rows out of a total of 1000, the
    // note reads "Showing the first 200 of 1000 records".
    if (database.truncated) {
        Text(
            "Showing the first ${database.rows.size} of ${database.total} records. Use a saved view to narrow them down.",
            Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = lifeGold, style = MaterialTheme.typography.labelMedium,
        )
    }

    // databaseLoading drives the refresh indicator, and a pull reloads through the same reloadPage
    // as the Retry button.
    PullToRefreshBox(viewModel.databaseLoading, { viewModel.reloadPage() }, Modifier.fillMaxSize()) {
        // Emptiness is checked before the view type, so a board or agenda with no matching rows
        // shows the empty message instead of empty columns. The single item in a LazyColumn keeps
        // the area scrollable for pull-to-refresh.
        if (filtered.isEmpty()) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(24.dp)) { item { EmptyRecords(query) } }
        } else if (view?.type == "board") {
            // The group column is looked up by name and may be null if no column has that name; a
            // missing relation map becomes an empty one.
            val groupColumn = database.columns.firstOrNull { it.name == view.groupColumn }
            val relations = database.relationTitles[view.groupColumn].orEmpty()
            BoardView(Cells.board(filtered, groupColumn, relations), database, open)
        } else if (view?.type == "calendar" && view.groupColumn.isNotEmpty()) {
            // A calendar view lists its records as an agenda grouped by its group column.
            GroupedList(Cells.agenda(filtered, view.groupColumn), database, open)
        } else {
            // Saved views of any other type, and calendar views with no group column, land in this
            // plain list. The 96dp bottom padding lets the last card scroll up above the space the
            // FAB covers.
            LazyColumn(
                Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys are record ids, so ids must be unique within the filtered rows or
                // LazyColumn throws.
                items(filtered, key = { it.id }) { row -> RecordCard(row, database) { open(row) } }
            }
        }
    }
}

@Composable
private fun BoardView(
    groups: List<Pair<String, List<RecordSummary>>>,
    database: DatabaseDetail,
    open: (RecordSummary) -> Unit,
) {
    LazyRow(
        Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each column is keyed by its group name, so board groups must have distinct names.
        items(groups, key = { it.first }) { (name, rows) -> BoardColumn(name, rows, database, open) }
    }
}

/** Records grouped under headings — the calendar view's agenda. */
@Composable
private fun GroupedList(
    groups: List<Pair<String, List<RecordSummary>>>,
    database: DatabaseDetail,
    open: (RecordSummary) -> Unit,
) {
    LazyColumn(
        Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keys are prefixed with the heading, so the same record can appear under more than one
        // heading without a key clash. Headings get their own "heading-" prefix so they can't
        // collide with record keys.
        groups.forEach { (heading, rows) ->
            item(key = "heading-$heading") { GroupHeading(heading) }
            items(rows, key = { "$heading-${it.id}" }) { row -> RecordCard(row, database) { open(row) } }
        }
    }
}

@Composable
private fun RecordCard(row: RecordSummary, database: DatabaseDetail, onClick: () -> Unit) {
    // Builds up to three detail lines from the non-title columns. Blank values are skipped before
    // the take(3), so they don't use up a slot. For Status "Open", Done checked, Notes blank and
    // Due and Tag set, the lines are "Status: Open", "✓ Done" and "Due: …", and Tag is dropped.
    val detail = database.columns.filter { it.name != database.titleColumn }.mapNotNull { col ->
        val value = Cells.text(row.values[col.name], col.type, database.relationTitles[col.name].orEmpty())
        if (value.isBlank()) null else if (col.type == "checkbox") "✓ ${col.name}" else "${col.name}: $value"
    }.take(3)
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).border(1.dp, lifeLine, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // A blank title shows "Untitled" so the card always has a tappable heading.
        Text(row.title.ifBlank { "Untitled" }, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
        detail.forEach { Text(it, color = lifeMuted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    }
}

/** The database's icon and name, its description beneath, and the offline line. */
@Composable
private fun DatabaseTitle(database: DatabaseDetail?, viewModel: WorkspaceViewModel) {
    Column {
        // Before the database is available the bar shows a plain "Database" label.
        Text(
            if (database == null) "Database" else "${database.icon} ${database.name}",
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // The description line appears only when it has non-blank text.
        database?.description?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = lifeMuted, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // This warns that the records are a cached copy, which is also why the FAB is hidden.
        if (viewModel.databaseOffline) {
            Text("Offline · showing your last synced copy", color = lifeGold, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** The top bar's navigation slot: back. */
@Composable
private fun DatabaseActions(viewModel: WorkspaceViewModel) {
    IconButton(onClick = viewModel::back) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}

@Composable
private fun EmptyRecords(query: String) {
    // The message quotes the trimmed query, so it matches what the filter actually searched for.
    Text(
        if (query.isBlank()) "No records yet." else "No records match “${query.trim()}”.",
        color = lifeMuted,
    )
}

/** One board column: its name and count, then its records. */
@Composable
private fun BoardColumn(name: String, rows: List<RecordSummary>, database: DatabaseDetail, open: (RecordSummary) -> Unit) {
    // Each board column has a fixed width and scrolls its own records vertically inside the
    // horizontal board.
    LazyColumn(
        Modifier.width(260.dp).fillMaxSize(), contentPadding = PaddingValues(bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The count is the number of rows in the group after the search filter, for example "Done
        // · 4".
        item(key = "header") { GroupHeading("$name · ${rows.size}") }
        items(rows, key = { it.id }) { row -> RecordCard(row, database) { open(row) } }
    }
}

/** An agenda heading, styled like the workspace's section headings. */
@Composable
private fun GroupHeading(heading: String) = SectionHeading(heading)
