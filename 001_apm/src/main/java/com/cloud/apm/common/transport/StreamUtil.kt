/*
 * Closes Closeables without letting any close error escape to the caller.
 */
package com.cloud.apm.common.transport

import com.cloud.apm.common.log.CommonLog
import java.io.Closeable

object StreamUtil {
    private const val TAG = "StreamUtil"

    /**
     * Closes quietly: null does nothing and a failing close is only logged, so it is safe to call
     * from finally blocks, also twice on the same stream.
     */
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: Throwable) {
            CommonLog.debug(TAG, "close fail: ${e.message}")
        }
    }
}
