/*
 * Player profile decoded with kotlinx.serialization, where SerialName maps snake_case keys onto
 * these properties.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only onboarded has no default, so decoding fails without it; any other absent field takes its
 * default.
 */
@Serializable
data class LifeProfile(
    val onboarded: Boolean,
    @SerialName("character_name") val characterName: String = "",
    val title: String = "",
    @SerialName("total_xp") val totalXp: Int = 0,
    val coins: Int = 0,
    val streak: Int = 0,
    @SerialName("longest_streak") val longestStreak: Int = 0,
    val momentum: Double = 1.0,
    val level: LevelDetails? = null,
    val stats: List<StatProgress> = emptyList(),
)
