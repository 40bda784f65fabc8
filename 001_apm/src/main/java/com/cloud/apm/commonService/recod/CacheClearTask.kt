/*
 * Runnable that deletes the cached records through DatabaseUtil.clearRecords when it runs.
 */
package com.cloud.apm.commonService.recod

/***
 * 清理数据库缓存
 */
internal class CacheClearTask : Runnable {
    companion object {
        private const val TAG: String = "ClearCacheTask"
    }

    override fun run() {
        DatabaseUtil.clearRecords()
    }
}
