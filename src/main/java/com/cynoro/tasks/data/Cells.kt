package com.cynoro.tasks.data

import kotlin.math.abs
import kotlin.math.floor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Column values are JSON whose shape depends on the column type.
 * These helpers flatten them to display strings so the list rows, the
 * board grouping and the detail sheet all agree on what a column “says”.
 *
 * A relation cell holds page ids, which read badly on a card. [text] therefore
 * takes a [titles] map (page id → resolved title) so related rows show their
 * names. When a title isn't in the map it simply renders as nothing rather than
 * as a raw id.
 */
object Cells {

    /** Non-blank multi-value entries, in source order. */
    fun items(
        value: JsonElement?,
        type: String,
        titles: Map<String, String> = emptyMap(),
    ): List<String> {
        // JsonNull is itself a JsonPrimitive, so it must be matched first. A plain string is read
        // as a comma-separated list, so "a, b" gives two items.
        val raw = when (value) {
            null, JsonNull -> emptyList()
            is JsonArray -> value.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            is JsonPrimitive -> (value.contentOrNull ?: "")
                .split(',').map { it.trim() }
            else -> emptyList()
        }.filter { it.isNotBlank() }

        return if (type == "relation") {
            // A relation entry is looked up by its text before the first '.'. Ids with no title in
            // the map are dropped, so the result can be shorter than the cell.
            raw.mapNotNull { titles[it.substringBefore('.')] }
        } else {
            raw
        }
    }

    /** Distinct integer ids of an array cell; fractional numbers are truncated. */
    fun ids(value: JsonElement?): List<Int> {
        val arr = value as? JsonArray ?: return emptyList()
        // Integers are read first and other numbers are truncated, so 3.9 becomes 3. Non-numeric
        // entries are skipped, and distinct keeps the first occurrence of each id.
        return arr.mapNotNull { element ->
            (element as? JsonPrimitive)?.intOrNull
                ?: (element as? JsonPrimitive)?.doubleOrNull?.toInt()
        }.distinct()
    }

    /**
     * Arrays, objects and a missing value are never checked. Strings other than the listed ones
     * count as unchecked.
     */
    fun checked(value: JsonElement?): Boolean {
        val p = value as? JsonPrimitive ?: return false
        return p.booleanOrNull ?: when (p.contentOrNull?.trim()?.lowercase()) {
            "true", "yes", "1", "checked" -> true
            else -> false
        }
    }

    /**
     * One-line string for any column type. [titles] resolves relation page ids
     * to names; unresolved ids are dropped rather than shown raw.
     */
    fun text(
        value: JsonElement?,
        type: String,
        titles: Map<String, String> = emptyMap(),
    ): String = when (type) {
        "checkbox" -> if (checked(value)) "Yes" else ""
        "multi_select", "relation" -> items(value, type, titles).joinToString(", ")
        else -> when (value) {
            is JsonArray -> items(value, type, titles).joinToString(", ")
            is JsonPrimitive -> when (type) {
                "number" -> number(value)
                else -> if (value is JsonNull) "" else (value.contentOrNull ?: "")
            }
            else -> ""
        }
    }

    private fun number(p: JsonPrimitive): String {
        val d = p.doubleOrNull
        return if (d != null) {
            // Whole values print without a decimal, so 3.0 shows as "3" while 2.5 stays "2.5". The
            // 1e15 bound keeps toLong within the range where a double holds every integer exactly.
            if (d == floor(d) && !d.isInfinite() && abs(d) < 1e15) d.toLong().toString() else d.toString()
        } else {
            // Non-numeric content is shown as it stands.
            p.contentOrNull ?: ""
        }
    }

    /** Groups records into Kanban board columns by the value of [column], sorted by group name. */
    fun board(
        rows: List<RecordSummary>,
        column: ColumnInfo?,
        titles: Map<String, String> = emptyMap(),
    ): List<Pair<String, List<RecordSummary>>> {
        val groups = LinkedHashMap<String, MutableList<RecordSummary>>()
        for (row in rows) {
            val raw = column?.let { row.values[it.name] }
            // A multi-valued row joins every group it names, so one record can appear in several
            // columns. With no column, every row lands in UNCATEGORISED.
            val keys = when (val type = column?.type) {
                "multi_select", "relation" -> items(raw, type, titles)
                null -> emptyList()
                else -> listOf(text(raw, type, titles).trim())
            }.filter { it.isNotBlank() }.ifEmpty { listOf(UNCATEGORISED) }
            for (key in keys) groups.getOrPut(key) { mutableListOf() }.add(row)
        }
        // This is plain string order, so UNCATEGORISED sorts among the other groups rather than
        // last.
        return groups.toList().sortedBy { it.first }
    }

    /** Date-groups for the Agenda view: by ISO date in order, then "No date" for rows without one. */
    fun agenda(
        rows: List<RecordSummary>,
        column: String,
    ): List<Pair<String, List<RecordSummary>>> {
        val groups = LinkedHashMap<String, MutableList<RecordSummary>>()
        for (row in rows) {
            // Only the first ten characters count, so a date-time value groups under its
            // yyyy-MM-dd day. Anything else goes under NO_DATE.
            val key = (row.values[column] as? JsonPrimitive)?.contentOrNull
                ?.take(10)
                ?.takeIf { it.matches(ISO_DATE) }
                ?: NO_DATE
            groups.getOrPut(key) { mutableListOf() }.add(row)
        }
        // For yyyy-MM-dd keys, string order is date order.
        val dated = groups.filterKeys { it != NO_DATE }.toSortedMap()
        // NO_DATE always comes last, and only when some row had no date.
        return dated.toList() + listOfNotNull(groups[NO_DATE]?.let { NO_DATE to it })
    }

    private val ISO_DATE = Regex("\\d{4}-\\d{2}-\\d{2}")

    private const val NO_DATE = "No date"
    const val UNCATEGORISED = "Uncategorised"

}
