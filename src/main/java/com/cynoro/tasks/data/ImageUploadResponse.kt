/*
 * Serializable record with a single url string, read and written with kotlinx.serialization.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class ImageUploadResponse(val url: String)
