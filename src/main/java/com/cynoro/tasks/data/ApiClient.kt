package com.cynoro.tasks.data

import java.io.IOException

/**
 * Path prefix for uploaded images; private, so visible only inside this file.
 */
private const val UPLOADED_IMAGE_PREFIX = "/workspace/uploads/images/"

/**
 * Turns any [Throwable] into a short, human-readable message.
 * Falls back to a generic message when none is available.
 */
fun Throwable.friendlyMessage(): String = when (this) {
    is ApiException -> message ?: "Something went wrong."
    is IOException -> "You're offline. Check your connection and try again."
    else -> message ?: "Something went wrong."
}
