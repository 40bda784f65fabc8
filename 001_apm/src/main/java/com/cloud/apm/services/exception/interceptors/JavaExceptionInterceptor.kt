/*
 * Reports uncaught Java exceptions as crash records while the interceptor is alive and Java
 * tracing is enabled. onAlive saves the current default uncaught exception handler and installs
 * this one, and onDead puts the saved one back. On a crash, uncaughtException prints the stack and
 * has javaCrashStackBuild assemble the report text. It then sends that text to ExceptionService
 * and finally hands the throwable to the saved handler, or requests process exit when no handler
 * was saved.
 */
package com.cloud.apm.services.exception.interceptors

import android.app.Application
import com.cloud.apm.APMSDK
import com.cloud.apm.common.ApplicationUtil
import com.cloud.apm.common.SystemUtil
import com.cloud.apm.common.encrypt.EncryptUtil
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.common.thread.ThreadQueue
import com.cloud.apm.services.exception.ExceptionService
import com.cloud.apm.services.exception.ExceptionTraceConfig
import com.cloud.apm.services.exception.config.Const
import com.cloud.apm.services.exception.utils.StackUtils
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Acts both as the interceptor lifecycle hook and as the JVM's default uncaught exception handler.
 */
internal class JavaExceptionInterceptor(private val context: Application, private val config: ExceptionTraceConfig) :
    ExceptionInterceptor(), Thread.UncaughtExceptionHandler {

    /**
     * The handler that was the default at install time. It is null when there was none, after
     * onDead restores it, or once a crash has been passed to it.
     */
    private var exceptionHandler: Thread.UncaughtExceptionHandler? = null
    /**
     * Set at the start of uncaughtException, before stack formatting, so the report carries the
     * moment of the crash.
     */
    private var onCrashTimestamp: Long = 0

    override fun getContext(): Application {
        return context
    }

    override fun onAlive() {
        super.onAlive()
        // Already installed on an earlier onAlive: the handler saved then stays, so a crash is
        // not chained back to this interceptor.
        if (config.isJavaExceptionTraceEnable && Thread.getDefaultUncaughtExceptionHandler() !== this) {
            exceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(this)
        }
    }

    override fun onDead() {
        super.onDead()
        // Restored even when the app had no handler, so this one is not left installed.
        if (config.isJavaExceptionTraceEnable && (exceptionHandler != null || Thread.getDefaultUncaughtExceptionHandler() === this)) {
            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler)
            exceptionHandler = null
        }
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        CommonLog.debug(TAG, "catch the java Crash $thread $throwable ${throwable.stackTrace}")
        setJavaCrashed()
        onCrashTimestamp = SystemUtil.currentMillis()
        try {
            val stringWriter = StringWriter()
            val printWriter = PrintWriter(stringWriter)
            throwable.printStackTrace(printWriter)
            val stacktrace = stringWriter.toString()
            // Returning here when ExceptionService is absent still runs the finally block, so the
            // crash is still passed on or exit still requested.
            val service = APMSDK.getServiceByClass(ExceptionService::class.java) ?: return
            // The stack key is the MD5 of the printed stack, so identical stacks share a key.
            val bean = buildExceptionBean(mLinkId, javaCrashStackBuild(thread, stacktrace, EncryptUtil.md5(stacktrace)), throwable.toString())
            bean.timestamp = onCrashTimestamp
            service.onDetectRecord(Const.CRASH_REPORT_TYPE, bean)
        } catch (ee: Exception) {
            CommonLog.warning(TAG, "get stacktrace fail: $ee \n ${ee.printStackTrace()}")
        } finally {
            // hand the crash over to the previous handler, otherwise optionally end the process
            if (exceptionHandler != null) {
                // The field is cleared and the previous handler is made the default again before
                // delegating, so a crash raised during delegation reaches that handler and not
                // this one.
                exceptionHandler?.let {
                    exceptionHandler = null
                    Thread.setDefaultUncaughtExceptionHandler(it)
                    it.uncaughtException(thread, throwable)
                }
            } else {
                // Exit is requested only when crashNeedExit is set. With it unset and no saved
                // handler, this method just returns.
                ThreadQueue.runRecordTask {
                    if (config.crashNeedExit) {
                        ApplicationUtil.exitCurrentProcess()
                    }
                }
            }
        }
    }

    private fun javaCrashStackBuild(thread: Thread, stack: String, stackKey: String): String {
        val pid = ApplicationUtil.myProcessPid()
        // Chains the report on one builder: a header with the crashing thread's stack, then the
        // stackKey line, then the tails of the main, system and events logcat buffers at minimum
        // priorities D, W and I, then a log file under crashTraceFileDir keyed by mLinkId.
        val builder = ExceptionInterceptor.threadStackBuilder(
            " happened a Java Crash! ", "Crash", true, object : ExceptionInterceptor.ThreadParameter {
                override val thread: Thread = thread
                override val threadStack: String = stack
            }
        ).append(false, String.format("stackKey(%s): ", stackKey), "\n")
            .logcat(pid, listOf<StackUtils.StackBuilder.LogcatParameter>(
                object : StackUtils.StackBuilder.LogcatParameter {
                    override val bufferName: String = "main"
                    override val lines: Int = config.mainLogcatLineNumber
                    override val priority: Char = 'D'
                },
                object : StackUtils.StackBuilder.LogcatParameter {
                    override val bufferName: String = "system"
                    override val lines: Int = config.systemLogcatLineNumber
                    override val priority: Char = 'W'
                },
                object : StackUtils.StackBuilder.LogcatParameter {
                    override val bufferName: String = "events"
                    override val lines: Int = config.eventsLogcatLineNumber
                    override val priority: Char = 'I'
                }
            )).logFile(config.crashTraceFileDir, mLinkId)

        if (config.isOtherThreadTraceEnable) {
            val stackMap = Thread.getAllStackTraces()
            var count = 0
            // With a limit of 3, entries are dumped while count is 0, 1 and 2. At count 3 the
            // check `3 in 1..3` holds and every remaining entry is skipped, so the line reads
            // "dumped threads : 3".
            stackMap.entries.forEach { entry ->
                val limit = config.otherThreadsCountNumber
                // a limit below 1 dumps every thread
                if (limit in 1..count) return@forEach
                val otherThreadStack = StackUtils.OtherThreadStack(entry.key)
                builder.thread(otherThreadStack.thread, otherThreadStack.getStacks())
                count++
            }
            builder.append(false, "total threads : " + stackMap.entries.size, " dumped threads : $count")
        }
        return builder.build()
    }

    /**
     * Native method reached through JNI, called before the stack is formatted.
     */
    private external fun setJavaCrashed()

    companion object {

        private const val TAG = "JavaExceptionInterceptor"
    }
}
