/*
 * Models session state as loading, signed out, or signed in with a username.
 */
package com.cynoro.tasks.ui

sealed interface Session {
    data object Loading : Session
    data object SignedOut : Session
    data class SignedIn(val username: String) : Session
}
