/*
 * A closed set of destinations, each carrying the ids or username it needs, so a `when` over them
 * can be exhaustive.
 */
package com.cynoro.tasks.ui.workspace

sealed interface Screen {
    data class Page(val id: Int) : Screen
    data class Database(val id: Int) : Screen
    data class Record(val databaseId: Int, val id: Int) : Screen
    data class Settings(val username: String) : Screen
}
