/*
 * Models a save outcome as exactly one of two cases.
 */
package com.cynoro.tasks.data

sealed interface RecordSaveResult {
    data class Saved(val record: RecordDetail) : RecordSaveResult
    /**
     * The latest record may be null when a conflict is reported.
     */
    data class Conflict(val latest: RecordDetail?) : RecordSaveResult
}
