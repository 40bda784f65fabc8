/*
 * Stores one JSON record in the local database and decides whether the cache should be sent now.
 * recordData inserts the item. isNeedReportData weighs the cached row count against two limits:
 * the fixed maximum and the configured threshold. It also weighs the time since the last send.
 * reportData passes the item to the listener.
 */
package com.cloud.apm.commonService.recod

import com.cloud.apm.UserConfig
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.common.tasks.RecordTask
import com.cloud.apm.commonService.policy.PolicyUtils
import com.cloud.apm.commonService.report.IReporterListener
import org.json.JSONObject

/**
 * 记录Cache
 * @param recordItem 缓存实体
 */
internal class CacheRecordTask(
    private var recordItem: RecordItem?,
    private val userConfig: UserConfig,
    private val listener: IReporterListener
) : RecordTask() {
    companion object {
        private const val TAG: String = "RecordTask"
    }

    /**
     * Builds the RecordItem from a type, an optional file name and a JSON object, and stores the
     * JSON as its string form.
     */
    constructor(
        type: String,
        file: String = "",
        jsonContent: JSONObject,
        userConfig: UserConfig,
        listener: IReporterListener
    ) : this(RecordItem().apply {
        this.type = type
        this.file = file
        this.jsonContent = jsonContent.toString()
    }, userConfig, listener)

    override fun recordData() {
        super.recordData()
        insertLog()
    }

    override fun reportData() {
        super.reportData()
        startReport()
    }

    override fun isNeedReportData(): Boolean {
        // Each branch that decides to report inverts the base result instead of setting true, so
        // the outcome depends on what the base returns.
        var result = super.isNeedReportData()
        // Number of rows in the cache; a null DAO or a null result counts as 0.
        val beanSizes = DatabaseUtil.queryRecord {
            this?.getAllCount() ?: 0L
        } ?: 0L
        // At 10000 rows or more, the cache is reported whatever the configured threshold or
        // interval.
        if (PolicyUtils.isFitPolicy(PolicyUtils.PolicyType.MAX_CACHE_THRESHOLD, beanSizes)) {
            //满足最大缓存条数，直接上报
            CommonLog.debug(TAG, "The cached logs is more than $beanSizes, send now.")
            result = !result
        } else if (beanSizes < userConfig.cacheThreshold) {
            //最小缓冲数量（缓存池数量小于配置数量）
            CommonLog.debug(
                TAG,
                "The cached logs is less than ${userConfig.cacheThreshold}"
            )
        } else if (PolicyUtils.isFitPolicy(PolicyUtils.PolicyType.MIN_REPORT_INTERVAL, System.currentTimeMillis())) {
            //最小上报间隔
            CommonLog.debug(TAG, "The request sending interval is less than 3 seconds.")
        } else {
            //最小缓冲数量达到且超过最小上报间隔，进行上报
            result = !result
        }
        // Example: with cacheThreshold 50, 60 rows and the last send 5000 ms ago, the first two
        // checks fail. The interval check then finds 5000 > 3000 and does not fit, so the else
        // branch inverts the result.
        return result
    }

    private fun startReport() {
        listener.onDetectReport(recordItem)
    }

    private fun insertLog() {
        // Items that lack a type or JSON content are dropped without being stored.
        if (recordItem == null
            || recordItem?.jsonContent.isNullOrEmpty()
            || recordItem?.type.isNullOrEmpty()
        ) {
            return
        }
        CommonLog.debug(TAG, "Insert [type]:${recordItem?.type} ${recordItem?.jsonContent} into database.")
        recordItem?.let {
            DatabaseUtil.insertRecord(it)
        }
    }
}
