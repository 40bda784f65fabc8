/*
 * Counts request failures in a shared GlobalData and backs off sending: the tenth failure locks
 * requests and starts a coroutine that clears the count after a lock time that doubles with each
 * lock, up to 32 minutes. It also records the last send time and formats current times in GMT.
 * Callers share one lazily created instance through singleInstance.
 */
package com.cloud.apm

import android.annotation.SuppressLint
import com.cloud.apm.common.log.CommonLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

data class DataManager(
    var globalInfo: GlobalData
) {
    /**
     * check if the request is locked.
     * @return true if request is locked.
     */
    fun isRequestLocked(): Boolean {
        return globalInfo.requestFailCount >= 10
    }

    @Synchronized
    fun requestFailed() {
        globalInfo.requestFailCount += 1
        // Equality, not >=, makes only the failure that reaches ten start a lock and timer; later
        // failures while locked just raise the count.
        if (globalInfo.requestFailCount == 10) {
            // Read before requestLocked raises the lock count, so successive locks last 1, 2, 4,
            // 8, 16, then 32 minutes.
            val lockTime = lockingTimeInterval()
            CommonLog.debug(TAG, "Request locked $lockTime minutes.")
            requestLocked()

            CoroutineScope(Dispatchers.IO).launch {
                // Minutes to milliseconds: lockTime 4 waits 240000 ms.
                delay(TIME_UNIT * lockTime)
                resetRequestFail()
            }

        }
    }

    /**
     * SimpleDateFormat keeps mutable state, so the shared formatters are only used under this
     * lock.
     */
    @Synchronized
    fun currentDay(): String {
        return timeFormatterYmd.format(Date())
    }
    @Synchronized
    fun currentTime(): String {
        return timeFormatter.format(Date())
    }
    @Synchronized
    fun currentTraceTime(): String {
        val timestamp = System.currentTimeMillis()
        return timeFormatterTrace.format(timestamp)
    }

    @Synchronized
    fun resetRequestFail() {
        CommonLog.debug(TAG, "Request unlock.")
        globalInfo.requestFailCount = 0
    }
    /**
     * The next lock after this lasts one minute again.
     */
    @Synchronized
    fun resetFailLocked() {
        globalInfo.failedLockedCount = 0
    }

    @Synchronized
    fun recordRequestTimestamp() {
        globalInfo.lastSendTimestamp = System.currentTimeMillis()
    }
    private fun lockingTimeInterval(): Int {
        return 1 shl globalInfo.failedLockedCount
    }

    @Synchronized
    private fun requestLocked() {
        globalInfo.failedLockedCount += 1
        // The cap of 5 keeps 1 shl count at most 32.
        globalInfo.failedLockedCount = globalInfo.failedLockedCount.coerceAtMost(5)
    }


    companion object {
        private const val TAG = "DataManager"

        private const val TIME_UNIT = 60 * 1000L

        private val instance: DataManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            DataManager(GlobalData())
        }

        val singleInstance: DataManager get() = instance

        @SuppressLint("SimpleDateFormat")
        private val timeFormatterYmd = SimpleDateFormat("yyyyMMdd").apply {
            timeZone = TimeZone.getTimeZone("GMT")
        }

        @SuppressLint("SimpleDateFormat")
        private val timeFormatter = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'").apply {
            timeZone = TimeZone.getTimeZone("GMT")
        }

        @SuppressLint("SimpleDateFormat")
        private val timeFormatterTrace = SimpleDateFormat("yyyyMMddHHmmss").apply {
            timeZone = TimeZone.getTimeZone("GMT")
        }
    }
}
