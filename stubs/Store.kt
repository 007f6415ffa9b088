// Stand-in for the Tasks app's API server (stub server): in-memory data, JSON helpers, tasks and profile rules.
package com.cynoro.tasks.stub

import com.cynoro.tasks.data.Checklist
import com.cynoro.tasks.data.LifeRpg
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.serialization.json.*

/** An error reply: [status] with {"error": message} plus [extra] keys. */
internal class Fail(val status: Int, message: String, val extra: Map<String, JsonElement> = emptyMap()) : Exception(message)

internal fun fail(status: Int, message: String): Nothing = throw Fail(status, message)

/** JSON builders from plain values (null, String, Number, Boolean, Map, Iterable, JsonElement). */
internal fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(value.map(::json))
    else -> error("Not JSON: $value")
}

internal fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { it.first to json(it.second) })

internal fun JsonObject.with(vararg pairs: Pair<String, Any?>) = JsonObject(this + pairs.associate { it.first to json(it.second) })

internal fun JsonObject.pick(vararg keys: String) = JsonObject(keys.associateWith { this[it] ?: JsonNull })

internal val EMPTY = JsonObject(emptyMap())

private val NONE = JsonArray(emptyList())

/** Typed readers: missing or null gives null, a value of the wrong JSON type is a 400. */
internal fun wrong(key: String): Nothing = fail(400, "'$key' has the wrong type.")

private inline fun <reified T : JsonElement, R> JsonObject.read(key: String, get: (T) -> R?): R? = when (val v = this[key]) {
    null, JsonNull -> null
    is T -> get(v) ?: wrong(key)
    else -> wrong(key)
}

internal fun JsonObject.str(key: String) = read<JsonPrimitive, String>(key) { it.takeIf { p -> p.isString }?.content }

internal fun JsonObject.int(key: String) = read<JsonPrimitive, Int>(key) { it.takeIf { p -> !p.isString }?.intOrNull }

internal fun JsonObject.bool(key: String) = read<JsonPrimitive, Boolean>(key) { it.takeIf { p -> !p.isString }?.booleanOrNull }

internal fun JsonObject.arr(key: String) = read<JsonArray, JsonArray>(key) { it }

internal fun JsonObject.o(key: String) = read<JsonObject, JsonObject>(key) { it }

internal fun JsonObject.objs(key: String) = arr(key).orEmpty().map { it as? JsonObject ?: wrong(key) }

internal fun JsonObject.strings(key: String) =
    arr(key).orEmpty().map { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content ?: wrong(key) }

internal val JsonObject.id: Int get() = int("id")!!

internal val JsonObject.owner: Int? get() = int("owner")

internal fun newToken() = UUID.randomUUID().toString().replace("-", "")

internal fun stamp(daysAgo: Long = 0): String =
    DateTimeFormatter.ISO_INSTANT.format(Instant.now().minus(daysAgo, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS))

internal fun dateOf(text: String): LocalDate =
    runCatching { LocalDate.parse(text.take(10)) }.getOrElse { fail(400, "'$text' is not a date (yyyy-MM-dd).") }

internal class Blob(val owner: Int, val type: String, val bytes: ByteArray)

private val FIRST_QUEST = obj("name" to "First Quest", "icon" to "🏆", "title" to "Complete your first task")

private val TASK_DEFAULTS = obj(
    "description" to "", "tags" to NONE, "completed" to false, "completed_at" to null, "due_date" to null,
    "duration_start" to null, "duration_end" to null, "duration_all_day" to false, "reminder_at" to null,
    "priority" to 3, "project_id" to null, "parent_id" to null, "life_stat" to "discipline", "life_difficulty" to "standard",
    "xp" to 10, "recurrence" to "", "recurrence_interval" to 1, "repeat_weekdays" to NONE, "is_long_term_goal" to false,
    "reminders" to NONE, "comments" to NONE, "attachments" to NONE,
)

/** All data, loaded from the seed (dates there are day offsets from today); [user] is the signed-in user of the current request. */
internal class Store(seed: JsonObject) {
    val users = mutableListOf<JsonObject>()
    val tokens = HashMap<String, Int>()
    val profiles = HashMap<Int, JsonObject>()
    val projects = LinkedHashMap<Int, JsonObject>()
    val tasks = LinkedHashMap<Int, JsonObject>()
    val pages = LinkedHashMap<Int, JsonObject>()
    val databases = LinkedHashMap<Int, JsonObject>()
    val rows = LinkedHashMap<Int, JsonObject>()
    val files = HashMap<String, Blob>()
    var user = 0
    private var nextId = 1000
    private val today: LocalDate get() = LocalDate.now()

    fun newId() = nextId++

    private fun day(offset: Int?) = offset?.let { today.plusDays(it.toLong()).toString() }

    init {
        for (account in seed.objs("users")) {
            val uid = account.id
            users += account.pick("id", "username", "password")
            val profile = account.o("profile")!!
            profiles[uid] = profile.with("last_done" to day(profile.int("last_done_days_ago")?.unaryMinus()))
            account.objs("projects").forEach { projects[it.id] = it.with("owner" to uid) }
            account.objs("tasks").forEach { seedTask(uid, it, null) }
            for (page in account.objs("pages")) {
                pages[page.id] = page.with("owner" to uid, "revision_token" to newToken(), "updated_at" to stamp(1))
            }
            for (db in account.objs("databases")) {
                databases[db.id] = JsonObject(db - "rows").with("owner" to uid)
                for (row in db.objs("rows")) {
                    val values = row.o("values")!!.mapValues { (_, v) -> (v as? JsonObject)?.let { json(day(it.int("in_days"))) } ?: v }
                    rows[row.id] = row.with("database_id" to db.id, "values" to values, "revision_token" to newToken())
                }
            }
        }
    }

    private fun seedTask(owner: Int, task: JsonObject, parent: Int?) {
        val base = JsonObject(TASK_DEFAULTS + task - "due_in_days" - "subtasks")
        tasks[task.id] = base.with(
            "owner" to owner,
            "parent_id" to parent,
            "due_date" to day(task.int("due_in_days")),
            "completed_at" to if (task.bool("completed") == true) stamp(1) else null,
            "xp" to difficulty(base.str("life_difficulty")!!).third,
            "comments" to task.objs("comments").map { it.with("created_at" to stamp(1)) },
        )
        task.objs("subtasks").forEach { seedTask(owner, it, task.id) }
    }

    /** Sign-in, profile (one level rule: level n needs 100×n XP to pass) and projects. */
    fun signIn(body: JsonObject): JsonObject {
        val account = users.firstOrNull { it.str("username") == body.str("username")?.trim() && it.str("password") == body.str("password") }
            ?: fail(400, "Unable to sign in with that username and password.")
        val token = newToken()
        tokens[token] = account.id
        return obj("token" to token, "user" to account.pick("id", "username"))
    }

    private fun level(xp: Int): JsonObject {
        var level = 1
        var rest = xp
        while (rest >= 100 * level) {
            rest -= 100 * level
            level++
        }
        return obj("level" to level, "current" to rest, "needed" to 100 * level, "percent" to rest / level)
    }

    private fun profileJson(): JsonObject {
        val p = profiles.getValue(user)
        val level = level(p.int("total_xp")!!)
        val title = listOf(10 to "Hero", 5 to "Adventurer", 3 to "Apprentice").firstOrNull { level.int("level")!! >= it.first }
        return p.pick("character_name", "total_xp", "coins", "streak", "longest_streak", "momentum").with(
            "onboarded" to true,
            "title" to (title?.second ?: "Novice"),
            "level" to level,
            "stats" to LifeRpg.stats.map { (key, label) ->
                val xp = p.o("stat_xp")!!.int(key) ?: 0
                obj("key" to key, "label" to label, "xp" to xp, "level" to level(xp))
            },
        )
    }

    fun profileReply() = obj("user" to users.first { it.id == user }.pick("id", "username"), "profile" to profileJson())

    fun projectsReply() = obj("projects" to projects.values.filter { it.owner == user }.map { it.pick("id", "name") })

    /** Task reads: JSON with project {id, name} and subtasks, and the view lists with counts. */
    private fun difficulty(key: String) = LifeRpg.difficulties.firstOrNull { it.first == key } ?: fail(400, "Unknown difficulty '$key'.")

    private fun ownTask(id: Int) = tasks[id]?.takeIf { it.owner == user } ?: fail(404, "That task doesn't exist.")

    private fun taskJson(task: JsonObject) = JsonObject(task - "owner" - "project_id").with(
        "project" to task.int("project_id")?.let { projects[it]?.pick("id", "name") },
        "subtasks" to tasks.values.filter { it.int("parent_id") == task.id }.map { it.pick("id", "title", "completed") },
    )

    fun taskReply(id: Int) = obj("task" to taskJson(ownTask(id)))

    fun listTasks(view: String): JsonObject {
        val mine = tasks.values.filter { it.owner == user && it.int("parent_id") == null }
        fun due(t: JsonObject) = t.str("due_date")?.let(::dateOf)
        fun open(t: JsonObject) = t.bool("completed") != true
        val views = linkedMapOf<String, (JsonObject) -> Boolean>(
            "today" to { open(it) && due(it)?.let { d -> d <= today } == true },
            "inbox" to { open(it) && it.int("project_id") == null },
            "upcoming" to { open(it) && due(it)?.let { d -> d > today && d <= today.plusDays(7) } == true },
            "all" to ::open,
            "completed" to { !open(it) },
        )
        val listed = mine.filter(views[view] ?: fail(400, "Unknown view '$view'.")).let { list ->
            if (view == "completed") list.sortedByDescending { it.str("completed_at") }
            else list.sortedWith(compareBy({ due(it) == null }, { due(it) }, { it.int("priority") }, { it.id }))
        }
        val counts = views.filterKeys { it != "completed" }.mapValues { (_, f) -> mine.count(f) }
        return obj("view" to view, "tasks" to listed.map(::taskJson), "counts" to counts)
    }

    /** Task writes; [edit] applies each known key present in TaskEdit's JSON or the quick-add shape. */
    private fun edit(task: JsonObject, body: JsonObject): JsonObject {
        val out = task.toMutableMap()
        fun put(key: String, value: Any?) = out.put(key, json(value))
        fun <T> check(value: T?, message: String, ok: (T) -> Boolean) = value?.takeIf(ok) ?: fail(400, message)
        for (key in body.keys) when (key) {
            "title", "text" -> put("title", check(body.str(key)?.trim(), "A task needs a title.") { it.isNotEmpty() })
            "description" -> put(key, body.str(key).orEmpty())
            "tags" -> put(key, body.strings(key))
            "due_date" -> put(key, body.str(key)?.ifBlank { null }?.also(::dateOf))
            "duration_start", "duration_end", "reminder_at" -> put(key, body.str(key)?.ifBlank { null })
            "duration_all_day", "is_long_term_goal" -> put(key, body.bool(key) ?: false)
            "repeat_weekdays" -> put(key, body.arr(key)!!.map { (it as? JsonPrimitive)?.intOrNull ?: wrong(key) })
            "recurrence" -> put(key, check(body.str(key).orEmpty(), "Bad recurrence.") { r -> LifeRpg.recurrences.any { it.first == r } })
            "recurrence_interval" -> put(key, check(body.int(key), "recurrence_interval must be 1 or more.") { it >= 1 })
            "priority" -> put(key, check(body.int(key), "Unknown priority.") { p -> LifeRpg.priorities.any { it.first == p } })
            "project_id" -> put(key, body.int(key)?.also { check(projects[it], "That project doesn't exist.") { p -> p.owner == user } })
            "parent_id" -> put(key, body.int(key)?.also { parent ->
                val ok = tasks[parent]?.let { it.owner == user && it.int("parent_id") == null && parent != task.id } == true
                if (!ok || tasks.values.any { it.int("parent_id") == task.id }) fail(400, "A subtask needs a top-level task as its parent.")
            })
            "life_stat" -> body.str(key)?.let { s -> put(key, check(s, "Unknown stat '$s'.") { LifeRpg.stats.any { it.first == s } }) }
            "life_difficulty", "difficulty" -> body.str(key)?.let(::difficulty)?.let {
                put("life_difficulty", it.first)
                put("xp", it.third)
            }
        }
        if (out["title"] == null) fail(400, "A task needs a title.")
        return JsonObject(out)
    }

    fun createTask(body: JsonObject): JsonObject {
        val task = edit(TASK_DEFAULTS.with("id" to nextId, "owner" to user), body)
        tasks[newId()] = task
        return taskReply(task.id)
    }

    fun updateTask(id: Int, body: JsonObject): JsonObject {
        tasks[id] = edit(ownTask(id), body)
        return taskReply(id)
    }

    fun deleteTask(id: Int) {
        tasks.values.filter { it.int("parent_id") == id }.forEach { deleteTask(it.id) }
        ownTask(id).objs("attachments").forEach { files.remove("att/${it.id}") }
        tasks.remove(id)
    }

    /** Completion awards XP × momentum to the total and the task's stat, coins, the day streak and first-time achievements. */
    fun complete(id: Int): JsonObject {
        val task = ownTask(id)
        if (task.bool("completed") == true) fail(400, "That task is already done.")
        val p = profiles.getValue(user)
        val awarded = (task.int("xp")!! * p["momentum"]!!.jsonPrimitive.double).roundToInt()
        val stat = task.str("life_stat")!!
        val streak = when (p.str("last_done")?.let(LocalDate::parse)) {
            today -> p.int("streak")!!
            today.minusDays(1) -> p.int("streak")!! + 1
            else -> 1
        }
        val had = p.strings("achievements")
        val unlocked = listOf(FIRST_QUEST).filter { it.str("name") !in had }
        val statXp = p.o("stat_xp")!!
        profiles[user] = p.with(
            "total_xp" to p.int("total_xp")!! + awarded,
            "coins" to p.int("coins")!! + maxOf(1, awarded / 5),
            "streak" to streak,
            "longest_streak" to maxOf(streak, p.int("longest_streak")!!),
            "last_done" to today.toString(),
            "stat_xp" to statXp.with(stat to (statXp.int(stat) ?: 0) + awarded),
            "achievements" to had + unlocked.map { it.str("name") },
        )
        tasks[id] = task.with("completed" to true, "completed_at" to stamp())
        return taskReply(id).with(
            "xp" to obj("awarded" to awarded, "stat" to stat, "multiplier" to p["momentum"]),
            "achievements" to unlocked,
            "profile" to profileJson(),
        )
    }

    fun reopen(id: Int): JsonObject {
        val task = ownTask(id)
        if (task.bool("completed") != true) fail(400, "That task isn't done.")
        tasks[id] = task.with("completed" to false, "completed_at" to null)
        return taskReply(id)
    }

    fun setChecklist(id: Int, body: JsonObject): JsonObject {
        val task = ownTask(id)
        val notes = task.str("description")!!
        val index = body.int("index") ?: fail(400, "index is required.")
        val checked = body.bool("checked") ?: fail(400, "checked is required.")
        if (index !in Checklist.items(notes).indices) fail(400, "There is no checklist item $index.")
        tasks[id] = task.with("description" to Checklist.setChecked(notes, index, checked))
        return taskReply(id)
    }

    /** The task's reminder, comment and attachment lists; attachment bytes are kept in [files]. */
    private fun addItem(id: Int, list: String, item: JsonObject): JsonObject {
        val task = ownTask(id)
        tasks[id] = task.with(list to task.objs(list) + item)
        return taskReply(id)
    }

    fun removeItem(id: Int, list: String, itemId: Int): JsonObject {
        val task = ownTask(id)
        if (task.objs(list).none { it.id == itemId }) fail(404, "That item doesn't exist.")
        tasks[id] = task.with(list to task.objs(list).filter { it.id != itemId })
        files.remove("att/$itemId")
        return taskReply(id)
    }

    fun addReminder(id: Int, body: JsonObject): JsonObject {
        val at = body.str("remind_at")?.trim()?.ifEmpty { null } ?: fail(400, "remind_at is required.")
        return addItem(id, "reminders", obj("id" to newId(), "remind_at" to at, "sent" to false))
    }

    fun addComment(id: Int, body: JsonObject): JsonObject {
        val text = body.str("body")?.trim()?.ifEmpty { null } ?: fail(400, "A comment can't be empty.")
        return addItem(id, "comments", obj("id" to newId(), "body" to text, "created_at" to stamp()))
    }

    fun addAttachment(id: Int, parts: List<Part>): JsonObject {
        ownTask(id)
        val part = parts.firstOrNull { it.name == "file" && it.fileName != null } ?: fail(400, "Send the file in a 'file' part.")
        val name = part.fileName!!.substringAfterLast('/').substringAfterLast('\\').ifBlank { "attachment" }
        val aid = newId()
        files["att/$aid"] = Blob(user, part.type, part.bytes)
        val url = "/api/v1/attachments/$aid/" + URLEncoder.encode(name, Charsets.UTF_8).replace("+", "%20")
        return addItem(id, "attachments", obj("id" to aid, "name" to name, "url" to url))
    }
}
