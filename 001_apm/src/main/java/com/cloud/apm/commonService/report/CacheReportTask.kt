/*
 * Runs as a ReportTask gated by the VALID_REPORT policy. reportData pulls cached records in pages
 * of up to PAGE_SIZE and converts each page into request bodies through ConvertUtil. It uploads
 * the bodies one by one through Reporter and deletes the page only when every body succeeded. The
 * loop checks DataManager's request lock before each page. It stops on an empty page, a failed
 * upload or a page whose first id repeats. When items are given, they are converted and sent a
 * single time, with no query or delete.
 */
package com.cloud.apm.commonService.report

import com.cloud.apm.DataManager
import com.cloud.apm.UserConfig
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.common.tasks.ReportTask
import com.cloud.apm.common.transport.TransportUtil
import com.cloud.apm.commonService.policy.PolicyUtils
import com.cloud.apm.commonService.recod.DatabaseUtil
import com.cloud.apm.commonService.recod.RecordItem

/**
 * Uploads the cache page by page, deleting each page once all its batches got a 2xx. With
 * [items] only those records are sent, once; they were never stored.
 */
internal class CacheReportTask(
    private val items: List<RecordItem>?,
    private val userConfig: UserConfig,
    private val listener: IReporterListener
) : ReportTask() {

    constructor(userConfig: UserConfig, listener: IReporterListener) : this(null, userConfig, listener)

    companion object {
        private const val TAG = "CacheReportTask"
        private const val PAGE_SIZE = 500L
    }

    override fun checkReportCondition(): Boolean {
        return PolicyUtils.isFitPolicy(PolicyUtils.PolicyType.VALID_REPORT)
    }

    override fun reportData() {
        var lastFirstId: Int? = null
        // The lock is checked before every page, so a lock taken mid-run stops further pages but
        // not the page already in flight.
        while (!DataManager.singleInstance.isRequestLocked()) {
            val rows = items ?: DatabaseUtil.queryRecord { this?.queryCachedLogsByInfo(PAGE_SIZE) } ?: emptyList()
            if (rows.isEmpty()) return
            if (items == null) {
                // A failed delete returns the same page again.
                if (rows[0]._id == lastFirstId) {
                    CommonLog.warning(TAG, "cached page was not deleted, stop reporting")
                    return
                }
                lastFirstId = rows[0]._id
            }
            // A failed page stays cached for the next trigger.
            if (!upload(ConvertUtil.convertDataToRequestList(rows, listener))) return
            if (items != null) return
            // By entity, so rows inserted meanwhile survive; rows dropped by ConvertUtil go too.
            DatabaseUtil.deleteRecord(*rows.toTypedArray())
        }
    }

    /**
     * Sends the batches in order and stops at the first failure. Failure counting is done by
     * TransportUtil.
     */
    private fun upload(bodies: List<RequestBodyData>): Boolean {
        for (body in bodies) {
            var ok = false
            try {
                // ok is read right after this call, so only a callback made before
                // uploadRequestData returns can count as success. A null code becomes -1 and
                // fails.
                Reporter.uploadRequestData(body, userConfig) { code, _ ->
                    ok = TransportUtil.isSuccessStatusCode(code ?: -1)
                }
                DataManager.singleInstance.recordRequestTimestamp()
            } catch (e: Exception) {
                CommonLog.warning(TAG, "report fail: ${e.message}")
            }
            if (!ok) return false
        }
        return true
    }
}
