/*
 * Forwards each log level to HiLog, logs a message plus stack trace at warning level, and filters
 * the level given to configuration.
 */
package com.cloud.apm.common.log

import android.util.Log
import com.cloud.apm.APMSDK

object CommonLog {

    /**
     * 输出Warning日志
     */
    fun warning(tag: String, message: String, vararg items: Any) {
        HiLog.w(tag, message, *items)
    }

    /**
     * 输出ERROR日志
     */
    fun error(tag: String, message: String, vararg items: Any) {
        HiLog.e(tag, message, *items)
    }

    /**
     * 输出INFO日志
     */
    fun info(tag: String, message: String, vararg items: Any) {
        HiLog.i(tag, message, *items)
    }

    /**
     * 输出DEBUG日志
     */
    fun debug(tag: String, message: String, vararg items: Any) {
        HiLog.d(tag, message, *items)
    }

    /**
     * 输出VERBOSE日志
     */
    fun verbose(tag: String, message: String, vararg items: Any) {
        HiLog.v(tag, message, *items)
    }

    /**
     * 打印异常栈
     */
    fun printErrStackTrace(tag: String?, tr: Throwable?, format: String?, vararg params: Any?) {
        // With no params the format text is used as-is, so percent signs aren't parsed; with
        // params, a null format is not allowed.
        val text = if (params.isNullOrEmpty()) {
            format ?: ""
        } else {
            String.format(format!!, *params)
        }

        // Android returns an empty string for a null throwable, so the line then holds only the
        // text.
        val throwStr = Log.getStackTraceString(tr)
        val msg = "$text  $throwStr"
        val logTag = tag ?: "CommonLog"
        warning(logTag, msg)
    }

    /**
     * 设置Log config

     * @param logLevel 接受1000（关闭日志）或VERBOSE到ERROR之间的级别，其他值重置为1000
     */
    fun config(logLevel: Int, name: String) {
        // Only OFF or Log.VERBOSE (2) through Log.ERROR (6) pass; for example Log.ASSERT (7) turns
        // logging off.
        if (logLevel == APMSDK.LogLevel.OFF || (logLevel <= Log.ERROR && logLevel >= Log.VERBOSE)) {
            HiLog.config(logLevel, name)
        } else {
            HiLog.config(APMSDK.LogLevel.OFF, name)
        }
    }
}
