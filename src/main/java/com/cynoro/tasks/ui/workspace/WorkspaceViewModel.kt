package com.cynoro.tasks.ui.workspace

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.tasks.data.ApiException
import com.cynoro.tasks.data.BlockChoice
import com.cynoro.tasks.data.Blocks
import com.cynoro.tasks.data.DatabaseDetail
import com.cynoro.tasks.data.EditorBlock
import com.cynoro.tasks.data.LinkedPage
import com.cynoro.tasks.data.PageRef
import com.cynoro.tasks.data.PageSummary
import com.cynoro.tasks.data.RecordDetail
import com.cynoro.tasks.data.RecordSave
import com.cynoro.tasks.data.RecordSaveResult
import com.cynoro.tasks.data.SaveResult
import com.cynoro.tasks.data.TaskRepository
import com.cynoro.tasks.data.WorkspacePage
import com.cynoro.tasks.data.friendlyMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Owns the workspace UI: the nested page list, a navigation stack of pages,
 * databases and records, an in-memory block editor, and autosave.
 *
 * Typing mutates [blocks] and schedules a debounced save; the saved page's
 * revisionToken is folded back in. A save conflict offers the user
 * Keep mine / Use latest.
 */
class WorkspaceViewModel(
    private val repository: TaskRepository,
) : ViewModel() {

    private val workspace = repository.workspace

    private val _state = MutableStateFlow(WorkspaceUiState())
    val state: StateFlow<WorkspaceUiState> = _state.asStateFlow()

    /** One-shot user-facing messages. */
    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()

    // ------------------------------------------------------------------
    // Editor state
    // ------------------------------------------------------------------

    var page: WorkspacePage? by mutableStateOf(null)
        private set
    var pageLoading by mutableStateOf(false)
        private set
    var pageError by mutableStateOf<String?>(null)
        private set

    var title by mutableStateOf("")
        private set
    val blocks = mutableStateListOf<EditorBlock>()
    var collapsed by mutableStateOf<Set<Long>>(emptySet())
        private set

    /** Key of the selected block. */
    var selectedKey by mutableStateOf<Long?>(null)
        private set

    /** A pending request to focus a block at a cursor position. */
    var focusRequest by mutableStateOf<FocusRequest?>(null)
        private set

    var saveStatus by mutableStateOf(SaveStatus.Saved)
        private set

    /** The latest version when a save was refused as a conflict. */
    var conflict by mutableStateOf<WorkspacePage?>(null)
        private set

    /** Showing a cached copy — read-only. */
    var pageOffline by mutableStateOf(false)
        private set

    /** An image upload is in flight. */
    var uploading by mutableStateOf(false)
        private set

    /** The open record, when the navigation top is a record rather than a page. */
    var record by mutableStateOf<RecordDetail?>(null)
        private set

    /** The record's property values as edited. */
    var recordValues by mutableStateOf<Map<String, JsonElement>>(emptyMap())
        private set

    /** The `values` keys the user has changed since the last save. */
    private var dirtyColumns: Set<String> = emptySet()

    var database by mutableStateOf<DatabaseDetail?>(null)
        private set
    var databaseLoading by mutableStateOf(false)
        private set
    var databaseError by mutableStateOf<String?>(null)
        private set

    var databaseOffline by mutableStateOf(false)
        private set

    /** The latest record after a save conflict, shown by Use latest. */
    private var recordConflict: RecordDetail? = null

    /** The selected view id per database. */
    private val databaseViews = mutableMapOf<Int, Int?>()

    private var nextKey = 1L
    private var saveJob: Job? = null
    private var searchJob: Job? = null

    /** The revision token of the version currently in the editor. */
    private var revisionToken = ""

    /** Counts edits, so a save can tell whether more came in while it ran. */
    private var editVersion = 0L
    private val saveLock = Mutex()

    init {
        refresh(initial = true)
    }

    // ------------------------------------------------------------------
    // Page tree
    // ------------------------------------------------------------------

    fun refresh(initial: Boolean = false) {
        // The first load shows the full loading state, while later ones only flag refreshing over
        // the current list.
        _state.update { it.copy(loading = initial, refreshing = !initial) }
        viewModelScope.launch {
            runCatching { workspace.pages() }
                .onSuccess { loaded ->
                    _state.update {
                        it.copy(
                            loading = false,
                            refreshing = false,
                            pages = loaded.value,
                            error = null,
                            offline = loaded.fromCache,
                        )
                    }
                }
                .onFailure { error ->
                    handleAuth(error)
                    _state.update {
                        it.copy(loading = false, refreshing = false, error = error.friendlyMessage())
                    }
                }
            // Databases are best-effort: a failure leaves the state as it is.
            runCatching { workspace.databases() }
                .onSuccess { loaded -> _state.update { it.copy(databases = loaded.value) } }
            // Re-runs the shown search so its results match the reloaded tree.
            val shownQuery = _state.value.query
            if (shownQuery.isNotBlank()) search(shownQuery)
        }
    }

    fun toggleExpanded(id: Int) {
        _state.update {
            it.copy(expanded = if (id in it.expanded) it.expanded - id else it.expanded + id)
        }
    }

    fun search(query: String) {
        // Previous results stay visible while a new non-blank search is pending; a blank query
        // clears them.
        _state.update { it.copy(query = query, results = if (query.isBlank()) null else it.results, searching = query.isNotBlank()) }
        searchJob?.cancel()
        if (query.isBlank()) return
        searchJob = viewModelScope.launch {
            // Typing restarts this 300 ms wait, so only the query left standing is sent.
            delay(300)
            runCatching { workspace.search(query.trim()) }
                .onSuccess { results ->
                    if (_state.value.query == query) _state.update { it.copy(results = results) }
                }
                .onFailure { report(it) }
            if (_state.value.query == query) _state.update { it.copy(searching = false) }
        }
    }

    fun createPage(title: String, parentId: Int? = null) {
        viewModelScope.launch {
            // Pending edits are saved before showPage replaces the editor with the new page.
            flushSave()
            runCatching { workspace.create(title, parentId) }
                .onSuccess { created ->
                    if (parentId != null) _state.update { it.copy(expanded = it.expanded + parentId) }
                    showPage(created, push = true)
                    refresh()
                }
                .onFailure { report(it) }
        }
    }

    // ------------------------------------------------------------------
    // Navigation
    // ------------------------------------------------------------------

    fun openPage(id: Int) = openScreen(Screen.Page(id))

    fun openDatabase(id: Int) = openScreen(Screen.Database(id))

    /** A link to a record inside a database. */
    fun openRecord(databaseId: Int, id: Int) = openScreen(Screen.Record(databaseId, id))

    fun openScreen(screen: Screen) {
        viewModelScope.launch {
            flushSave()
            _state.update { it.copy(stack = it.stack + screen) }
            load(screen)
        }
    }

    fun back() {
        viewModelScope.launch {
            flushSave()
            // On an empty stack dropLast yields an empty list, so back() then clears the editor
            // and returns to the list.
            val rest = _state.value.stack.dropLast(1)
            _state.update { it.copy(stack = rest) }
            val top = rest.lastOrNull()
            if (top == null) {
                clearPage()
                database = null
                refresh()
            } else {
                load(top)
            }
        }
    }

    fun reloadPage() {
        val top = _state.value.stack.lastOrNull() ?: return
        viewModelScope.launch {
            flushSave()
            load(top)
        }
    }

    private suspend fun load(screen: Screen) {
        when (screen) {
            is Screen.Page -> loadPage(screen.id)
            is Screen.Database -> loadDatabase(screen.id)
            is Screen.Record -> loadRecord(screen.databaseId, screen.id)
            // Settings shows what the session already holds; there is nothing to fetch.
            is Screen.Settings -> Unit
        }
    }

    private suspend fun loadPage(id: Int) {
        pageLoading = true
        pageError = null
        // With page null, save() returns early, so nothing is saved while a load is in progress.
        page = null
        record = null
        runCatching { workspace.page(id) }
            .onSuccess { loaded ->
                showPage(loaded.value, push = false)
                // Set after showPage, which resets pageOffline to false.
                pageOffline = loaded.fromCache
            }
            .onFailure { error ->
                handleAuth(error)
                pageError = error.friendlyMessage()
            }
        pageLoading = false
    }

    private suspend fun loadRecord(databaseId: Int, recordId: Int) {
        pageLoading = true
        pageError = null
        page = null
        record = null
        runCatching { workspace.record(databaseId, recordId) }
            .onSuccess { loaded ->
                showRecord(loaded.value)
                // Set after showRecord, because the showPage call inside it resets pageOffline to
                // false.
                pageOffline = loaded.fromCache
            }
            .onFailure { error ->
                handleAuth(error)
                pageError = error.friendlyMessage()
            }
        pageLoading = false
    }

    /** Loads a record into the editor: its Content becomes the body. */
    private fun showRecord(loaded: RecordDetail) {
        showPage(loaded.asPage(), push = false)
        // showPage clears record, so the record is assigned after it.
        record = loaded
        recordValues = loaded.values
        // A freshly loaded record has no unsaved property edits.
        dirtyColumns = emptySet()
        recordConflict = null
    }

    private fun showPage(loaded: WorkspacePage, push: Boolean) {
        if (push) _state.update { it.copy(stack = it.stack + Screen.Page(loaded.id)) }
        record = null
        page = loaded
        title = loaded.title
        revisionToken = loaded.revisionToken
        blocks.clear()
        // Keys come from one counter shared with focus requests, so they never repeat within this
        // view model.
        blocks += Blocks.fromApi(loaded.blocks) { nextKey++ }
        collapsed = emptySet()
        selectedKey = null
        focusRequest = null
        conflict = null
        pageError = null
        pageOffline = false
        saveStatus = SaveStatus.Saved
    }

    private fun clearPage() {
        page = null
        record = null
        blocks.clear()
        title = ""
        selectedKey = null
        conflict = null
    }

    fun trashPage() {
        if (record != null) return
        val current = page ?: return
        viewModelScope.launch {
            // Pending edits are dropped, not flushed, for a page being trashed.
            saveJob?.cancel()
            runCatching { workspace.trash(current.id) }
                .onSuccess {
                    _messages.send("Moved to Trash: ${current.title}")
                    // Marking Saved makes the flushSave inside back() skip saving a page that was
                    // just trashed.
                    saveStatus = SaveStatus.Saved
                    back()
                }
                .onFailure { report(it) }
        }
    }

    /** Flips the favourite flag and reflects it in the open page at once. */
    fun setFavorite(favorite: Boolean) {
        if (record != null) return
        val current = page ?: return
        viewModelScope.launch {
            runCatching { workspace.setFavorite(current.id, favorite) }
                .onSuccess {
                    if (page?.id == current.id) page = page?.copy(favorite = favorite)
                    _state.update { s ->
                        s.copy(pages = s.pages.map { p ->
                            if (p.id == current.id) p.copy(favorite = favorite) else p
                        })
                    }
                    _messages.send(if (favorite) "Added to Favourites" else "Removed from Favourites")
                }
                .onFailure { report(it) }
        }
    }

    /**
     * The pages the open page may be moved under: the whole tree except the
     * page itself and its own descendants.
     */
    fun moveTargets(): List<PageSummary> {
        val current = page ?: return emptyList()
        val pages = _state.value.pages
        val excluded = mutableSetOf(current.id)
        var grew = true
        // Repeats passes until a pass adds nothing, so descendants are found whatever order the
        // pages come in. If grandchild B is listed before its parent A, pass one adds A, pass two
        // adds B, and pass three ends the loop.
        while (grew) {
            grew = false
            for (candidate in pages) {
                // add returns false for an id already present, so grew is set only for new ids and
                // the loop always ends.
                if (candidate.parentId in excluded && excluded.add(candidate.id)) grew = true
            }
        }
        return pages.filter { it.id !in excluded }
    }

    /**
     * Moves the open page under [parentId] (null = top level). Flushes
     * pending edits first, then reloads both the page and the tree.
     */
    fun movePage(parentId: Int?) {
        if (record != null) return
        val current = page ?: return
        viewModelScope.launch {
            flushSave()
            runCatching { workspace.move(current.id, parentId) }
                .onSuccess {
                    val target = _state.value.pages.firstOrNull { it.id == parentId }
                    _messages.send(
                        if (target == null) "Moved to the top level"
                        else "Moved into ${target.title}"
                    )
                    if (parentId != null) _state.update { it.copy(expanded = it.expanded + parentId) }
                    // Reloaded in place; the stack already holds this page.
                    loadPage(current.id)
                    refresh()
                }
                .onFailure { report(it) }
        }
    }

    // ------------------------------------------------------------------
    // Databases and records
    // ------------------------------------------------------------------

    private suspend fun loadDatabase(id: Int) {
        databaseLoading = true
        databaseError = null
        // Reloading the same database, as on a view switch, keeps the old one shown until the new
        // data arrives.
        if (database?.id != id) database = null
        runCatching { workspace.database(id, databaseViews[id]) }
            .onSuccess { loaded ->
                database = loaded.value
                databaseOffline = loaded.fromCache
            }
            .onFailure { error ->
                handleAuth(error)
                databaseError = error.friendlyMessage()
            }
        databaseLoading = false
    }

    /** Switches the database view and reloads the database. */
    fun selectView(viewId: Int?) {
        val current = database ?: return
        databaseViews[current.id] = viewId
        viewModelScope.launch { loadDatabase(current.id) }
    }

    fun selectedViewId(): Int? = database?.let { databaseViews[it.id] }

    /** Creates a database, opens it and reloads the home list. */
    fun createDatabase(name: String) {
        viewModelScope.launch {
            runCatching { workspace.createDatabase(name) }
                .onSuccess { created ->
                    openDatabase(created.id)
                    refresh()
                }
                .onFailure { report(it) }
        }
    }

    /**
     * Creates a record and opens its editor. [title] fills the database's
     * title column.
     */
    fun createRecord(title: String) {
        val current = database ?: return
        viewModelScope.launch {
            runCatching { workspace.createRecord(current.id, title, current.titleColumn) }
                .onSuccess { created ->
                    _state.update {
                        it.copy(stack = it.stack + Screen.Record(current.id, created.id))
                    }
                    showRecord(created)
                }
                .onFailure { report(it) }
        }
    }

    /** Deletes the open record and goes back, dropping any pending save. */
    fun deleteRecord() {
        val current = record ?: return
        viewModelScope.launch {
            // Pending edits are dropped, not flushed, for a record being deleted.
            saveJob?.cancel()
            runCatching { workspace.deleteRecord(current.databaseId, current.id) }
                .onSuccess {
                    _messages.send("Deleted: ${current.title.ifBlank { "Untitled" }}")
                    // Marked Saved so that back() does not try to save the deleted record through
                    // its flushSave.
                    saveStatus = SaveStatus.Saved
                    back()
                }
                .onFailure { report(it) }
        }
    }

    /**
     * Sets one of the record's properties. Values ride the same debounced
     * save as the title and body; the save carries only the columns the user
     * actually touched.
     */
    fun setProperty(column: String, value: JsonElement) {
        // A record's properties are not edited from a read-only cached copy.
        if (record == null || pageOffline) return
        recordValues = recordValues + (column to value)
        dirtyColumns = dirtyColumns + column
        changed()
    }

    // ------------------------------------------------------------------
    // Trash
    // ------------------------------------------------------------------

    fun openTrash() {
        // An empty list shows the sheet and null hides it, so a failure closes it again.
        _state.update { it.copy(trash = emptyList()) } // opens the sheet at once
        viewModelScope.launch {
            runCatching { workspace.trashed() }
                .onSuccess { trashed -> _state.update { it.copy(trash = trashed) } }
                .onFailure { error ->
                    _state.update { it.copy(trash = null) }
                    report(error)
                }
        }
    }

    fun closeTrash() {
        _state.update { it.copy(trash = null) }
    }

    fun restore(id: Int) {
        viewModelScope.launch {
            runCatching { workspace.restore(id) }
                .onSuccess { restored ->
                    _state.update { s -> s.copy(trash = s.trash?.filterNot { it.id == id }) }
                    _messages.send("Restored: ${restored.title}")
                    refresh()
                }
                .onFailure { report(it) }
        }
    }

    // ------------------------------------------------------------------
    // Title and block edits
    // ------------------------------------------------------------------

    /** The [LinkedPage] behind a `page_link` block id, if known. */
    fun linkedPage(id: Int): LinkedPage? {
        // The page's own linkedPages map is checked first, keyed by the id as a string, then the
        // page tree.
        page?.linkedPages?.get(id.toString())?.let { return it }
        _state.value.pages.firstOrNull { it.id == id }?.let {
            return LinkedPage(it.title, it.icon)
        }
        return null
    }

    /** Inserts a link block at the selection (or at the end). */
    fun insertPageLink(id: Int) {
        insertBlock(
            EditorBlock(
                key = nextKey++,
                type = "page_link",
                data = JsonObject(mapOf("page_id" to JsonPrimitive(id))),
            )
        )
    }

    /**
     * Uploads [uri] and inserts it as an image block after the selection,
     * once the URL is known.
     */
    fun insertImage(uri: Uri) {
        val target = page ?: return
        // The selection is captured now. Moving it during the upload does not change where the
        // image lands.
        val anchor = selectedKey
        uploading = true
        viewModelScope.launch {
            runCatching { workspace.uploadImage(uri) }
                .onSuccess { url ->
                    if (page?.id != target.id) return@onSuccess // navigated away
                    selectedKey = anchor
                    insertBlock(EditorBlock(
                        key = nextKey++,
                        type = "image",
                        data = JsonObject(mapOf("url" to JsonPrimitive(url))),
                    ))
                }
                .onFailure { report(it) }
            // Runs after both outcomes, so the indicator never sticks.
            uploading = false
        }
    }

    /** Inserts a block after the selection (at the selection's level), focused. */
    private fun insertBlock(block: EditorBlock) {
        val index = selectedKey?.let { indexOf(it) }
        // subtreeEnd places the new block after the selection's children, not between it and them.
        val at = if (index == null) blocks.size else Blocks.subtreeEnd(blocks, index)
        // Keep the inserted block at the selection's nesting level so it stays
        // inside the sub-list the user is working in.
        val indent = index?.let { blocks[it].indent } ?: 0
        val placed = block.withIndent(indent)
        blocks.add(at, placed)
        // An editable paragraph follows the inserted block, unless an empty one is already there.
        val following = EditorBlock(key = nextKey++, type = "paragraph").withIndent(placed.indent)
        // Reuses an empty paragraph already following, instead of stacking a second one.
        if (at + 1 < blocks.size && blocks[at + 1].content.isEmpty() && blocks[at + 1].type == "paragraph") {
            focus(blocks[at + 1].key, 0)
        } else {
            blocks.add(at + 1, following)
            focus(following.key, 0)
        }
        changed()
    }

    fun updateTitle(value: String) {
        // The title stays one line: "a\nb" becomes "a b".
        title = value.replace("\n", " ")
        changed()
    }

    /**
     * Field text changed. A newline splits the block into several, like
     * pressing Enter (code blocks keep it).
     */
    fun updateText(key: Long, text: String) {
        val index = indexOf(key) ?: return
        val block = blocks[index]

        // Code blocks keep newlines inside one block.
        if ('\n' in text && block.type != "code") {
            splitLines(index, block, text)
            return
        }

        val shortcut = Blocks.applyShortcut(block, text)
        if (shortcut != null) {
            blocks[index] = shortcut
            if (shortcut.type == "divider") {
                // A divider has no text; give the user somewhere to type.
                val paragraph = EditorBlock(key = nextKey++, type = "paragraph").withIndent(shortcut.indent)
                blocks.add(index + 1, paragraph)
                focus(paragraph.key, 0)
            } else {
                focus(key, 0)
            }
        } else {
            blocks[index] = block.copy(content = text)
        }
        changed()
    }

    private fun splitLines(index: Int, block: EditorBlock, text: String) {
        val lines = text.split('\n')
        // Enter alone on an empty styled block demotes it one step: out a
        // level when it is indented, to a paragraph when it is top-level.
        if (lines.size == 2 && lines.all { it.isEmpty() } &&
            block.content.isEmpty() && block.type != "paragraph"
        ) {
            if (block.indent > 0) {
                replaceAll(Blocks.outdent(blocks, index))
            } else {
                blocks[index] = block.withType(Blocks.CHOICES[0])
            }
            focus(block.key, 0)
            changed()
            return
        }
        blocks[index] = block.copy(content = lines.first())
        var anchor = blocks[index]
        // "a\nb\nc" keeps "a" in this block and adds "b" and "c" after it. Each line is continued
        // from the block before, and the cursor ends at the start of "c".
        lines.drop(1).forEachIndexed { i, line ->
            val carried = Blocks.continuation(anchor, nextKey++, line)
            blocks.add(index + 1 + i, carried)
            anchor = carried
        }
        focus(anchor.key, 0)
        changed()
    }

    /**
     * Backspace at the start of a block: a styled text block becomes a
     * paragraph, an indented block moves out a level, otherwise the block
     * merges into the text block above, or an empty block is removed.
     */
    fun backspaceAtStart(key: Long) {
        val index = indexOf(key) ?: return
        val block = blocks[index]

        // An image block is left alone by backspace.
        if (block.type == "image") return
        if (block.type != "paragraph" && block.hasText) {
            blocks[index] = block.withType(Blocks.CHOICES[0])
            focus(key, 0)
        } else if (block.indent > 0) {
            replaceAll(Blocks.outdent(blocks, index))
            focus(key, 0)
        } else if (index > 0 && blocks[index - 1].hasText && blocks[index - 1].type != "image") {
            val before = blocks[index - 1]
            blocks[index - 1] = before.copy(content = before.content + block.content)
            blocks.removeAt(index)
            replaceAll(Blocks.normalizeIndents(blocks))
            focus(before.key, before.content.length)
        } else if (block.content.isNotEmpty() || blocks.size <= 1) {
            return
        } else {
            blocks.removeAt(index)
            replaceAll(Blocks.normalizeIndents(blocks))
            selectedKey = null
        }
        changed()
    }

    fun toggleChecked(key: Long) {
        val index = indexOf(key) ?: return
        blocks[index] = blocks[index].copy(checked = !blocks[index].checked)
        changed()
    }

    fun toggleCollapsed(key: Long) {
        // Collapsing is a view state only; it is not saved.
        collapsed = if (key in collapsed) collapsed - key else collapsed + key
    }

    /** Focuses the first block that holds text. */
    fun focusFirst() {
        blocks.firstOrNull { it.hasText }?.let { focus(it.key, 0) }
    }

    /** Sets the selected block. */
    fun select(key: Long?) {
        selectedKey = key
    }

    // ------------------------------------------------------------------
    // Block operations
    // ------------------------------------------------------------------

    fun turnInto(key: Long, choice: BlockChoice) {
        val index = indexOf(key) ?: return
        val converted = blocks[index].withType(choice)
        // A divider holds no content, and no text field gets focus.
        blocks[index] = if (choice.type == "divider") converted.copy(content = "") else converted
        if (choice.type != "divider") focus(key, converted.content.length)
        changed()
    }

    /** Inserts an empty paragraph after the block [key] and its children (or at the end), focused. */
    fun addBelow(key: Long?) {
        val index = key?.let { indexOf(it) }
        val at = if (index == null) blocks.size else Blocks.subtreeEnd(blocks, index)
        val indent = index?.let { blocks[it].indent } ?: 0
        val block = EditorBlock(key = nextKey++, type = "paragraph").withIndent(indent)
        blocks.add(at, block)
        focus(block.key, 0)
        changed()
    }

    fun indent(key: Long) = restructure(key) { list, i -> Blocks.indent(list, i) }

    fun outdent(key: Long) = restructure(key) { list, i -> Blocks.outdent(list, i) }

    fun moveUp(key: Long) = restructure(key) { list, i -> Blocks.moveUp(list, i) }

    fun moveDown(key: Long) = restructure(key) { list, i -> Blocks.moveDown(list, i) }

    fun delete(key: Long) {
        val index = indexOf(key) ?: return
        blocks.removeAt(index)
        // The editor always keeps at least one block to type in.
        if (blocks.isEmpty()) blocks += EditorBlock(key = nextKey++, type = "paragraph")
        replaceAll(Blocks.normalizeIndents(blocks))
        selectedKey = null
        changed()
    }

    private fun restructure(
        key: Long,
        change: (List<EditorBlock>, Int) -> List<EditorBlock>,
    ) {
        val index = indexOf(key) ?: return
        val updated = change(blocks.toList(), index)
        // A change that leaves the list equal, like moving the first block up, is not counted as
        // an edit.
        if (updated == blocks.toList()) return
        replaceAll(Blocks.normalizeIndents(updated))
        changed()
    }

    private fun replaceAll(updated: List<EditorBlock>) {
        // Copied before clearing, so that clearing blocks cannot empty the source when updated is
        // blocks itself.
        val snapshot = updated.toList()
        blocks.clear()
        blocks += snapshot
    }

    private fun indexOf(key: Long): Int? =
        blocks.indexOfFirst { it.key == key }.takeIf { it >= 0 }

    private fun focus(key: Long, cursor: Int) {
        selectedKey = key
        // A fresh number makes each request distinct even for the same block and cursor, so
        // repeating a focus still triggers it.
        focusRequest = FocusRequest(key, cursor, nextKey++)
    }

    fun focusHandled(request: FocusRequest) {
        // A newer request issued before this one was handled stays pending.
        if (focusRequest == request) focusRequest = null
    }

    // ------------------------------------------------------------------
    // Autosave
    // ------------------------------------------------------------------

    /** Call after any change to title or blocks. */
    private fun changed() {
        // Edits to an offline copy leave editVersion and saveStatus untouched.
        if (pageOffline) return // a read-only copy is never sent back
        editVersion++
        saveStatus = SaveStatus.Unsaved
        // Each change restarts the timer, so a save runs AUTOSAVE_DELAY_MS after the last edit.
        saveJob?.cancel()
        saveJob = viewModelScope.launch {
            delay(AUTOSAVE_DELAY_MS)
            save()
        }
    }

    /** Saves pending edits at once, unless a conflict is open. */
    fun saveNow() {
        // While a conflict is open, a save waits for the user's choice.
        if (saveStatus != SaveStatus.Saved && conflict == null) {
            saveJob?.cancel()
            saveJob = viewModelScope.launch { save() }
        }
    }

    /** Flushes pending edits before the page changes or is left for the list. */
    private suspend fun flushSave() {
        saveJob?.cancel()
        // Awaited before navigation, so the save reads this page's title and blocks before load
        // replaces them.
        if (saveStatus != SaveStatus.Saved && conflict == null) save()
    }

    /**
     * Saves hold this lock one at a time. A second save therefore reads the revisionToken the
     * first one stored, rather than sending the same token twice and conflicting with itself.
     */
    private suspend fun save(): Unit = saveLock.withLock {
        val current = page ?: return@withLock
        if (conflict != null) return@withLock
        val open = record
        if (open != null) return@withLock saveRecord(open)

        val sentVersion = editVersion
        saveStatus = SaveStatus.Saving
        runCatching {
            workspace.save(
                id = current.id,
                revisionToken = revisionToken,
                title = title,
                blocks = blocks.map(EditorBlock::toApi),
            )
        }
            .onSuccess { result ->
                when (result) {
                    is SaveResult.Saved -> {
                        revisionToken = result.page.revisionToken
                        // The token is taken either way, but page is replaced only while the same
                        // page is still open.
                        if (page?.id == result.page.id) {
                            page = result.page
                        }
                        // A save runs for hundreds of milliseconds, and edits can land meanwhile.
                        // editVersion differing from sentVersion means this response does not
                        // cover them, so status stays Unsaved and changed() schedules another
                        // save. That save carries the token just taken from the server.
                        saveStatus = if (editVersion == sentVersion) {
                            SaveStatus.Saved
                        } else {
                            // Edited mid-flight: save again with the token the
                            // server just handed back.
                            SaveStatus.Unsaved.also { changed() }
                        }
                    }
                    is SaveResult.Conflict -> {
                        // latest may be null. Falling back to current still leaves conflict
                        // non-null, and that blocks every save until keepMine or useLatest.
                        conflict = result.latest ?: current
                        saveStatus = SaveStatus.Failed
                    }
                }
            }
            .onFailure { error ->
                handleAuth(error)
                saveStatus = SaveStatus.Failed
                _messages.send("Not saved: ${error.friendlyMessage()}")
            }
    }

    /**
     * Saves an open record: its Content blocks and its title together, with
     * only the edited properties in `values`.
     */
    private suspend fun saveRecord(current: RecordDetail) {
        val sentVersion = editVersion
        val sentColumns = dirtyColumns
        saveStatus = SaveStatus.Saving
        runCatching {
            workspace.saveRecord(
                databaseId = current.databaseId,
                id = current.id,
                save = RecordSave(
                    revisionToken = revisionToken,
                    title = title,
                    blocks = blocks.map(EditorBlock::toApi),
                    values = recordValues.filterKeys { it in sentColumns }.takeIf { it.isNotEmpty() },
                ),
            )
        }
            .onSuccess { result ->
                when (result) {
                    is RecordSaveResult.Saved -> {
                        revisionToken = result.record.revisionToken
                        // Only the columns this save carried are cleared. If {status} was sent and
                        // {due} was edited during the flight, dirtyColumns ends as {due}, and the
                        // next save sends just that.
                        dirtyColumns = dirtyColumns - sentColumns
                        if (record?.id == result.record.id) {
                            record = result.record
                            // Take the values the server stored, but keep the
                            // columns edited while this save was in flight.
                            recordValues = result.record.values + recordValues.filterKeys { it in dirtyColumns }
                        }
                        saveStatus = if (editVersion == sentVersion) {
                            SaveStatus.Saved
                        } else {
                            SaveStatus.Unsaved.also { changed() }
                        }
                    }
                    is RecordSaveResult.Conflict -> {
                        recordConflict = result.latest ?: current
                        // Both are set. useLatest checks recordConflict first, so a record reloads
                        // with its values; keepMine reads the token from conflict and clears both.
                        conflict = (result.latest ?: current).asPage()
                        saveStatus = SaveStatus.Failed
                    }
                }
            }
            .onFailure { error ->
                handleAuth(error)
                saveStatus = SaveStatus.Failed
                _messages.send("Not saved: ${error.friendlyMessage()}")
            }
    }

    /** Conflict: drop local edits and show the latest saved version. */
    fun useLatest() {
        recordConflict?.let {
            // A record conflict wins; its values come back with it.
            showRecord(it)
            return
        }
        conflict?.let {
            showPage(it, push = false)
        }
    }

    /**
     * Conflict: adopt the latest token, then save the editor copy over it.
     */
    fun keepMine() {
        val latest = conflict ?: return
        // The next save is sent against the server's latest revision, so the editor copy replaces
        // it.
        revisionToken = latest.revisionToken
        conflict = null
        recordConflict = null
        // After a conflict saveStatus is Failed, not Saved, so saveNow goes ahead once conflict is
        // cleared.
        saveNow()
    }

    /** The image for a block; null when the fetch failed. */
    suspend fun image(url: String, maxWidth: Int): Bitmap? =
        runCatching { workspace.image(url, maxWidth) }.getOrNull()

    fun signOut() {
        viewModelScope.launch { repository.signOut() }
    }

    private suspend fun report(error: Throwable) {
        handleAuth(error)
        _messages.send(error.friendlyMessage())
    }

    private fun handleAuth(error: Throwable) {
        // A 401 ends the session.
        if (error is ApiException && error.status == 401) signOut()
    }

    private companion object {
        const val AUTOSAVE_DELAY_MS = 1_200L
    }
}

/** View a database record as a page. */
private fun RecordDetail.asPage(): WorkspacePage =
    WorkspacePage(
        id = id,
        icon = databaseIcon,
        title = title,
        revisionToken = revisionToken,
        blocks = blocks,
        // Its database is the only place this record appears.
        breadcrumbs = listOf(PageRef(databaseId, databaseName, databaseIcon)),
    )
