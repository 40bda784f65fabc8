/*
 * Gathers fixed values for exception tracing: report type codes, worker thread names, timing
 * values, default log and stack line limits, and crash and error type labels. Nested objects group
 * the type labels apart from the numbers.
 */
package com.cloud.apm.services.exception.config

/**
 * A set of useful constants for exception trace.
 */
object Const {
    const val CRASH_REPORT_TYPE = "cr"
    const val ANR_REPORT_TYPE = "anr"
    const val ERROR_REPORT_TYPE = "aer"

    const val ANR_CHECK_THREAD_NAME = "Check-ANR-State-Thread"
    const val ANR_DUMP_THREAD_NAME = "ANR-Dump-Thread"
    const val CRASH_DUMP_THREAD_NAME = "Crash-Dump-Thread"

    const val CHECK_ERROR_STATE_INTERVAL = 500.0
    const val ANR_DUMP_MAX_INTERVAL = 2000L
    /**
     * Evaluates to the Double 4.0, not an Int.
     */
    const val CHECK_ERROR_STATE_COUNT = 5 - 1.0

    // 前台 Looper 消息耗时阈值
    const val FOREGROUND_MSG_THRESHOLD = -2000L

    // 后台 Looper 消息耗时阈值
    const val BACKGROUND_MSG_THRESHOLD = -10000L
    /**
     * ExceptionTraceConfig reads these as its fixed main, events and system log line counts. No
     * builder method changes them.
     */
    const val DEFAULT_MAIN_LOG_NUMBERS = 100
    const val DEFAULT_EVENTS_LOG_NUMBERS = 50
    const val DEFAULT_SYSTEM_LOG_NUMBERS = 50
    const val DEFAULT_MAX_OTHER_THREAD_NUMBERS = 10
    const val DEFAULT_STACK_LINE_NUMBERS = 20

    /*
   * 过滤堆栈时的 key 的阈值比例
   */
    const val FILTER_STACK_KEY_ALL_PERCENT = .3f
    /**
     * 5000 ms. DEFAULT_NORMAL_LAG_MS below is 2000 ms and DEFAULT_ANR_INVALID is 6000 ms.
     */
    const val DEFAULT_ANR_MS = 5 * 1000L
    const val DEFAULT_NORMAL_LAG_MS = 2 * 1000L

    const val DEFAULT_ANR_INVALID = 6 * 1000L
    const val TARGET_EVIL_METHOD_STACK = 30
    const val TIME_UPDATE_CYCLE_MS = 5

    /**
     * Evaluates to 60.
     */
    const val FILTER_STACK_MAX_COUNT = 20 * 3

    object CrashType {
        const val JAVA_CRASH = "Java"
        const val NATIVE_CRASH = "Native"
        const val LOOPER_ANR = "LooperANR"
        const val SIGNAL_ANR = "SignalANR"
    }

    object ErrorType {
        const val NETWORK_ERROR = "NetworkError"
        const val DATA_BASE_ERROR = "DBError"
    }
}
