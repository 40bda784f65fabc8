/*
 * Shared settings for performance tracing: report type tags, launch and idle-handler thresholds in
 * milliseconds, buffer and timer values, worker thread names, method id limits and method beat
 * status codes.
 */
package com.cloud.apm.services.performance.config

object Const {

    const val LAUNCH_REPORT_TYPE = "la"
    const val ANR_REPORT_TYPE = "anr"

    const val DEFAULT_WARM_LUNCH_THRESHOLD_MS = 4 * 1000L
    const val DEFAULT_COLD_LUNCH_THRESHOLD_MS = 10 * 1000L

    const val DEFAULT_IDLE_HANDLER_THRESHOLD_MS = 2 * 1000L
    const val DEFAULT_BUFFER_SIZE = 1000000
    const val DEFAULT_TIME_UPDATE_CYCLE_MS = 5L
    const val DEFAULT_RELEASE_BUFFER_DELAY = 10000L

    const val TIME_UPDATE_THREAD_NAME = "apm_time_update_thread"
    const val CONGESTION_HANDLE_THREAD_NAME = "apm_congestion_handler_thread"

    /**
     * 2^20 - 1 = 1,048,575 is the largest method id, and the dispatch id sits just below it at
     * 1,048,574.
     */
    const val METHOD_ID_MAX: Int = (1 shl 20) - 1
    const val METHOD_ID_DISPATCH: Int = METHOD_ID_MAX - 1

    /**
     * The beat statuses are all distinct values, with Int.MAX_VALUE meaning that no status has
     * been set.
     */
    const val METHOD_BEAT_STATUS_DEFAULT: Int = Int.MAX_VALUE
    const val METHOD_BEAT_STATUS_STARTED: Int = 2
    const val METHOD_BEAT_STATUS_READY: Int = 1
    const val METHOD_BEAT_STATUS_STOPPED: Int = -1

    const val METHOD_BEAT_STATUS_EXPIRED_START: Int = -2
    const val METHOD_BEAT_STATUS_OUT_RELEASE: Int = -3

    internal object LagType {
        const val MAIN_THREAD_LAG = "MainThread Block"
    }

}
