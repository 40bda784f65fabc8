/*
 * Times every IdleHandler on the main looper and starts a congestion task when one runs too long.
 * When the trace becomes alive and congestion tracing is enabled, it swaps the main MessageQueue's
 * private handler list for a list that wraps each added handler. Each wrapper posts a delayed task
 * on a background handler thread before running its handler and cancels that task afterwards.
 * onDead clears any pending tasks.
 */
package com.cloud.apm.services.performance.interceptors

import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.MessageQueue
import android.os.MessageQueue.IdleHandler
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.common.reflect.ReflectField
import com.cloud.apm.services.exception.interceptors.ExceptionInterceptor
import com.cloud.apm.services.exception.interceptors.LooperAnrInterceptor
import com.cloud.apm.services.exception.utils.StackUtils
import com.cloud.apm.services.performance.PerformanceTraceConfig
import com.cloud.apm.services.performance.config.Const
import java.util.ArrayList
import java.util.HashMap

internal class CongestionTrace(private val traceConfig: PerformanceTraceConfig) :
    PerformanceTraceInterceptor() {

    /**
     * The thread is created and started only on first use, either by a wrapper or by onDead.
     */
    private val congestionHandlerThread: HandlerThread by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        HandlerThread(Const.CONGESTION_HANDLE_THREAD_NAME).apply { start() };
    }
    private val congestionHandler by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Handler(congestionHandlerThread.looper);
    }
    private val congestionRunnable: Runnable =
        LooperAnrInterceptor.CongestionHandleTask()

    companion object {
        private const val TAG = "CongestionTrace"

        // The flag is a companion field, so the list is swapped at most once across all instances.
        // It is set only after the swap succeeds, so a failed attempt is retried on the next
        // onAlive.
        private var mainLooperReflected: Boolean = false

        fun lagStackBuild(
            isForeground: Boolean,
            mainStack: StackUtils.MainThreadStack
        ): String {
            // Builds the lag report from the main-thread snapshot, using the given foreground
            // state.
            return ExceptionInterceptor.threadStackBuilder(" maybe happens LAG! ", "LAG",
                isForeground, object : ExceptionInterceptor.ThreadParameter {
                    override val thread: Thread = mainStack.thread;
                    override val threadStack: String = mainStack.getStacks();
                }).build();
        }
    }

    override fun onAlive() {
        super.onAlive()
        if (traceConfig.isCongestionTraceEnable) {
            detectIdleHandler()
        }
    }

    override fun onDead() {
        super.onDead()
        if (traceConfig.isCongestionTraceEnable) {
            // Reaching congestionHandler here starts the handler thread if nothing has started it
            // yet.
            congestionHandler.removeCallbacksAndMessages(null)
        }
    }

    // Replaces the main queue's idle handler list so every added IdleHandler gets wrapped and timed
    private fun detectIdleHandler() {
        try {
            // Looper.getQueue() exists only from API 23 (M), so older versions are skipped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return
            }
            if (mainLooperReflected) {
                return
            }
            val mainQueue = Looper.getMainLooper().queue
            val myIdleHandlerArrayList = IdleHandlerArrayList()

            // Reads the private mIdleHandlers field of MessageQueue through reflection, so any
            // error lands in the catch below.
            val refField = ReflectField<Any>(MessageQueue::class.java, "mIdleHandlers")
            // Handlers already queued move over through add(), so they are kept and wrapped too.
            (refField.get(mainQueue) as List<*>).forEach { myIdleHandlerArrayList.add(it) }
            refField.set(mainQueue, myIdleHandlerArrayList)
            mainLooperReflected = true
        } catch (e: Throwable) {
            CommonLog.debug(TAG, "reflect idle handler error: ${e.message}")
        }
    }

    inner class IdleHandlerArrayList : ArrayList<Any?>() {
        /**
         * Links each original handler to its wrapper, so that removing the original can find the
         * wrapper that is actually stored in the list.
         */
        var map: MutableMap<IdleHandler, CustomIdleHandler> = HashMap()

        override fun add(element: Any?): Boolean {
            // Only IdleHandler instances are wrapped. Any other element is stored as it is.
            if (element is IdleHandler) {
                val myIdleHandler = CustomIdleHandler(element)
                map[element] = myIdleHandler
                return super.add(myIdleHandler)
            }
            return super.add(element)
        }

        override fun remove(element: Any?): Boolean {
            // An original handler is removed through the wrapper registered for it
            val real: Any? = if (element is CustomIdleHandler) {
                map.remove(element.idleHandler)
                element
            } else {
                // An original handler resolves to its wrapper. An element that is not in the map
                // is removed as it is.
                map.remove(element) ?: element
            }
            return super.remove(real)
        }

    }

    inner class CustomIdleHandler(val idleHandler: IdleHandler) : IdleHandler {
        override fun queueIdle(): Boolean {
            // When the trace is not alive, the handler runs with no timing at all.
            if (!isAlive()) {
                return idleHandler.queueIdle()
            }
            // The task fires only if queueIdle() takes longer than the threshold. For example,
            // with the default 2,000 ms threshold, a handler that runs for 2,500 ms triggers the
            // task at 2,000 ms.
            congestionHandler.postDelayed(
                congestionRunnable, traceConfig.idleHandlerLagThreshold
            )
            val isActive = idleHandler.queueIdle()
            congestionHandler.removeCallbacks(congestionRunnable)
            // Returning the original result keeps the looper's rule: true keeps the handler and
            // false removes it.
            return isActive
        }
    }
}
