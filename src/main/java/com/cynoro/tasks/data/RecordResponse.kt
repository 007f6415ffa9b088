/*
 * Serializable wrapper around one required RecordDetail, so decoding fails without a record.
 */
package com.cynoro.tasks.data

import kotlinx.serialization.Serializable

@Serializable
data class RecordResponse(val record: RecordDetail)
