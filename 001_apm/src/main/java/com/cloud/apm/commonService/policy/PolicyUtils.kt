/*
 * Answers yes/no checks that gate caching and reporting. A String-valued check covers database
 * file size, network state and the report lock, and a Long-valued check covers cached row count
 * and the spacing between sends.
 */
package com.cloud.apm.commonService.policy

import com.cloud.apm.DataManager
import com.cloud.apm.common.transport.NetWorkUtil
import java.io.File

object PolicyUtils {
    enum class PolicyType {
        VALID_REPORT,
        MAX_CACHE_THRESHOLD,
        NETWORK,
        STORAGE_LENGTH,
        MIN_REPORT_INTERVAL,
    }

    /**
     * Types this overload does not handle, and null, fall to the else branch and return true.
     */
    fun isFitPolicy(policyType: PolicyType?, value: String = ""): Boolean {
        return when (policyType) {
            PolicyType.STORAGE_LENGTH -> {
                // The value is taken as a database name and resolved to its file path through the
                // global context.
                val path = DataManager.singleInstance.globalInfo.globalContext?.getDatabasePath(value)?.path ?: ""
                // Fits once the file exceeds 10 * 1024 * 1024 = 10,485,760 bytes.
                val file = File(path)
                //10M
                file.length() > 10 * 1024 * 1024
            }
            PolicyType.NETWORK -> {
                NetWorkUtil.isNetWorkValid()
            }
            PolicyType.VALID_REPORT -> {
                // Reporting needs both a usable network and no request lock held in DataManager.
                NetWorkUtil.isNetWorkValid() && !DataManager.singleInstance.isRequestLocked()
            }
            else -> {
                true
            }
        }
    }

    /**
     * Unhandled types, and null, return false here, unlike in the String overload.
     */
    fun isFitPolicy(policyType: PolicyType?, value: Long): Boolean {
        return when (policyType) {
            PolicyType.MAX_CACHE_THRESHOLD -> {
                value >= 10000
            }
            // Fits when now minus the last send time is at most 3000 ms: a send at 10,000 with now
            // at 12,500 gives 2,500 and returns true.
            PolicyType.MIN_REPORT_INTERVAL -> {
                (value - DataManager.singleInstance.globalInfo.lastSendTimestamp) <= 3000
            }
            else -> {
                false
            }
        }
    }
}
