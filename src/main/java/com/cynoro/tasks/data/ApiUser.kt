/*
 * Serializable user record holding a numeric id and a username.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiUser(val id: Int, val username: String)
