/*
 * A closed set of sign-in states; only SignedIn carries a username.
 */
package com.cynoro.tasks.ui.workspace

sealed interface Session {
    data object Loading : Session
    data object SignedOut : Session
    data class SignedIn(val username: String) : Session
}
