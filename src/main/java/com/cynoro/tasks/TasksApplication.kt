/*
 * Lazily builds one shared TaskRepository from BuildConfig's API base URL on first use.
 */
package com.cynoro.tasks

import android.app.Application
import com.cynoro.tasks.data.TaskRepository

class TasksApplication : Application() {

    val repository: TaskRepository by lazy {
        TaskRepository(this, BuildConfig.API_BASE_URL)
    }
}
