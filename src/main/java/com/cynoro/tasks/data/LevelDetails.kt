/*
 * Serializable record of four plain integers: level, current, needed and percent.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class LevelDetails(val level: Int, val current: Int, val needed: Int, val percent: Int)
