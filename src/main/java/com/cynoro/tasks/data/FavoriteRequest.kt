/*
 * Serializable request body that carries one favorite boolean, encoded with kotlinx.serialization.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteRequest(val favorite: Boolean)
