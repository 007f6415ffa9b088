package com.cynoro.tasks.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** An editor-local block: a key, the API fields, and its raw `data` JSON (indent/level). */
data class EditorBlock(
    val key: Long,
    val type: String,
    val content: String = "",
    val checked: Boolean = false,
    val data: JsonObject = JsonObject(emptyMap()),
) {
    /**
     * A stored indent of 12 reads as 8; a missing or non-integer indent reads as 0.
     */
    val indent: Int get() = (data["indent"] as? JsonPrimitive)?.intOrNull?.coerceIn(0, Blocks.MAX_INDENT) ?: 0
    /**
     * Level is clamped to 1..3 and reads as 2 when absent.
     */
    val level: Int get() = (data["level"] as? JsonPrimitive)?.intOrNull?.coerceIn(1, 3) ?: 2
    val hasText: Boolean get() = type !in Blocks.NO_TEXT

    /** An indent of zero or less is passed on as null. */
    fun withIndent(value: Int): EditorBlock =
        copy(data = data.withInt("indent", value.takeIf { it > 0 }))

    fun withType(choice: BlockChoice): EditorBlock = copy(
        type = choice.type,
        checked = if (choice.type == "todo") checked else false,
        data = data.withInt("level", choice.level),
    )

    fun toApi(): ApiBlock = ApiBlock(type, content, checked, data)
}
