/*
 * Detects slow main-looper dispatches reported through LooperInterceptor. Each dispatch begin
 * posts an ANR task and a lag task with delays to handlers on the APM handler thread, and the
 * matching dispatch end removes both. A task that fires therefore means the dispatch is still
 * running: the ANR task sends a LOOPER_ANR crash with a method trace, and the lag task sends a
 * CongestionBean. Handlers exist only for the kinds enabled at the last onAlive, and both tasks
 * are single instances reused across dispatches.
 */
package com.cloud.apm.services.exception.interceptors

import android.os.Handler
import android.os.SystemClock
import com.cloud.apm.APMSDK
import com.cloud.apm.common.DeviceUtil
import com.cloud.apm.common.SystemUtil
import com.cloud.apm.common.lifecycle.LifeCycleManager
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.common.thread.APMHandlerThread
import com.cloud.apm.services.exception.ExceptionService
import com.cloud.apm.services.exception.ExceptionTraceConfig
import com.cloud.apm.services.exception.config.Const
import com.cloud.apm.services.exception.utils.StackUtils
import com.cloud.apm.services.performance.beans.CongestionBean
import com.cloud.apm.services.performance.interceptors.CongestionTrace
import com.cloud.apm.services.performance.interceptors.ILooperListener
import com.cloud.apm.services.performance.interceptors.LooperInterceptor
import com.cloud.apm.services.performance.utils.MethodAssistant
import com.cloud.apm.services.performance.utils.TraceDataUtils

internal class LooperAnrInterceptor(traceConfig: ExceptionTraceConfig) : ExceptionInterceptor(), ILooperListener {
    private val anrTask: AnrHandleTask = AnrHandleTask()
    private val lagTask: CongestionHandleTask = CongestionHandleTask()
    private var anrHandler: Handler? = null
    private var lagHandler: Handler? = null
    /**
     * updateConfig changes only these flags. The handlers follow them at the next onAlive.
     */
    private var isAnrTraceEnable: Boolean = traceConfig.isLooperAnrTraceEnable
    private var isLagTraceEnable: Boolean = traceConfig.isLooperLagTraceEnable

    override fun <T> updateConfig(config: T) {
        super.updateConfig(config)
        if (config is ExceptionTraceConfig) {
            isAnrTraceEnable = config.isLooperAnrTraceEnable
            isLagTraceEnable = config.isLooperLagTraceEnable
        }
    }

    override fun onAlive() {
        super.onAlive()
        // Handlers are rebuilt on every onAlive. A disabled kind first clears pending tasks on its
        // old handler, and its null handler then turns the later post and remove calls into
        // no-ops.
        anrHandler = if (isAnrTraceEnable) {
            Handler(APMHandlerThread.getDefaultHandler().looper)
        } else {
            anrHandler?.removeCallbacksAndMessages(null)
            null
        }
        lagHandler = if (isLagTraceEnable) {
            Handler(APMHandlerThread.getDefaultHandler().looper)
        } else {
            lagHandler?.removeCallbacksAndMessages(null)
            null
        }
        LooperInterceptor.register(this)
    }

    override fun onDead() {
        super.onDead()
        // Unregistering first stops new begin callbacks before the pending tasks are removed.
        LooperInterceptor.unregister(this)
        anrTask.release()
        anrHandler?.removeCallbacksAndMessages(null)
        lagHandler?.removeCallbacksAndMessages(null)
    }

    override fun isValid(): Boolean {
        return isAlive()
    }

    override fun onDispatchBegin(log: String?) {
        // Marks the method-trace position at the start of the dispatch. run() later copies the
        // data recorded from that mark.
        anrTask.begin()
        CommonLog.verbose(TAG, "* [dispatchBegin] index:" + anrTask.beginRecord?.index)
        anrTask.startMillis = SystemUtil.currentMillis()
        // report an ANR after 5s and a main thread block after 2s unless the dispatch ends first
        anrHandler?.postDelayed(anrTask, Const.DEFAULT_ANR_MS)
        lagHandler?.postDelayed(lagTask, Const.DEFAULT_NORMAL_LAG_MS)
    }

    override fun onDispatchEnd(log: String?, beginNs: Long, endNs: Long) {
        // Converts nanoseconds to whole milliseconds by integer division, so 2_999_999 ns gives 2
        // ms. The value is only logged.
        val cost = (endNs - beginNs) / 1000000
        CommonLog.verbose(TAG, "[dispatchEnd] beginNs:$beginNs endNs:$endNs cost:${cost}ms")
        anrTask.release()
        // Removal matches by identity, which works because the same task instances were posted at
        // begin.
        anrHandler?.removeCallbacks(anrTask)
        lagHandler?.removeCallbacks(lagTask)
    }

    inner class AnrHandleTask : Runnable {
        var startMillis: Long = 0
        private var onANRTimestamp: Long = 0
        var beginRecord: MethodAssistant.IndexRecord? = null

        fun begin() {
            beginRecord = MethodAssistant.maskIndex("AnrHandleTask#dispatchBegin")
        }

        fun release() {
            beginRecord?.release()
        }

        override fun run() {
            onANRTimestamp = SystemUtil.currentMillis()
            val curTime = SystemClock.uptimeMillis()
            // Read when the task fires, so it gives the foreground state at the timeout, not at
            // dispatch start.
            val isForeground = this@LooperAnrInterceptor.isForeground
            val reportBuilder = StringBuilder()
            // The trace data is copied before release() is called on beginRecord, and
            // makeStackTrace works from that copy.
            val data = beginRecord?.let { MethodAssistant.copyData(it) }
            release()
            val mainStack = StackUtils.MainThreadStack()
            val dumpStack = mainStack.getStacks()
            val summary = mainStack.summary
            val stack = makeStackTrace(data, curTime)
            val logcat = StringBuilder()
            // The cost is raised to at least DEFAULT_ANR_MS, so a trace that sums to less still
            // reports the full timeout, both as its cost and in its key.
            val stackCost = TraceDataUtils.stackToBuilder(stack, reportBuilder, logcat).coerceAtLeast(Const.DEFAULT_ANR_MS)
            val stackKey = TraceDataUtils.getStackTreeKey(stack, stackCost)
            val anrStacks = buildAnrStack(mainStack.thread, logcat, isForeground, stack.size.toLong(), stackKey, dumpStack, stackCost) + " \npostTime:" + startMillis + " curTime:" + curTime
            CommonLog.debug(TAG, anrStacks)
            // A cost at or above DEFAULT_ANR_INVALID is treated as the task itself running late.
            // Nothing is sent, although the stack was already logged.
            if (stackCost >= Const.DEFAULT_ANR_INVALID) {
                CommonLog.debug(TAG, "The checked anr task was not executed on time. The possible reason is that the current process has a low priority. just pass this report")
                return
            }
            try {
                val service = APMSDK.getServiceByClass(ExceptionService::class.java) ?: return
                val bean = buildExceptionBean(mLinkId, anrStacks, summary, Const.CrashType.LOOPER_ANR)
                bean.timestamp = onANRTimestamp
                service.onDetectRecord(Const.CRASH_REPORT_TYPE, bean)
            } catch (ee: Exception) {
                CommonLog.warning(TAG, "report message fail: $ee")
            }
        }
    }

    /**
     * This class is nested rather than inner, so it keeps its own isForeground. Any exception
     * during building or sending is logged, not thrown.
     */
    open class CongestionHandleTask : Runnable {
        override fun run() {
            val onLagTimestamp = SystemUtil.currentMillis()
            try {
                val service = APMSDK.getServiceByClass(ExceptionService::class.java) ?: return
                val mainStack = StackUtils.MainThreadStack()
                val dumpStack = CongestionTrace.lagStackBuild(isForeground, mainStack)
                // Each lag report gets a fresh UUID as its link id instead of mLinkId, and it is
                // sent as ANR_REPORT_TYPE, whereas the ANR task uses CRASH_REPORT_TYPE.
                val bean = CongestionBean.Builder()
                    .setLinkId(DeviceUtil.generateUUIDNoDelimiter())
                    .setKind("MainThread Block")
                    .setSummary(mainStack.summary)
                    .setStacks(dumpStack)
                    .build()
                bean.timestamp = onLagTimestamp
                service.onDetectRecord(Const.ANR_REPORT_TYPE, bean)
            } catch (e: Exception) {
                CommonLog.warning(TAG, "report message fail: $e")
            }
        }

        val isForeground: Boolean
            get() = LifeCycleManager.isProcessForeground()
    }

    /**
     * Read by AnrHandleTask. It queries LifeCycleManager on every access.
     */
    val isForeground: Boolean
        get() = LifeCycleManager.isProcessForeground()

    companion object {

        private const val TAG = "LooperAnrInterceptor"
    }
}
