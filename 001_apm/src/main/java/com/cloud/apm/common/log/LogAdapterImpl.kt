/*
 * Sends SDK log text to Android's Log under one fixed tag, the module name given to init, with the
 * caller's tag folded into the message. init sets the minimum priority and module name and turns
 * logging on, disableLog turns it off, and isLoggable checks a priority against that state;
 * println does not check isLoggable itself. Long messages are cut into pieces of at most 3000
 * characters before reaching Log.
 */
package com.cloud.apm.common.log

import android.util.Log
import com.cloud.apm.APMSDK
import com.cloud.apm.common.SDKUtil

internal class LogAdapterImpl : LogAdapter {

    private var logEnabled = false
    private var isInitAdapter = false
    private var mPriority = Log.INFO

    private var moduleName: String? = null

    /**
     * Every call updates priority and module name and re-enables logging, but the version banner
     * is printed only on the first call with a level other than off (1000), outside the lock.
     */
    override fun init(priority: Int, moduleName: String?) {
        synchronized(this) {
            mPriority = priority
            this.moduleName = moduleName
            logEnabled = true
            if (isInitAdapter || priority == APMSDK.LogLevel.OFF) return else isInitAdapter = true
        }
        val lineSeparator: String = System.getProperty("line.separator") ?: "\n"
        val equalSign = lineSeparator + "=".repeat(40)
        val sb = StringBuilder()
        // Banner layout: a line separator and 40 equals signs, a new line and a space, the version
        // text, then the same rule again.
        sb.append("$equalSign$lineSeparator ").append(getVersion()).append(equalSign)
        Log.i(moduleName, sb.toString())
    }

    private fun getVersion(): String {
        // Built from moduleName, an underscore and SDKUtil.version, with -dev appended in debug
        // builds; a null module name prints as null.
        return "${moduleName}_${SDKUtil.version}${getVerName()}"
    }

    override fun isLoggable(priority: Int): Boolean {
        // Priorities follow Android's ordering, so with the default INFO, DEBUG (3) is dropped and
        // WARN (5) passes.
        return logEnabled && priority >= mPriority
    }

    override fun disableLog() {
        synchronized(this) { logEnabled = false }
    }

    /**
     * The Android tag is always moduleName; the caller's tag is folded into the message text, so a
     * null tag or msg appears as "null".
     */
    override fun println(priority: Int, tag: String?, msg: String?) {
        log(priority, moduleName, tag + " => " + msg)
    }

    override fun println(priority: Int, tag: String?, errorCode: String?, msg: String?) {
        println(priority, tag, "$errorCode|$msg")
    }

    private fun log(priority: Int, tag: String?, msg: String) {
        val msgLength = msg.length
        var msgStart = 0
        var msgEnd = LOG_MAX_LENGTH
        // count is an upper bound on the pieces, and the break ends the loop early when the text
        // divides evenly. A 7000-character message writes 0-3000, 3000-6000 and 6000-7000; a
        // 6000-character one writes two pieces and breaks on the second pass; an empty one writes
        // a single empty line.
        val count = msgLength / LOG_MAX_LENGTH + 1
        for (i in 0 until count) {
            try {
                if (msgLength > msgEnd) {
                    // Only VERBOSE, DEBUG, WARN and ERROR get their own call; INFO, ASSERT and any
                    // other value are written with Log.i.
                    when (priority) {
                        Log.VERBOSE -> {
                            Log.v(tag, msg.substring(msgStart, msgEnd))
                        }
                        Log.DEBUG -> {
                            Log.d(tag, msg.substring(msgStart, msgEnd))
                        }
                        Log.WARN -> {
                            Log.w(tag, msg.substring(msgStart, msgEnd))
                        }
                        Log.ERROR -> {
                            Log.e(tag, msg.substring(msgStart, msgEnd))
                        }
                        else -> {
                            Log.i(tag, msg.substring(msgStart, msgEnd))
                        }
                    }
                    msgStart = msgEnd
                    msgEnd += LOG_MAX_LENGTH
                } else {
                    when (priority) {
                        Log.VERBOSE -> {
                            Log.v(tag, msg.substring(msgStart, msgLength))
                        }
                        Log.DEBUG -> {
                            Log.d(tag, msg.substring(msgStart, msgLength))
                        }
                        Log.WARN -> {
                            Log.w(tag, msg.substring(msgStart, msgLength))
                        }
                        Log.ERROR -> {
                            Log.e(tag, msg.substring(msgStart, msgLength))
                        }
                        else -> {
                            Log.i(tag, msg.substring(msgStart, msgLength))
                        }
                    }
                    // last chunk written
                    break
                }
            } catch (e: Exception) {
                // A failing piece is reported as a warning under the same tag, and the loop goes
                // on.
                Log.w(tag, "log message error: ${e.message}")
            }
        }
    }

    companion object {

        private const val LOG_MAX_LENGTH = 3000

        private fun getVerName(): String {
            return if (SDKUtil.isDebug()) "-dev" else ""
        }
    }

}
