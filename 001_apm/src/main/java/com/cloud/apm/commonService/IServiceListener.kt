/*
 * Declares the callbacks a Service fires on each lifecycle change, on each record it builds and on
 * each report item it passes on.
 */
package com.cloud.apm.commonService

import com.cloud.apm.commonService.recod.RecordItem
import com.cloud.apm.commonService.report.ReportItem

interface IServiceListener {
    fun onInit(service:IService)

    fun onStart(service: IService)

    fun onStop(service: IService)

    fun onDestroy(service: IService)

    fun onRecord(service: IService,record: RecordItem)

    fun onReport(service: IService,item: ReportItem)
}
