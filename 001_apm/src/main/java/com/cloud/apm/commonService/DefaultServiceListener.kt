/*
 * Gives an IServiceListener implementation whose six callbacks have empty bodies, so a Service can
 * be built when no lifecycle, record or report events need handling.
 */
package com.cloud.apm.commonService

import com.cloud.apm.commonService.recod.RecordItem
import com.cloud.apm.commonService.report.ReportItem

/**
 * Listener whose callbacks all do nothing.
 */
class DefaultServiceListener : IServiceListener {
    override fun onInit(service: IService) {

    }

    override fun onStart(service: IService) {

    }

    override fun onStop(service: IService) {

    }

    override fun onDestroy(service: IService) {

    }

    override fun onRecord(service: IService, record: RecordItem) {

    }

    override fun onReport(service: IService, item: ReportItem) {

    }
}
