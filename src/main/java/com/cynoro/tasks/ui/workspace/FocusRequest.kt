/*
 * An immutable key, position and id; equality compares all three.
 */
package com.cynoro.tasks.ui.workspace

data class FocusRequest(
    val key: Long,
    val position: Int,
    val id: Long,
)
