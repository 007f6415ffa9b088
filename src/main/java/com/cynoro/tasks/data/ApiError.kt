/*
 * A server error body whose error string becomes the ApiException message.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(val error: String)
