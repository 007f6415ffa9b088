package com.cynoro.tasks.data

import android.content.Context
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.preferencesDataStore

/**
 * A top-level delegate keeps one DataStore per process for "session".
 */
internal val Context.sessionStore by preferencesDataStore(name = "session")
internal val TOKEN = PreferencesKeys.stringKey("token")
internal val USERNAME = PreferencesKeys.stringKey("username")
