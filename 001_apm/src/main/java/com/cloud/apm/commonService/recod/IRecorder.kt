/*
 * Single-method contract for sinks that take one RecordItem at a time.
 */
package com.cloud.apm.commonService.recod

interface IRecorder {
    fun record(item: RecordItem)
}
