/*
 * Renders one workspace page or database record for editing. The page list comes from the view
 * model's state flow, and the open page, blocks, save status, conflict and flags are read directly
 * from view-model properties. A Scaffold holds a top bar with the save status and page menu, and a
 * body that shows a spinner, an error with Retry, or the page itself. Blocks are lazy rows keyed
 * by block key. Each BlockField keeps its own TextFieldValue and forwards text edits, while focus
 * moves arrive from the view model as requests that the field applies and then acknowledges with
 * focusHandled.
 */
package com.cynoro.tasks.ui.workspace

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.cynoro.tasks.data.Blocks
import com.cynoro.tasks.data.EditorBlock
import com.cynoro.tasks.data.PageRef
import com.cynoro.tasks.data.PageSummary
import com.cynoro.tasks.data.WorkspacePage
import com.cynoro.tasks.ui.theme.lifeGold
import com.cynoro.tasks.ui.theme.lifeLine
import com.cynoro.tasks.ui.theme.lifeMint
import com.cynoro.tasks.ui.theme.lifeMuted
import com.cynoro.tasks.ui.theme.lifePanel
import com.cynoro.tasks.ui.theme.lifeRed
import com.cynoro.tasks.ui.theme.lifeText

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** The dialogs the page menu opens. */
private enum class PageDialog { Move, NewPage, Link }

/**
 * The open page or record: breadcrumbs, title, record properties, the block editor and
 * sub-pages, with the save status and page actions in the top bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PageEditorScreen(viewModel: WorkspaceViewModel, snackbar: SnackbarHostState) {
    // Collected only while the lifecycle is at least STARTED; the screen uses it for the page
    // list.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // page and the flags below are read straight from the view model, not from state.
    val page = viewModel.page
    // Which menu dialog is open; null means none.
    var dialog by remember { mutableStateOf<PageDialog?>(null) }
    // Picked images go to insertImage; a cancelled pick yields null and does nothing.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(viewModel::insertImage)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = viewModel::back) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    // A cached copy is never saved, so it has neither a status nor page actions.
                    if (page != null && !viewModel.pageOffline) {
                        // A tap saves at once through saveNow.
                        SaveStatusButton(viewModel.saveStatus, viewModel::saveNow)
                        // The menu only reports which dialog to open or asks for the image picker;
                        // the dialogs are drawn further down in this screen.
                        PageMenu(viewModel, page, onDialog = { dialog = it }, onImage = { pickImage.launch("image/*") })
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Shown above whatever follows, even the loading spinner, while an upload runs.
            if (viewModel.uploading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Loading is checked first, so a reload shows the spinner instead of the error for a
            // missing page.
            if (viewModel.pageLoading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else if (page == null) {
                Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Shows pageError when it is set, and a generic message otherwise.
                    Text(viewModel.pageError ?: "This page couldn't be opened.", color = lifeMuted)
                    // Retry asks reloadPage to open the same page again.
                    TextButton(onClick = viewModel::reloadPage) { Text("Retry") }
                }
            } else {
                // state.pages is passed down for page-link blocks.
                PageBody(viewModel, page, state.pages)
            }
        }
    }

    // The chosen dialog is drawn only while a page is open, since two of them need page.id.
    if (page != null) {
        when (dialog) {
            // Move offers moveTargets plus a Top level entry that passes null; the dialog is
            // cleared before movePage runs.
            PageDialog.Move -> PagePicker(
                heading = "Move to…",
                pages = viewModel.moveTargets(),
                topLevel = true,
                onDismiss = { dialog = null },
                onPick = {
                    dialog = null
                    viewModel.movePage(it)
                },
            )
            // The new page is created under the open page, with page.id as its parent.
            PageDialog.NewPage -> NewPageDialog(
                heading = "New sub-page",
                onDismiss = { dialog = null },
                onCreate = {
                    dialog = null
                    viewModel.createPage(it, page.id)
                },
            )
            // The open page is left out so it can't link to itself. With no Top level row the id
            // is never null; the null check only satisfies the Int? type.
            PageDialog.Link -> PagePicker(
                heading = "Insert page link",
                pages = state.pages.filter { it.id != page.id },
                topLevel = false,
                onDismiss = { dialog = null },
                onPick = { id ->
                    dialog = null
                    id?.let(viewModel::insertPageLink)
                },
            )
            null -> {}
        }
    }

    // There is no dismissing it: edits wait until the user picks a side.
    if (viewModel.conflict != null) {
        // Keep mine and Use latest are the only ways out, through keepMine and useLatest.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("This page changed elsewhere") },
            text = { Text("Keep your version over it, or drop your edits and load the latest one.") },
            confirmButton = { TextButton(onClick = viewModel::keepMine) { Text("Keep mine") } },
            dismissButton = { TextButton(onClick = viewModel::useLatest) { Text("Use latest") } },
        )
    }
}

/** "Saved", "Unsaved", "Saving…" or "Not saved"; a tap saves pending or failed edits now. */
@Composable
private fun SaveStatusButton(status: SaveStatus, onSave: () -> Unit) {
    // Only unsaved or failed edits make the button tappable; taps on Saved or Saving do nothing.
    val pending = status == SaveStatus.Unsaved || status == SaveStatus.Failed
    // The when covers every SaveStatus, so a new status value won't compile until it gets a label
    // here.
    val (label, color) = when (status) {
        SaveStatus.Saved -> "Saved" to lifeMuted
        SaveStatus.Unsaved -> "Unsaved" to lifeGold
        SaveStatus.Saving -> "Saving…" to lifeMuted
        SaveStatus.Failed -> "Not saved" to lifeRed
    }
    TextButton(onClick = onSave, enabled = pending) {
        Text(label, color = color, style = MaterialTheme.typography.labelMedium)
    }
}

/** The page actions; a record only offers its deletion. */
@Composable
private fun PageMenu(
    viewModel: WorkspaceViewModel,
    page: WorkspacePage,
    onDialog: (PageDialog) -> Unit,
    onImage: () -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    // Every entry closes the menu through MenuEntry before running its action.
    val item: @Composable (String, () -> Unit) -> Unit = { text, action -> MenuEntry(text, { open = false }, action) }
    Box {
        IconButton(onClick = { open = true }) { Icon(Icons.Filled.MoreVert, contentDescription = "Page menu") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // viewModel.record decides between the record menu and the page menu.
            if (viewModel.record != null) {
                item("Delete record", viewModel::deleteRecord)
            } else {
                // The label and the value sent both flip on page.favorite, so one entry either
                // adds or removes.
                item(if (page.favorite) "Remove from Favourites" else "Add to Favourites") {
                    viewModel.setFavorite(!page.favorite)
                }
                // These three only set the dialog, and the screen draws it.
                item("Move to…") { onDialog(PageDialog.Move) }
                item("New sub-page") { onDialog(PageDialog.NewPage) }
                item("Insert page link") { onDialog(PageDialog.Link) }
                item("Insert image", onImage)
                item("Move to Trash", viewModel::trashPage)
            }
        }
    }
}

/** A list of pages to pick from; [topLevel] adds a "Top level" entry that picks null. */
@Composable
private fun PagePicker(
    heading: String,
    pages: List<PageSummary>,
    topLevel: Boolean,
    onDismiss: () -> Unit,
    onPick: (Int?) -> Unit,
) {
    // There is no confirm button; tapping a row picks it straight away.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(heading) },
        text = {
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                // A string key, so it can't clash with the Int page ids used below.
                if (topLevel) item(key = "top") { PickRow("Top level") { onPick(null) } }
                items(pages, key = { it.id }) { PickRow(pageTitle(it)) { onPick(it.id) } }
            }
        },
    )
}

/**
 * clickable comes before padding, so the whole padded row reacts to taps.
 */
@Composable
private fun PickRow(text: String, onClick: () -> Unit) = Text(
    text,
    style = MaterialTheme.typography.bodyLarge,
    modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
)

/**
 * A blank title reads "Untitled", so icon "📄" with "" gives "📄 Untitled".
 */
private fun label(icon: String, title: String) = "$icon ${title.ifBlank { "Untitled" }}"

/** Breadcrumbs, title, properties, blocks and sub-pages, scrolling together. */
@Composable
private fun PageBody(viewModel: WorkspaceViewModel, page: WorkspacePage, pages: List<PageSummary>) {
    // The offline copy is shown but not editable, and the add target is left out.
    val readOnly = viewModel.pageOffline
    val record = viewModel.record
    val blocks = viewModel.blocks
    // List numbers are indexed by position in the full block list.
    val numbers = Blocks.listNumbers(blocks)
    // Blocks.hiddenKeys derives these keys from the blocks and the collapsed set, and those blocks
    // are skipped.
    val hidden = Blocks.hiddenKeys(blocks, viewModel.collapsed)
    // withIndex comes before filter, so each shown block keeps its position in the full list and
    // numbers[index] still matches when earlier blocks are hidden.
    val shown = blocks.withIndex().filter { it.value.key !in hidden }

    // Fixed items use string keys and blocks use their Long keys, so the two never collide.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        if (readOnly) {
            item(key = "offline") {
                Text(
                    "Offline · read-only copy",
                    color = lifeGold,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }
        }
        if (page.breadcrumbs.isNotEmpty()) {
            // A record's only crumb is its database.
            item(key = "crumbs") {
                // For a record the crumb id opens a database view; otherwise it opens that page.
                Breadcrumbs(page.breadcrumbs) { if (record != null) viewModel.openDatabase(it) else viewModel.openPage(it) }
            }
        }
        item(key = "title") {
            // Next on the keyboard hands focus to the first block through focusFirst.
            BasicTextField(
                value = viewModel.title,
                onValueChange = viewModel::updateTitle,
                readOnly = readOnly,
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { viewModel.focusFirst() }),
                textStyle = MaterialTheme.typography.headlineSmall.copy(color = lifeText),
                cursorBrush = SolidColor(lifeMint),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                decorationBox = { inner ->
                    Box {
                        // The placeholder is drawn under the field's own text, and only while the
                        // title is empty.
                        if (viewModel.title.isEmpty()) {
                            Text("Untitled", style = MaterialTheme.typography.headlineSmall, color = lifeLine)
                        }
                        inner()
                    }
                },
            )
        }
        if (record != null) {
            // Only a record has a properties section.
            item(key = "properties") {
                Box(Modifier.padding(horizontal = 16.dp)) { RecordProperties(viewModel, record) }
            }
        }
        // IndexedValue destructures into the original index and the block.
        items(shown, key = { it.value.key }) { (index, block) ->
            BlockRow(viewModel, block, numbers[index], readOnly, pages)
        }
        if (!readOnly) {
            item(key = "add") {
                // A tall tap area below the last block; addBelow gets null in place of a block
                // key. The semantics label gives it a name, since the box draws nothing.
                Box(Modifier.fillMaxWidth().height(120.dp).semantics { contentDescription = "Add block" }.clickable { viewModel.addBelow(null) })
            }
        }
        // All sub-pages sit in one lazy item, and each opens by id.
        if (page.children.isNotEmpty()) {
            item(key = "children") {
                Column(Modifier.fillMaxWidth()) {
                    SectionHeading("Sub-pages")
                    page.children.forEach { child ->
                        Text(
                            label(child.icon, child.title),
                            style = MaterialTheme.typography.bodyLarge,
                            modifier = Modifier.fillMaxWidth().clickable { viewModel.openPage(child.id) }.padding(16.dp, 10.dp),
                        )
                    }
                }
            }
        }
    }
}

/** "A / B /": each crumb opens its page. */
@Composable
private fun Breadcrumbs(crumbs: List<PageRef>, onOpen: (Int) -> Unit) {
    // Scrolls sideways for deep paths; every crumb, the last one included, is followed by "/".
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // clip before clickable keeps the press ripple inside the rounded shape.
        crumbs.forEach { crumb ->
            Text(
                label(crumb.icon, crumb.title),
                color = lifeMuted,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable { onOpen(crumb.id) }.padding(4.dp),
            )
            Text("/", color = lifeLine, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/** One block, indented by its level, with the block menu beside it while selected. */
@Composable
private fun BlockRow(
    viewModel: WorkspaceViewModel,
    block: EditorBlock,
    number: Int?,
    readOnly: Boolean,
    pages: List<PageSummary>,
) {
    // Base text style shared by most block types.
    val body = MaterialTheme.typography.bodyLarge.copy(color = lifeText)
    // Selects a block that has no text field and so can't take focus.
    val select = { viewModel.select(block.key) }
    // Indentation grows 20dp per level from 16dp, so indent 2 starts 56dp in.
    Row(
        Modifier.fillMaxWidth().padding(start = (16 + 20 * block.indent).dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(Modifier.weight(1f).padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            when (block.type) {
                "heading" -> BlockField(
                    viewModel, block, readOnly,
                    when (block.level) {
                        // Levels 1 and 2 get headline sizes; any other level, 3 included, uses
                        // titleLarge.
                        1 -> MaterialTheme.typography.headlineMedium
                        2 -> MaterialTheme.typography.headlineSmall
                        else -> MaterialTheme.typography.titleLarge
                    }.copy(color = lifeText),
                )
                "todo" -> {
                    // Toggles by key, and is disabled on the offline copy.
                    Checkbox(
                        checked = block.checked,
                        onCheckedChange = { viewModel.toggleChecked(block.key) },
                        enabled = !readOnly,
                    )
                    // A ticked item is muted and struck through.
                    BlockField(
                        viewModel, block, readOnly,
                        if (block.checked) body.copy(color = lifeMuted, textDecoration = TextDecoration.LineThrough) else body,
                    )
                }
                "bulleted_list", "numbered_list" -> {
                    // Numbered items show their computed number, or 1 when none came back; the
                    // fixed 28dp keeps the text aligned from "9." to "10.".
                    Text(
                        if (block.type == "bulleted_list") "•" else "${number ?: 1}.",
                        style = body,
                        color = lifeMuted,
                        modifier = Modifier.width(28.dp),
                    )
                    BlockField(viewModel, block, readOnly, body)
                }
                "toggle" -> {
                    // A toggle is closed while its key is in collapsed, and the chevron flips that
                    // state for it.
                    val closed = block.key in viewModel.collapsed
                    IconButton(onClick = { viewModel.toggleCollapsed(block.key) }, modifier = Modifier.size(32.dp)) {
                        Icon(
                            if (closed) Icons.Filled.ChevronRight else Icons.Filled.ExpandMore,
                            contentDescription = if (closed) "Expand" else "Collapse",
                            tint = lifeMuted,
                        )
                    }
                    BlockField(viewModel, block, readOnly, body)
                }
                "quote" -> BlockField(
                    viewModel, block, readOnly, body,
                    Modifier.drawBehind { drawRect(lifeLine, size = Size(3.dp.toPx(), size.height)) }.padding(start = 12.dp, top = 4.dp, bottom = 4.dp),
                )
                "callout", "code" -> BlockField(
                    viewModel, block, readOnly,
                    if (block.type == "code") body.copy(fontFamily = FontFamily.Monospace) else body,
                    Modifier.clip(RoundedCornerShape(10.dp)).background(lifePanel).padding(12.dp),
                )
                "divider" -> HorizontalDivider(
                    Modifier.weight(1f).clickable(onClick = select).padding(vertical = 12.dp),
                    color = lifeLine,
                )
                "image" -> ImageBlock(viewModel, block, select)
                "page_link" -> PageLinkBlock(viewModel, block, pages, select)
                else -> if (block.hasText) {
                    // Unknown types that have text still get a plain editable field.
                    BlockField(viewModel, block, readOnly, body)
                } else {
                    // Without text the type name stands in, and a tap selects the block.
                    Text(block.type, color = lifeMuted, modifier = Modifier.weight(1f).clickable(onClick = select))
                }
            }
        }
        // The block menu sits beside the selected block only, and never on the offline copy.
        if (!readOnly && viewModel.selectedKey == block.key) BlockMenu(viewModel, block.key)
    }
}

/**
 * A block's text. The field keeps its own cursor and only follows the model when the model's
 * text differs, as after a shortcut, a split or a merge.
 */
@Composable
private fun RowScope.BlockField(
    viewModel: WorkspaceViewModel,
    block: EditorBlock,
    readOnly: Boolean,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    // One requester per field, so focus requests reach just this block.
    val focus = remember { FocusRequester() }
    // Remembered without a key; the lazy item key keeps it with the same block across reorders.
    var local by remember { mutableStateOf(TextFieldValue(block.content)) }
    // While the texts agree, the field keeps its own cursor. When the model changed the text, such
    // as "ab" to "abc" after a merge, the field shows the model text with the cursor at 3.
    val value = if (local.text == block.content) local else TextFieldValue(block.content, TextRange(block.content.length))

    // Only a request aimed at this block's key is acted on.
    val request = viewModel.focusRequest?.takeIf { it.key == block.key }
    // Keyed on the request, so each new request runs once.
    LaunchedEffect(request) {
        if (request == null) return@LaunchedEffect
        // The cursor goes to the requested position clamped to the text, so position 9 on "hello"
        // gives 5.
        local = TextFieldValue(block.content, TextRange(request.position.coerceIn(0, block.content.length)))
        // requestFocus throws if the requester isn't attached yet, and that case is swallowed.
        runCatching { focus.requestFocus() }
        // Acknowledged after the cursor is set, whether focus succeeded or not.
        viewModel.focusHandled(request)
    }

    // Focusing the field also selects its block, so the block menu follows the cursor.
    BasicTextField(
        value = value,
        onValueChange = {
            // The field can report one edit twice; only text it hasn't shown or sent yet is new.
            val edited = it.text != local.text && it.text != value.text
            local = it
            if (edited) viewModel.updateText(block.key, it.text)
        },
        readOnly = readOnly,
        textStyle = style,
        cursorBrush = SolidColor(lifeMint),
        modifier = modifier
            .weight(1f)
            .focusRequester(focus)
            .onFocusChanged { if (it.isFocused) viewModel.select(block.key) }
            .onPreviewKeyEvent { event ->
                val atStart = value.selection == TextRange(0)
                // Preview sees the key before the field. Backspace with a collapsed cursor at 0 is
                // consumed and handed to backspaceAtStart; any selection or other key goes on to
                // the field.
                if (!readOnly && atStart && event.type == KeyEventType.KeyDown && event.key == Key.Backspace) {
                    viewModel.backspaceAtStart(block.key)
                    true
                } else {
                    false
                }
            },
    )
}

/** An uploaded image, fetched at screen width; a panel stands in until it arrives. */
@Composable
private fun RowScope.ImageBlock(
    viewModel: WorkspaceViewModel,
    block: EditorBlock,
    onSelect: () -> Unit,
) {
    // The URL is read only when "url" is a JSON primitive; otherwise no fetch runs.
    val url = (block.data["url"] as? JsonPrimitive)?.contentOrNull
    // Screen width converted from dp to pixels, the size the image is fetched at.
    val maxWidth = with(LocalDensity.current) { LocalConfiguration.current.screenWidthDp.dp.roundToPx() }
    // Starts as null and reloads whenever url changes; a null url leaves it null.
    val bitmap by produceState<Bitmap?>(null, url) { value = url?.let { viewModel.image(it, maxWidth) } }
    val shape = RoundedCornerShape(10.dp)
    // Copied to a plain val so it can be smart-cast, which the delegated property can't be.
    val current = bitmap
    if (current != null) {
        // FillWidth scales the bitmap to the row's width and keeps its aspect ratio.
        Image(
            current.asImageBitmap(),
            contentDescription = "Image",
            contentScale = ContentScale.FillWidth,
            modifier = Modifier.weight(1f).clip(shape).clickable(onClick = onSelect),
        )
    } else {
        // Placeholder until the bitmap arrives; a tap still selects the block.
        Box(Modifier.weight(1f).height(120.dp).clip(shape).background(lifePanel).clickable(onClick = onSelect))
    }
}

/** A link to another page: a tap opens it, a long press selects the block. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun RowScope.PageLinkBlock(
    viewModel: WorkspaceViewModel,
    block: EditorBlock,
    pages: List<PageSummary>,
    onSelect: () -> Unit,
) {
    // page_id must be an int JSON primitive; anything else gives null.
    val id = (block.data["page_id"] as? JsonPrimitive)?.intOrNull
    // Keyed on the tree, so a title appears once the pages have loaded.
    val linked = remember(id, pages, viewModel.page) { id?.let(viewModel::linkedPage) }
    // A missing link shows "📄 Untitled". Tapping with a null id does nothing, while a long press
    // still selects.
    Text(
        label(linked?.icon ?: "📄", linked?.title.orEmpty()),
        style = MaterialTheme.typography.bodyLarge,
        color = lifeText,
        textDecoration = TextDecoration.Underline,
        modifier = Modifier
            .weight(1f)
            .clip(RoundedCornerShape(6.dp))
            .combinedClickable(onLongClick = onSelect) { id?.let(viewModel::openPage) }
            .padding(vertical = 8.dp),
    )
}

/** A menu entry that closes its menu before acting. */
@Composable
private fun MenuEntry(text: String, close: () -> Unit, action: () -> Unit) = DropdownMenuItem(
    text = { Text(text) },
    onClick = {
        close()
        action()
    },
)

/** Turn into, indent, outdent, move, add below and delete for the selected block. */
@Composable
private fun BlockMenu(viewModel: WorkspaceViewModel, key: Long) {
    // Entries act on the block key, not on a captured block.
    var open by remember { mutableStateOf(false) }
    val item: @Composable (String, () -> Unit) -> Unit = { text, action -> MenuEntry(text, { open = false }, action) }
    Box {
        IconButton(onClick = { open = true }, modifier = Modifier.size(36.dp)) {
            Icon(Icons.Filled.MoreHoriz, contentDescription = "Block menu", tint = lifeMuted)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            Text(
                "Turn into",
                color = lifeMuted,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            )
            // One entry per Blocks.CHOICES value, each passed whole to turnInto.
            Blocks.CHOICES.forEach { choice -> item(choice.label) { viewModel.turnInto(key, choice) } }
            HorizontalDivider(color = lifeLine)
            item("Indent") { viewModel.indent(key) }
            item("Outdent") { viewModel.outdent(key) }
            item("Move up") { viewModel.moveUp(key) }
            item("Move down") { viewModel.moveDown(key) }
            item("Add below") { viewModel.addBelow(key) }
            // Delete acts on the key at once, with no confirmation here.
            item("Delete") { viewModel.delete(key) }
        }
    }
}
