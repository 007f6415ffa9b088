/*
 * Serializable record pairing an awarded amount with a stat name and multiplier.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class XpAward(
    val awarded: Int,
    val stat: String,
    val multiplier: Double,
)
