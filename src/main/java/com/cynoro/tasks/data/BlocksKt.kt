@file:JvmName("BlocksKt")

package com.cynoro.tasks.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Returns a copy with `key` set to `value`, or without `key` when `value` is null. */
internal fun JsonObject.withInt(key: String, value: Int?): JsonObject = JsonObject(
  if (value == null) this - key else this + (key to JsonPrimitive(value))
)
