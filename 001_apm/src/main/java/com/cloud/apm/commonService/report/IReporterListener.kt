/*
 * Callbacks for observed records; ConvertUtil calls onDetectReportItem per built item.
 */
package com.cloud.apm.commonService.report

import com.cloud.apm.commonService.recod.RecordItem

interface IReporterListener {
    fun onDetectReport(item: RecordItem?)
    fun onDetectReportItem(item: ReportItem)
}
