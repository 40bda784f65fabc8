package com.cloud.apm.commonService.recod

/**
 * Strategy applied to a detected record.
 */
enum class RecordPolicy {
    Skip,
    AsyncRecord,
    SyncRecord
}
