/*
 * Serializable attachment record; its JSON keys match the property names because none are renamed.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class Attachment(val id: Int, val name: String, val url: String)
