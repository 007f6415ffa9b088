/*
 * Draws the workspace UI from a WorkspaceViewModel's state flow and sends every user action back
 * to the view model as a call such as search, refresh, openScreen, openTrash, createPage,
 * createDatabase, restore, back or closeTrash. WorkspaceScreen picks one view per composition: the
 * top of the navigation stack first, then the trash, then the home list with search, menu and
 * pull-to-refresh. A single SnackbarHostState is created there and passed to whichever screen is
 * showing, so the view model's one-shot messages appear on that screen. The list composables below
 * report taps only as page or database ids, and pageTitle formats every page label the same way.
 */
package com.cynoro.tasks.ui.workspace

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoro.tasks.BuildConfig
import com.cynoro.tasks.data.DatabaseSummary
import com.cynoro.tasks.data.PageSummary
import com.cynoro.tasks.data.PageTreeRow
import com.cynoro.tasks.ui.theme.lifeGold
import com.cynoro.tasks.ui.theme.lifeMint
import com.cynoro.tasks.ui.theme.lifeMuted
import com.cynoro.tasks.ui.theme.lifeText

/** Top of the workspace navigator: a back stack of screens pushed over the page list. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkspaceScreen(viewModel: WorkspaceViewModel, username: String) {
    // Holds the State object as well as its value, because WorkspacePullToRefreshContent is given
    // the holder itself and reads it on its own.
    val uiState = viewModel.state.collectAsStateWithLifecycle()
    val state by uiState
    // Created before the early returns, so the stack screens, the trash and the home list all
    // share this one host, and messages collected below reach whichever of them is showing.
    val snackbar = remember { SnackbarHostState() }

    // Keyed on the view model, so collection starts once and restarts only if a different view
    // model is passed in.
    LaunchedEffect(viewModel) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so the next message
        // is taken only after the current one is gone.
        viewModel.messages.collect { snackbar.showSnackbar(it) }
    }

    // A non-empty stack takes the whole screen and is checked before the trash, so a pushed screen
    // hides an open trash. A database and the settings get their own composables; pages and records
    // are drawn by PageEditorScreen.
    val top = state.stack.lastOrNull()
    if (top != null) {
        // Registered only while the stack is non-empty, so system back pops one screen through
        // back(). With an empty stack it leaves composition, and back falls to the trash handler
        // or past this screen.
        BackHandler { viewModel.back() }
        when (top) {
            is Screen.Database -> DatabaseScreen(viewModel, snackbar)
            is Screen.Settings -> SettingsScreen(viewModel, top.username)
            else -> PageEditorScreen(viewModel, snackbar)
        }
        // Returning here skips the trash and the home list, including the remember calls further
        // down.
        return
    }
    // Copied to a local so the null check smart-casts. The delegated state property cannot be
    // smart-cast.
    val trash = state.trash
    if (trash != null) {
        // While the trash is open, back closes it instead of leaving the screen.
        BackHandler { viewModel.closeTrash() }
        // The list, back and restore actions are passed in, so TrashScreen itself holds no
        // view-model reference.
        TrashScreen(
            pages = trash,
            snackbar = snackbar,
            onBack = viewModel::closeTrash,
            onRestore = viewModel::restore,
        )
        return
    }

    // These are remembered after the early returns, so they exist only while the home list is
    // composed. Opening a screen or the trash discards them, and they start false again on return.
    var showNewPage by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    // Read during composition because CompositionLocals cannot be read inside the onClick lambda
    // that uses it.
    val uriHandler = LocalUriHandler.current

    Scaffold(
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            FloatingActionButton(
                onClick = { showNewPage = true },
                containerColor = lifeMint,
            ) { Icon(Icons.Filled.Add, contentDescription = "New page", tint = Color.Black) }
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Workspace",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                Box {
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(Icons.Filled.MoreVert, contentDescription = "Workspace menu")
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // Each menu item closes the menu before acting, so the menu is not left
                        // expanded over whatever the action shows.
                        DropdownMenuItem(
                            text = { Text("New database") },
                            onClick = {
                                menuOpen = false
                                viewModel.createDatabase("New database")
                            },
                        )
                        // This item is added only when privacyPolicyUrl returns a non-null URL for
                        // the configured BuildConfig.SUPABASE_URL. Otherwise the menu has three
                        // items.
                        Settings.privacyPolicyUrl(BuildConfig.SUPABASE_URL)?.let { policyUrl ->
                            DropdownMenuItem(
                                text = { Text("Privacy Policy") },
                                onClick = {
                                    menuOpen = false
                                    uriHandler.openUri(policyUrl)
                                },
                            )
                        }
                        // The username given to WorkspaceScreen is stored in the pushed
                        // Screen.Settings, and the stack branch above reads it back as
                        // top.username.
                        DropdownMenuItem(
                            text = { Text("Settings") },
                            onClick = {
                                menuOpen = false
                                viewModel.openScreen(Screen.Settings(username))
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Trash") },
                            onClick = {
                                menuOpen = false
                                viewModel.openTrash()
                            },
                        )
                    }
                }
            }

            // The field displays state.query, not local text, so each keystroke goes through
            // viewModel.search and the field shows whatever the view model stores back.
            OutlinedTextField(
                value = state.query,
                onValueChange = viewModel::search,
                singleLine = true,
                placeholder = { Text("Search pages") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                trailingIcon = {
                    when {
                        // A search in flight: show a spinner rather than an empty X.
                        state.searching -> CircularProgressIndicator(
                            modifier = Modifier
                                .size(20.dp)
                                .padding(2.dp),
                            strokeWidth = 2.dp,
                            color = lifeMuted,
                        )
                        // Clearing goes through search("") like typing does. With no search
                        // running and an empty query, no trailing icon is drawn.
                        state.query.isNotEmpty() -> IconButton(onClick = { viewModel.search("") }) {
                            Icon(Icons.Filled.Close, contentDescription = "Clear search")
                        }
                    }
                },
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )

            // The offline notice sits above the list as an extra line and does not replace the
            // list content.
            if (state.offline) {
                Text(
                    "Offline · showing your last synced pages",
                    color = lifeGold,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }

            // The indicator follows state.refreshing, so after onRefresh it stays visible until
            // the view model clears that flag.
            PullToRefreshBox(
                isRefreshing = state.refreshing,
                onRefresh = viewModel::refresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                // Content is a member called with the WorkspacePullToRefreshContent object as
                // receiver. Only the view model and the State holder are passed to it.
                with(WorkspacePullToRefreshContent(viewModel, uiState)) { Content() }
            }
        }
    }

    // Composed outside the Scaffold, so the dialog overlays the whole screen. onCreate closes it
    // before calling createPage, and a blank entry arrives as an empty string.
    if (showNewPage) {
        NewPageDialog(
            heading = "New page",
            onDismiss = { showNewPage = false },
            onCreate = {
                showNewPage = false
                viewModel.createPage(it)
            },
        )
    }
}

/** Page tree with simple per-row indentation, preceded by favorites and followed by databases. */
@Composable
fun PageTreeList(
    favorites: List<PageSummary>,
    databases: List<DatabaseSummary>,
    onOpenDatabase: (Int) -> Unit,
    rows: List<PageTreeRow>,
    onOpen: (Int) -> Unit,
    onToggle: (Int) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 96.dp),
    ) {
        // Both headings appear only when there are favorites. Without favorites the tree starts at
        // the top with no "Pages" label.
        if (favorites.isNotEmpty()) {
            item(key = "favorites-heading") { SectionHeading("Favorites") }
            // A favorite can also be a row in the tree, so its key is prefixed to stay distinct
            // from the tree row's key, which is the bare page id. LazyColumn keys must be unique
            // across all sections.
            items(favorites.size, key = { "favorite-${favorites[it].id}" }) { index ->
                val page = favorites[index]
                Text(
                    text = pageTitle(page),
                    style = MaterialTheme.typography.bodyLarge,
                    color = lifeText,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onOpen(page.id) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                )
            }
            item(key = "pages-heading") { SectionHeading("Pages") }
        }
        // Keys here are Int ids, while the other sections use String keys, so they cannot clash.
        // Each page id must still appear at most once in rows.
        items(rows.size, key = { rows[it].page.id }) { index ->
            val row = rows[index]
            // The start padding grows by 20dp per level: depth 0 gives 16dp, and depth 2 gives 16
            // + 40 = 56dp.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpen(row.page.id) }
                    .padding(
                        start = (16 + 20 * row.depth).dp,
                        end = 16.dp,
                        top = 12.dp,
                        bottom = 12.dp,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The chevron has its own clickable, so tapping it only toggles. A tap anywhere
                // else on the row opens the page.
                if (row.hasChildren) {
                    Icon(
                        imageVector = if (!row.expanded) Icons.Filled.ChevronRight else Icons.Filled.ExpandMore,
                        contentDescription = if (!row.expanded) "Expand" else "Collapse",
                        tint = lifeMuted,
                        modifier = Modifier.size(20.dp).clickable { onToggle(row.page.id) },
                    )
                } else {
                    // Leaf rows reserve the same 20dp as the chevron, so titles at the same depth
                    // line up.
                    Spacer(Modifier.size(20.dp))
                }
                Text(
                    text = pageTitle(row.page),
                    style = MaterialTheme.typography.bodyLarge,
                    color = lifeText,
                    modifier = Modifier.padding(start = 8.dp).weight(1f),
                )
            }
        }
        if (databases.isNotEmpty()) {
            item(key = "databases-heading") { SectionHeading("Databases") }
            // The "database-" prefix keeps these keys apart from page ids and favorite keys, even
            // when ids coincide.
            items(databases.size, key = { "database-${databases[it].id}" }) { index ->
                val database = databases[index]
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onOpenDatabase(database.id) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The glyph sits in a fixed 24dp column, so the database names start at the
                    // same offset.
                    Text(
                        "▦",
                        color = lifeMint,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.width(24.dp),
                    )
                    Text(
                        database.name,
                        style = MaterialTheme.typography.bodyLarge,
                        color = lifeText,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * Shows search hits as a flat list without tree depth, and reports a tap as the page id.
 */
@Composable
fun SearchResults(results: List<PageSummary>, onOpen: (Int) -> Unit) {
    // With no results it draws a message instead of an empty list. Deciding when to show search
    // results at all is left to the caller.
    if (results.isEmpty()) {
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.TopCenter) {
            Text("No pages match.", color = lifeMuted)
        }
        return
    }
    // The 96dp bottom padding lets the last row scroll above the lower edge of the list area.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 96.dp),
    ) {
        items(results.size, key = { results[it].id }) { index ->
            val page = results[index]
            Text(
                text = pageTitle(page),
                style = MaterialTheme.typography.bodyLarge,
                color = lifeText,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpen(page.id) }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            )
        }
    }
}

/**
 * Placeholder for a workspace with no pages. It shows an optional error message and a Retry button
 * that calls onRetry.
 */
@Composable
fun EmptyWorkspace(error: String?, onRetry: () -> Unit) {
    // The placeholder is laid out as a one-item LazyColumn rather than a plain Column, so it
    // scrolls like the other list bodies.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp),
    ) {
        item {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Nothing here yet.", style = MaterialTheme.typography.titleMedium)
                Text("Create your first page with the + button.", color = lifeMuted)
                // The error line appears only for a non-null message, while Retry is always shown.
                if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
                Button(onClick = onRetry) { Text("Retry") }
            }
        }
    }
}

/** Prompts for a title and hands it, trimmed, to [onCreate]. */
@Composable
fun NewPageDialog(
    heading: String,
    onDismiss: () -> Unit,
    onCreate: (String) -> Unit,
) {
    // The text starts empty each time the dialog enters composition, because the caller removes
    // the dialog on dismiss and on create.
    var value by remember { mutableStateOf("") }
    // Nothing blocks an empty title: typing "   " and pressing Create calls onCreate(""), which
    // pageTitle later shows as Untitled.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onCreate(value.trim()) }) { Text("Create") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text(heading) },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = { value = it },
                placeholder = { Text("Untitled") },
                singleLine = true,
            )
        },
    )
}

/** Small section label above a group of rows (e.g. "Pages"/"Databases" once favorites exist). */
@Composable
fun SectionHeading(label: String) = Text(
    label,
    modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
    color = lifeMuted,
    style = MaterialTheme.typography.labelLarge,
)

/** Trash bin: trashed pages, each with a restore action. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TrashScreen(
    pages: List<PageSummary>,
    snackbar: SnackbarHostState,
    onBack: () -> Unit,
    onRestore: (Int) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Trash", fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        if (pages.isEmpty()) {
            // The Scaffold padding is applied first and the 24dp margin inside it, so the message
            // clears the top bar.
            Box(Modifier.fillMaxSize().padding(padding).padding(24.dp), contentAlignment = Alignment.TopCenter) {
                Text("Nothing in the Trash.", color = lifeMuted)
            }
        } else {
            // The trash list has no bottom padding, since this Scaffold has no floating button.
            LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
                items(pages.size, key = { pages[it].id }) { index ->
                    val page = pages[index]
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = pageTitle(page),
                            style = MaterialTheme.typography.bodyLarge,
                            color = lifeText,
                            modifier = Modifier.weight(1f),
                        )
                        // Only the page id is passed on. The row disappears only when the caller
                        // supplies a new pages list without it.
                        TextButton(onClick = { onRestore(page.id) }) { Text("Untrash") }
                    }
                }
            }
        }
    }
}

/** A page's icon and title, "Untitled" when the title is blank. */
fun pageTitle(page: PageSummary): String = "${page.icon} ${page.title.ifBlank { "Untitled" }}"
