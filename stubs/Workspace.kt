// Stand-in for the Tasks app's API server (stub server): workspace pages, databases, rows and images.
package com.cynoro.tasks.stub

import com.cynoro.tasks.data.Cells
import kotlin.math.abs
import kotlinx.serialization.json.*

/** Page reads; a page is hidden when it or an ancestor is in the trash. Breadcrumbs run root first. */
private fun Store.parentOf(page: JsonObject) = page.int("parent_id")?.let(pages::get)

private fun Store.hidden(page: JsonObject) = generateSequence(page) { parentOf(it) }.any { it.bool("trashed") == true }

private fun Store.visiblePages() = pages.values.filter { it.owner == user && !hidden(it) }

private fun Store.ownPage(id: Int, status: Int = 404) =
    pages[id]?.takeIf { it.owner == user && !hidden(it) } ?: fail(status, "That page doesn't exist.")

private fun ref(page: JsonObject) = page.pick("id", "title", "icon")

private fun summary(page: JsonObject) = page.pick("id", "parent_id", "title", "icon", "favorite", "updated_at").with(
    "snippet" to page.objs("blocks").map { it.str("content")!!.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty().take(120),
)

private fun Store.pageJson(page: JsonObject): JsonObject {
    val linked = page.objs("blocks").filter { it.str("type") == "page_link" }
        .mapNotNull { (it.o("data")!!["page_id"] as? JsonPrimitive)?.intOrNull?.let(pages::get) }
        .filter { it.owner == user && !hidden(it) }
        .associate { it.id.toString() to it.pick("title", "icon") }
    return JsonObject(page - "owner" - "trashed" - "updated_at").with(
        "children" to visiblePages().filter { it.int("parent_id") == page.id }.map(::ref),
        "breadcrumbs" to generateSequence(parentOf(page)) { parentOf(it) }.toList().reversed().map(::ref),
        "linked_pages" to linked,
    )
}

internal fun Store.pageReply(id: Int) = obj("page" to pageJson(ownPage(id)))

internal fun Store.listPages(query: String?) = obj(
    "pages" to visiblePages().filter { page ->
        val texts = page.objs("blocks").map { it.str("content")!! } + page.str("title")!!
        texts.any { it.contains(query.orEmpty().trim(), ignoreCase = true) }
    }.map(::summary),
)

internal fun Store.trashList() = obj("pages" to pages.values.filter { it.owner == user && it.bool("trashed") == true }.map(::summary))

private fun blocksOf(list: JsonArray) = list.map { raw ->
    val b = raw as? JsonObject ?: fail(400, "Every block must be an object.")
    obj(
        "type" to (b.str("type") ?: "paragraph"), "content" to b.str("content").orEmpty(),
        "checked" to (b.bool("checked") ?: false), "data" to (b.o("data") ?: EMPTY),
    )
}

/** Page writes; a stale revision token is a 409 carrying the latest page. */
internal fun Store.createPage(body: JsonObject): JsonObject {
    val parent = body.int("parent_id")?.also { ownPage(it, 400) }
    val id = newId()
    pages[id] = obj(
        "id" to id, "owner" to user, "parent_id" to parent, "title" to body.str("title")?.trim().orEmpty().ifEmpty { "Untitled" },
        "icon" to "📄", "tags" to emptyList<String>(), "favorite" to false, "revision_token" to newToken(),
        "blocks" to emptyList<Any>(), "trashed" to false, "updated_at" to stamp(),
    )
    return pageReply(id)
}

internal fun Store.savePage(id: Int, body: JsonObject): JsonObject {
    val page = ownPage(id)
    val token = body.str("revision_token") ?: fail(400, "revision_token is required.")
    if (token != page.str("revision_token")) throw Fail(409, "This page was changed somewhere else.", mapOf("page" to pageJson(page)))
    pages[id] = page.with(
        "title" to (body.str("title")?.trim()?.ifEmpty { "Untitled" } ?: page["title"]),
        "blocks" to (body.arr("blocks")?.let(::blocksOf) ?: page["blocks"]),
        "revision_token" to newToken(),
        "updated_at" to stamp(),
    )
    return pageReply(id)
}

internal fun Store.trashPage(id: Int) {
    pages[id] = ownPage(id).with("trashed" to true, "updated_at" to stamp())
}

internal fun Store.restorePage(id: Int): JsonObject {
    val page = pages[id]?.takeIf { it.owner == user && it.bool("trashed") == true } ?: fail(404, "That page isn't in the trash.")
    val parent = parentOf(page)?.takeIf { !hidden(it) }
    pages[id] = page.with("trashed" to false, "parent_id" to parent?.id, "updated_at" to stamp())
    return pageReply(id)
}

internal fun Store.setFavorite(id: Int, body: JsonObject): JsonObject {
    pages[id] = ownPage(id).with("favorite" to (body.bool("favorite") ?: fail(400, "favorite is required.")))
    return pageReply(id)
}

internal fun Store.movePage(id: Int, body: JsonObject): JsonObject {
    val page = ownPage(id)
    if ("parent_id" !in body) fail(400, "parent_id is required.")
    val parent = body.int("parent_id")?.let { ownPage(it, 400) }
    if (parent != null && generateSequence(parent) { parentOf(it) }.any { it.id == id }) fail(400, "A page can't move inside itself.")
    pages[id] = page.with("parent_id" to parent?.id, "updated_at" to stamp())
    return pageReply(id)
}

/** Database reads; a view's sort puts empty cells last, and rows are capped at [limit]. */
private fun Store.ownDb(id: Int) = databases[id]?.takeIf { it.owner == user } ?: fail(404, "That database doesn't exist.")

private fun Store.rowsOf(dbId: Int?) = rows.values.filter { it.int("database_id") == dbId }

private val JsonObject.cells get() = o("values")!!

private fun Store.dbOf(row: JsonObject) = databases.getValue(row.int("database_id")!!)

private fun Store.rawTitle(row: JsonObject) = Cells.text(row.cells[dbOf(row).str("title_column")], "text")

private fun Store.titleOf(row: JsonObject) = rawTitle(row).ifBlank { "Untitled" }

private fun relationColumns(db: JsonObject) = db.objs("columns").filter { it.str("type") == "relation" }

private fun Store.relationTitles(db: JsonObject) = relationColumns(db)
    .associate { col -> col.str("name")!! to rowsOf(col.int("relation_database_id")).associate { it.id.toString() to titleOf(it) } }

internal fun Store.listDatabases() = obj(
    "databases" to databases.values.filter { it.owner == user }.map {
        it.pick("id", "name", "icon", "description").with("row_count" to rowsOf(it.id).size)
    },
)

internal fun Store.databaseReply(id: Int, viewId: Int?, limit: Int): JsonObject {
    val db = ownDb(id)
    val titles = relationTitles(db)
    val view = viewId?.let { v -> db.objs("views").firstOrNull { it.id == v } ?: fail(404, "That view doesn't exist.") }
    var list = rowsOf(id)
    db.objs("columns").firstOrNull { it.str("name") == view?.str("sort_column") }?.let { column ->
        val name = column.str("name")!!
        fun key(row: JsonObject): Comparable<*>? = row.cells[name].let { v ->
            if (column.str("type") == "number") (v as? JsonPrimitive)?.doubleOrNull
            else Cells.text(v, column.str("type")!!, titles[name].orEmpty()).lowercase().ifEmpty { null }
        }
        val (set, unset) = list.partition { key(it) != null }
        val order = compareBy<JsonObject> { key(it) }
        list = set.sortedWith(if (view!!.str("sort_direction") == "desc") order.reversed() else order) + unset
    }
    val rows = list.take(limit).map { obj("id" to it.id, "title" to titleOf(it), "values" to it["values"]) }
    val more = obj("view_id" to viewId, "rows" to rows, "total" to list.size, "truncated" to (list.size > limit))
    return obj("database" to JsonObject(db - "owner" + more).with("relation_titles" to titles))
}

internal fun Store.createDatabase(body: JsonObject, limit: Int): JsonObject {
    val name = body.str("name")?.trim()?.ifEmpty { null } ?: fail(400, "A database needs a name.")
    val id = newId()
    databases[id] = obj(
        "id" to id, "owner" to user, "name" to name, "icon" to "🗃️", "description" to "", "title_column" to "Name",
        "columns" to listOf(obj("name" to "Name", "type" to "title", "options" to emptyList<String>(), "relation_database_id" to null)),
        "views" to emptyList<Any>(),
    )
    return databaseReply(id, null, limit)
}

/** Records: cells are checked per column type (blank clears), relations are resolved both ways. */
private fun Store.ownRow(dbId: Int, id: Int) =
    rows[id]?.takeIf { ownDb(dbId).id == it.int("database_id") } ?: fail(404, "That record doesn't exist.")

private fun Store.cell(column: JsonObject, value: JsonElement): JsonElement {
    val name = column.str("name")!!
    if (value is JsonNull) return value
    fun text() = (value as? JsonPrimitive)?.content ?: fail(400, "'$name' can't hold $value.")
    return when (val type = column.str("type")) {
        "number" -> {
            if (text().isBlank()) return JsonNull
            val n = text().trim().toDoubleOrNull() ?: fail(400, "'$name' needs a number.")
            if (n % 1.0 == 0.0 && abs(n) < 1e15) JsonPrimitive(n.toLong()) else JsonPrimitive(n)
        }
        "checkbox" -> JsonPrimitive(Cells.checked(value.also { text() }))
        "multi_select" -> JsonArray(Cells.items(value, type).distinct().map(::JsonPrimitive))
        "relation" -> JsonArray(
            Cells.ids(value as? JsonArray ?: fail(400, "'$name' needs a list of row ids.")).onEach {
                if (rows[it]?.int("database_id") != column.int("relation_database_id")) fail(400, "Row $it isn't in the related database.")
            }.map(::JsonPrimitive),
        )
        "select", "status" -> text().ifBlank { return JsonNull }.also { s ->
            if (column.strings("options").let { it.isNotEmpty() && s !in it }) fail(400, "'$s' isn't an option of '$name'.")
        }.let(::JsonPrimitive)
        "date" -> text().trim().ifEmpty { return JsonNull }.also(::dateOf).let(::JsonPrimitive)
        else -> text().ifBlank { return JsonNull }.let(::JsonPrimitive)
    }
}

private fun Store.mergeValues(db: JsonObject, current: JsonObject, changes: Map<String, JsonElement>): JsonObject {
    val out = current.toMutableMap()
    for ((key, value) in changes) {
        val column = db.objs("columns").firstOrNull { it.str("name") == key } ?: fail(400, "There is no column '$key'.")
        val clean = cell(column, value)
        if (clean is JsonNull) out.remove(key) else out[key] = clean
    }
    return JsonObject(out)
}

private fun Store.recordJson(row: JsonObject): JsonObject {
    val db = dbOf(row)
    val back = databases.values.filter { it.owner == db.owner }.flatMap { other ->
        relationColumns(other).filter { it.int("relation_database_id") == db.id }.flatMap { col ->
            rowsOf(other.id).filter { row.id in Cells.ids(it.cells[col.str("name")]) }
                .map { obj("database_id" to other.id, "database_name" to other["name"], "row_id" to it.id, "title" to titleOf(it)) }
        }
    }
    return obj(
        "id" to row.id, "database_id" to db.id, "database_name" to db["name"], "database_icon" to db["icon"],
        "title" to rawTitle(row), "title_column" to db["title_column"], "revision_token" to row["revision_token"],
        "blocks" to row["blocks"], "values" to row["values"], "columns" to db["columns"], "relation_titles" to relationTitles(db),
        "relation_choices" to relationColumns(db).associate { col ->
            col.str("name")!! to rowsOf(col.int("relation_database_id")).map { obj("id" to it.id, "title" to titleOf(it)) }
        },
        "back_relations" to back.distinct(),
    )
}

internal fun Store.recordReply(dbId: Int, id: Int) = obj("record" to recordJson(ownRow(dbId, id)))

/** Record writes: a stale token is a 409 with the latest record; values merge, blocks replace; deletes unlink relations. */
internal fun Store.createRow(dbId: Int, body: JsonObject): JsonObject {
    val values = mergeValues(ownDb(dbId), EMPTY, body.o("values").orEmpty())
    val id = newId()
    rows[id] = obj("id" to id, "database_id" to dbId, "values" to values, "blocks" to emptyList<Any>(), "revision_token" to newToken())
    return recordReply(dbId, id)
}

internal fun Store.saveRow(dbId: Int, id: Int, body: JsonObject): JsonObject {
    val row = ownRow(dbId, id)
    val db = databases.getValue(dbId)
    val token = body.str("revision_token") ?: fail(400, "revision_token is required.")
    if (token != row.str("revision_token")) throw Fail(409, "This record was changed somewhere else.", mapOf("record" to recordJson(row)))
    val title = body.str("title")?.let { mapOf(db.str("title_column")!! to JsonPrimitive(it)) }.orEmpty()
    rows[id] = row.with(
        "values" to mergeValues(db, row.cells, body.o("values").orEmpty() + title),
        "blocks" to (body.arr("blocks")?.let(::blocksOf) ?: row["blocks"]),
        "revision_token" to newToken(),
    )
    return recordReply(dbId, id)
}

internal fun Store.deleteRow(dbId: Int, id: Int) {
    ownRow(dbId, id)
    rows.remove(id)
    for (row in rows.values.toList()) {
        val fixed = relationColumns(dbOf(row)).map { it.str("name")!! }.filter { id in Cells.ids(row.cells[it]) }
            .associateWith { JsonArray(Cells.ids(row.cells[it]).filter { r -> r != id }.map(::JsonPrimitive)) }
        if (fixed.isNotEmpty()) rows[row.id] = row.with("values" to JsonObject(row.cells + fixed))
    }
}

/** Image uploads, stored under a fresh unique name. */
internal fun Store.uploadImage(parts: List<Part>): JsonObject {
    val part = parts.firstOrNull { it.name == "image" && it.fileName != null } ?: fail(400, "Send the image in an 'image' part.")
    val ext = part.fileName!!.substringAfterLast('.', "").filter(Char::isLetterOrDigit).take(8).lowercase()
    val name = newToken() + if (ext.isEmpty()) "" else ".$ext"
    files["img/$name"] = Blob(user, part.type, part.bytes)
    return obj("url" to "/workspace/uploads/images/$name")
}
