/*
 * Serializable record setting the checked state of the checklist item at one index.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class ChecklistToggle(
    val index: Int,
    val checked: Boolean
)
