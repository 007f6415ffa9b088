package com.cynoro.tasks.data

/**
 * A read that succeeded; `fromCache` is true when the value came from the
 * local cache.
 */
data class Cached<T>(val value: T, val fromCache: Boolean)
