/*
 * Contract for sending one record at once or flushing cached records.
 */
package com.cloud.apm.commonService.report

import com.cloud.apm.commonService.recod.RecordItem

interface IReporter {
    fun reportImmediately(item: RecordItem)
    fun reportCache()
}
