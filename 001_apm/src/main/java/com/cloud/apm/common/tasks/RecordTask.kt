/*
 * Runs recordData, then reportData only when isNeedReportData is true; with the default hooks, run
 * does nothing.
 */
package com.cloud.apm.common.tasks

/**
 * 记录任务
 *  1.记录数据
 *  2.上报检测，判断是否需要进行上报
 */
abstract class RecordTask: IRecordTask {
    override fun recordData() {}

    override fun isNeedReportData(): Boolean {
        return false
    }

    override fun reportData() {}

    override fun run() {
        recordData()
        if (!isNeedReportData()) {
            return
        }
        reportData()
    }
}
