/*
 * Defines a Runnable task that records data, then decides whether to report it.
 */
package com.cloud.apm.common.tasks

interface IRecordTask: Runnable {

    /**
     * 记录数据
     */
    fun recordData()

    /**
     * 上报检测，判断是否需要进行数据上报
     */
    fun isNeedReportData(): Boolean

    /**
     * 数据上报
     */
    fun reportData()
}
