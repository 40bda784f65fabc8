package com.cloud.apm.common.tasks

/**
 * 上报任务
 *  1.上报前条件检测
 *  2.检测通过，上报数据
 */
interface IReportTask: Runnable {

    /**
     * 上报检测，判断是否需要进行数据上报
     * @return true需要上报数据 false不需要
     */
    fun checkReportCondition(): Boolean

    /**
     * 数据上报
     */
    fun reportData()
}
