/*
 * Plain, non-serializable choice of a label and a type, with an optional level that defaults to
 * null.
 */
package com.cynoro.tasks.data

data class BlockChoice(
  val label: String,
  val type: String,
  val level: Int? = null,
)
