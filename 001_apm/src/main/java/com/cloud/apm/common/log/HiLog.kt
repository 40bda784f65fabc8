/*
 * Gates each call on the adapter's isLoggable for that level, formats the message with Locale.ROOT
 * and passes it to the adapter's println. The adapter is a single LogAdapterImpl created lazily
 * under a lock on first use, and config feeds it the level and name.
 */
package com.cloud.apm.common.log

import android.util.Log
import com.cloud.apm.APMSDK
import java.util.Locale

object HiLog {
    private fun isDebugEnable() = adapter.isLoggable(Log.DEBUG)

    private fun isErrorEnable() = adapter.isLoggable(Log.ERROR)

    private fun isInfoEnable() = adapter.isLoggable(Log.INFO)

    private fun isWarnEnable() = adapter.isLoggable(Log.WARN)

    private fun isVerboseEnable() = adapter.isLoggable(Log.VERBOSE)

    /**
     * 日志打印适配器
     */
    private val adapter: LogAdapter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { LogAdapterImpl() }

    /**
     * 配置日志
     *
     * @param priority 日志级别，1000表示关闭日志
     */
    @Synchronized fun config(priority: Int, name: String?) {
        // init comes first and disableLog second, so an OFF level ends with logging disabled
        // whatever init set.
        adapter.init(priority, name)
        if (priority == APMSDK.LogLevel.OFF) {
            adapter.disableLog()
        }
    }

    /**
     * 输出VERBOSE日志
     */
    fun v(tag: String?, msg: String?, vararg args: Any) {
        if (!isVerboseEnable()) {
            return
        }
        // Locale.ROOT keeps formatting locale-independent; for example %.1f of 1.5 gives 1.5,
        // never 1,5.
        val formatMsg = String.format(Locale.ROOT, msg ?: "", *args)
        adapter.println(Log.VERBOSE, tag, formatMsg)
    }


    /**
     * 输出DEBUG日志
     */
    fun d(tag: String?, msg: String?, vararg args: Any) {
        if (!isDebugEnable()) {
            return
        }

        // Unlike the other levels, a debug call without args skips String.format, so the text goes
        // out unchanged.
        val formatMsg = if (args.isEmpty()) {
            msg
        } else {
            String.format(Locale.ROOT, msg ?: "", *args)
        }
        adapter.println(Log.DEBUG, tag, formatMsg)
    }

    /**
     * 输出INFO日志
     */
    fun i(tag: String?, msg: String?) {
        if (!isInfoEnable()) {
            return
        }
        // Delegates with one empty-string arg, which String.format ignores when the message has no
        // placeholder.
        i(tag, msg, "")
    }

    /**
     * 输出INFO日志
     */
    fun i(tag: String?, msg: String?, vararg args: Any) {
        // Info alone drops calls with a null tag or message. The other levels pass a null tag on
        // and log an empty message.
        if (!isInfoEnable() || tag == null || msg == null) {
            return
        }
        val formatMsg = String.format(Locale.ROOT, msg, *args)
        adapter.println(Log.INFO, tag, formatMsg)
    }

    /**
     * 输出WARN日志
     */
    fun w(tag: String?, msg: String?, vararg args: Any) {
        if (!isWarnEnable()) {
            return
        }
        val formatMsg = String.format(Locale.ROOT, msg ?: "", *args)
        adapter.println(Log.WARN, tag, formatMsg)
    }

    /**
     * 输出ERROR日志
     */
    fun e(tag: String?, msg: String?, vararg args: Any) {
        if (!isErrorEnable()) {
            return
        }
        val formatMsg = String.format(Locale.ROOT, msg ?: "", *args)
        adapter.println(Log.ERROR, tag, formatMsg)
    }

    /**
     * 输出ERROR日志
     */
    fun e(tag: String?, errorCode: String?, msg: String?, vararg args: Any) {
        if (!isErrorEnable()) {
            return
        }
        val formatMsg = String.format(Locale.ROOT, msg ?: "", *args)
        adapter.println(Log.ERROR, tag, errorCode, formatMsg)
    }
}
