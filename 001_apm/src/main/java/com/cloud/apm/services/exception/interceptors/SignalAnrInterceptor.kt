/*
 * Detects ANRs from SIGQUIT. onAlive stores this instance in a companion slot and installs the
 * native signal hook once, after which native code calls onSignalQuit on each SIGQUIT.
 * onSignalQuit debounces the signals and starts a thread that runs checkAnr away from the signal
 * path. checkAnr confirms the hang through the main looper's head message or the system's
 * error-state list. It then captures the main thread's stack and hands an exception bean to
 * ExceptionService under "cr". onDead removes the hook.
 */
package com.cloud.apm.services.exception.interceptors

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Looper
import android.os.Message
import android.os.MessageQueue
import android.os.Process
import android.os.SystemClock
import androidx.annotation.Keep
import com.cloud.apm.APMSDK
import com.cloud.apm.common.SystemUtil
import com.cloud.apm.common.lifecycle.LifeCycleManager
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.common.reflect.ReflectField
import com.cloud.apm.services.exception.ExceptionService
import com.cloud.apm.services.exception.ExceptionTraceConfig
import com.cloud.apm.services.exception.config.Const
import com.cloud.apm.services.exception.utils.StackUtils

/**
 * Reports an ANR when the process gets SIGQUIT (caught by the native library) and the main thread
 * is really stuck: its queue head is overdue, or the system lists the process as not responding.
 */
internal class SignalAnrInterceptor(private val context: Application, private val config: ExceptionTraceConfig) :
    ExceptionInterceptor() {

    companion object {
        private const val TAG = "SignalAnrInterceptor"
        /**
         * Companion state shared by all instances: the hook is process-wide, and the instance most
         * recently made alive receives the checks.
         */
        private var isHooked = false
        private var lastSignalTime = 0L
        private var signalAnrInterceptor: SignalAnrInterceptor? = null

        /**
         * Called from native code by name on each SIGQUIT, so it must stay static and unrenamed.
         * A signal within ANR_DUMP_MAX_INTERVAL of the last handled one is ignored.
         */
        @Keep
        @JvmStatic
        @Synchronized
        private fun onSignalQuit() {
            val now = SystemClock.uptimeMillis()
            // Debounced on uptime, which does not jump when the wall clock changes. lastSignalTime
            // starts at 0, so a signal within the first interval of uptime is also ignored.
            if (now - lastSignalTime < Const.ANR_DUMP_MAX_INTERVAL) return
            lastSignalTime = now
            // Wall-clock time is taken here, so the report shows when the signal arrived rather
            // than when checking finished.
            val signalTime = SystemUtil.currentMillis()
            CommonLog.debug(TAG, "onSignalQuit at $signalTime")
            // Runs on a new thread per signal, because isNotResponding sleeps between polls. If no
            // instance is stored, the thread does nothing.
            Thread({ signalAnrInterceptor?.checkAnr(signalTime) }, Const.ANR_CHECK_THREAD_NAME).start()
        }
    }

    override fun getContext(): Application {
        return context
    }

    override fun onAlive() {
        super.onAlive()
        // Set even when the hook is disabled, so each new instance takes over as the receiver of
        // signal checks.
        signalAnrInterceptor = this
        // Hooked once until onDead, however often onStart is called.
        if (config.isSignalAnrTraceEnable && !isHooked) {
            nativeInitSignalAnrDetective()
            isHooked = true
        }
    }

    override fun onDead() {
        super.onDead()
        if (isHooked) {
            nativeFreeSignalAnrDetective()
            isHooked = false
        }
    }

    private fun checkAnr(signalTime: Long) {
        // Either condition is enough. The quick queue check runs first, and the sleeping
        // error-state poll runs only when the queue check says the thread is not blocked.
        if (!isMainThreadBlocked() && !isNotResponding()) {
            CommonLog.debug(TAG, "SIGQUIT without ANR, no report")
            return
        }
        try {
            // With no ExceptionService registered, nothing is reported or logged.
            val service = APMSDK.getServiceByClass(ExceptionService::class.java) ?: return
            val mainStack = StackUtils.MainThreadStack()
            // Only the main thread's stack goes in, together with the foreground flag as it stands
            // at check time.
            val stacks = threadStackBuilder(null, Const.CrashType.SIGNAL_ANR, LifeCycleManager.isProcessForeground(),
                object : ThreadParameter {
                    override val thread: Thread = mainStack.thread
                    override val threadStack: String = mainStack.getStacks()
                }).build()
            CommonLog.debug(TAG, stacks)
            val bean = buildExceptionBean(mLinkId, stacks, mainStack.summary, Const.CrashType.SIGNAL_ANR)
            bean.timestamp = signalTime
            service.onDetectRecord("cr", bean)
        } catch (e: Exception) {
            CommonLog.warning(TAG, "report message fail: $e")
        }
    }

    /**
     * The main queue's head message is overdue by more than the foreground or background threshold.
     */
    private fun isMainThreadBlocked(): Boolean {
        return try {
            // Reads MessageQueue's private mMessages, the head of the pending list. A new
            // ReflectField is made per call, so the field lookup repeats each time. An empty queue
            // gives false.
            val head = ReflectField<Message>(MessageQueue::class.java, "mMessages")
                .get(Looper.getMainLooper().queue) ?: return false
            // Message.when is an uptime target, so delta is negative by how long the head has
            // waited. For example, when=1000 at uptime 6000 gives -5000, which counts as blocked
            // when -5000 is below the threshold.
            val delta = head.`when` - SystemClock.uptimeMillis()
            val threshold = if (LifeCycleManager.isProcessForeground()) {
                Const.FOREGROUND_MSG_THRESHOLD
            } else {
                Const.BACKGROUND_MSG_THRESHOLD
            }
            CommonLog.debug(TAG, "[isMainThreadBlocked] delta:$delta threshold:$threshold")
            delta < threshold
        } catch (e: Throwable) {
            CommonLog.warning(TAG, "[isMainThreadBlocked] fail: $e")
            false
        }
    }

    /**
     * Polls the system's error-state list for this process as NOT_RESPONDING.
     */
    private fun isNotResponding(): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val pid = Process.myPid()
        // Returns true as soon as this pid is listed as NOT_RESPONDING. Otherwise it polls up to
        // CHECK_ERROR_STATE_COUNT times, CHECK_ERROR_STATE_INTERVAL apart.
        repeat(Const.CHECK_ERROR_STATE_COUNT.toInt()) {
            val states = manager.processesInErrorState
            if (states != null && states.any {
                    it.pid == pid && it.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING
                }) {
                return true
            }
            // It also sleeps after the last poll, so a negative result takes the full count times
            // the interval.
            Thread.sleep(Const.CHECK_ERROR_STATE_INTERVAL.toLong())
        }
        return false
    }

    private external fun nativeInitSignalAnrDetective()

    private external fun nativeFreeSignalAnrDetective()
}
