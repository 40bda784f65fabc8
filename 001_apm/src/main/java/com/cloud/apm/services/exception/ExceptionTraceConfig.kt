/*
 * Holds the switches, log line limits and output directories for exception tracing, filled in
 * through the nested Builder. Each Builder setter writes straight into one config instance and
 * returns the builder so calls can be chained. build() then works out the native crash and signal
 * ANR flags from the other switches and returns that same instance. The directory setters store
 * the given path and also try to create it on disk right away.
 */
package com.cloud.apm.services.exception

import android.content.Context
import com.cloud.apm.services.exception.config.Const
import java.io.File

/**
 * A configuration for exception trace.
 */
class ExceptionTraceConfig {

    /**
     * Set through looperPrinterStackStyle and meant to hold one of the STACK_STYLE_* constants,
     * though any Int is accepted.
     */
    var stackStyle = STACK_STYLE_WHOLE

    var isJavaExceptionTraceEnable = false

    var isLooperAnrTraceEnable = false

    var isLooperLagTraceEnable = false

    /**
     * No builder setter writes this. Only build() sets it, to true when both the native feature
     * and looper ANR tracing are on.
     */
    var isSignalAnrTraceEnable = false

    /**
     * Also set only in build(), from Java exception tracing and the native feature switch.
     */
    var isNativeCrashTraceEnable = false

    var isErrorTraceEnable = false

    // The number of main thread log
    val mainLogcatLineNumber = Const.DEFAULT_MAIN_LOG_NUMBERS

    val systemLogcatLineNumber = Const.DEFAULT_SYSTEM_LOG_NUMBERS

    val eventsLogcatLineNumber = Const.DEFAULT_EVENTS_LOG_NUMBERS

    // The Max number of other thread log
    val otherThreadsCountNumber = Const.DEFAULT_MAX_OTHER_THREAD_NUMBERS

    var anrTraceFileDir: String = ""

    var printTraceFileDir: String = ""

    var crashTraceFileDir: String = ""

    // The max line count in other thread stacktrace
    var maxOtherStackLineNumber = Const.DEFAULT_STACK_LINE_NUMBERS

    var isOtherThreadTraceEnable = true

    var crashNeedExit = true

    class Builder {
        private val config = ExceptionTraceConfig()
        /**
         * Kept on the builder rather than the config, so it matters only through the flags that
         * build() derives from it.
         */
        private var isNativeFeatureEnable = false

        fun enableAnrTrace(enable: Boolean): Builder {
            config.isLooperAnrTraceEnable = enable
            return this
        }

        fun enableLagTrace(enable: Boolean): Builder {
            config.isLooperLagTraceEnable = enable
            return this
        }

        /*
       * @param enable true 开启 Native 异常捕获, 当前只用于捕获 Native Crash
       * 和 SignalAnr
       */
        fun enableNativeFeature(enable: Boolean): Builder {
            isNativeFeatureEnable = enable
            return this
        }

        fun enableExceptionTrace(enable: Boolean): Builder {
            config.isJavaExceptionTraceEnable = enable
            return this
        }

        fun enableCrashExit(enable: Boolean): Builder {
            config.crashNeedExit = enable
            return this
        }

        fun enableErrorTrace(enable: Boolean): Builder {
            config.isErrorTraceEnable = enable
            return this
        }

        fun setLimitedStackLines(lineNumbers: Int): Builder {
            config.maxOtherStackLineNumber = lineNumbers
            return this
        }

        fun enableOtherThreadStackTrace(enable: Boolean): Builder {
            config.isOtherThreadTraceEnable = enable
            return this
        }

        fun looperPrinterStackStyle(stackStyle: Int): Builder {
            config.stackStyle = stackStyle
            return this
        }

        /*
       * @param path 设置 ANR 原始栈路径, 目录不存在时尝试创建.
       */
        fun setAnrTraceDir(path: String): Builder {
            config.anrTraceFileDir = path
            // If mkdirs fails, the loop moves up to the parent and tries again there. It stops at
            // the first directory that exists or when no parent remains; for example, if "/x/y"
            // fails it next tries "/x". The stored path stays unchanged either way.
            var dir: File? = File(path)
            while (dir != null && !dir.exists()) {
                if (!dir.mkdirs()) {
                    dir = dir.parentFile
                }
            }
            return this
        }

        /**
         * @param path 设置 Crash 原始栈路径, 目录不存在时尝试创建.
         */
        fun setCrashTraceDir(path: String): Builder {
            config.crashTraceFileDir = path
            var dir: File? = File(path)
            while (dir != null && !dir.exists()) {
                if (!dir.mkdirs()) {
                    dir = dir.parentFile
                }
            }
            return this
        }

        /**
         * Example: exception trace on, native feature on and ANR trace off give native crash true
         * and signal ANR false. The builder's own instance is returned, so builder calls made
         * after build() still change that config.
         */
        fun build(): ExceptionTraceConfig {
            config.isNativeCrashTraceEnable =
                config.isJavaExceptionTraceEnable && isNativeFeatureEnable
            config.isSignalAnrTraceEnable =
                isNativeFeatureEnable && config.isLooperAnrTraceEnable
            return config
        }
    }

    companion object {
        const val STACK_STYLE_SIMPLE = 0
        const val STACK_STYLE_WHOLE = 1
        const val STACK_STYLE_RAW = 2

        fun getCrashTraceFileDir(appContext: Context): String {
            // The result ends with a slash; for example, filesDir "/data/f" gives
            // "/data/f/apm/tombstones/".
            return appContext.filesDir.path + "/apm/tombstones/"
        }

        fun getAnrTraceFileDir(appContext: Context): String {
            return appContext.filesDir.path + "/apm/anrtrace/"
        }
    }
}
