/*
 * Runs reportData only when checkReportCondition holds; by default the check always passes and the
 * report does nothing.
 */
package com.cloud.apm.common.tasks

abstract class ReportTask: IReportTask {

    override fun checkReportCondition(): Boolean {
        return true
    }

    override fun reportData() {}

    override fun run() {
        if (!checkReportCondition()) return
        reportData()
    }
}
