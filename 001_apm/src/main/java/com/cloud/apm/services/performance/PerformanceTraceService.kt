/*
 * Runs performance tracing as a service: the constructor turns the user's settings into a
 * PerformanceTraceConfig and a LaunchTrace, and start and stop switch the method beater and the
 * congestion and launch tracers on or off. Foreground changes and crash reports are passed on to
 * the tracers. The tracer work in start and stop always runs on the main thread, either directly
 * or by posting to the main handler. updateConfig can replace the config at any time and pushes it
 * into whichever tracers already exist.
 */
package com.cloud.apm.services.performance

import android.app.Application
import android.os.Build
import android.os.Looper
import com.cloud.apm.UserConfig
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.common.thread.APMHandlerThread
import com.cloud.apm.commonService.IServiceListener
import com.cloud.apm.commonService.Service
import com.cloud.apm.services.exception.ExceptionService
import com.cloud.apm.services.performance.interceptors.CongestionTrace
import com.cloud.apm.services.performance.interceptors.LaunchTrace
import com.cloud.apm.services.performance.utils.MethodAssistant

class PerformanceTraceService : Service, ExceptionService.ICrashListener {

    companion object {
        private const val TAG = "PerformanceTraceService"
    }

    constructor(
        application: Application,
        serviceListener: IServiceListener,
        userConfig: UserConfig
    ) : super(
        application,
        serviceListener,
        userConfig
    ) {

        // Below API 16 the service is marked unsupported, and traceConfig and launchTracer stay
        // null. start, stop, onForeground and onException then return early after their
        // isSupported check, while updateConfig's tracer calls are skipped by the null-safe
        // operator.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            CommonLog.warning(
                TAG,
                "API is low Build.VERSION_CODES.JELLY_BEAN(16), PerformanceTraceService is not supported"
            )
            unSupportService()
        } else {
            // The method beater is switched on unconditionally here; only ANR, launch and freeze
            // tracing follow the user's settings.
            traceConfig = PerformanceTraceConfig.Builder()
                .enableAnrTrace(userConfig.getEnableANRCollection())
                .enableAppMethodBeat(true)
                .enableLunchTrace(userConfig.enableLunchTrace)
                .enableCongestionTrace(userConfig.enableFreezeTrace).build()

            launchTracer = LaunchTrace(traceConfig!!)
        }
    }

    override fun updateConfig(userConfig: UserConfig) {
        traceConfig = PerformanceTraceConfig.Builder()
            .enableAnrTrace(userConfig.getEnableANRCollection())
            .enableAppMethodBeat(true)
            .enableLunchTrace(userConfig.enableLunchTrace)
            .enableCongestionTrace(userConfig.enableFreezeTrace).build()
        // congestionTracer exists only after a start with congestion tracing enabled, so before
        // that only launchTracer receives the new config. A later start creates the congestion
        // tracer from the config current at that moment.
        congestionTracer?.updateConfig(traceConfig!!)
        launchTracer?.updateConfig(traceConfig!!)
    }

    private var traceConfig: PerformanceTraceConfig? = null

    private var launchTracer: LaunchTrace? = null

    private var congestionTracer: CongestionTrace? = null

    override fun start() {
        super.start()

        if (!isSupported()) {
            CommonLog.warning(TAG, "[start] service is unSupported!")
            return
        }
        CommonLog.info(TAG, "start!")

        // traceConfig is read when the runnable executes, not when it is created, so a posted run
        // uses whatever config updateConfig last stored.
        val runnable = Runnable {
            if (traceConfig!!.isAppMethodBeatEnable) {
                MethodAssistant.getMethodBeater().onStart()
            } else {
                MethodAssistant.getMethodBeater().forceStop()
            }


            if (traceConfig!!.isCongestionTraceEnable) {
                // Created lazily and kept afterwards. When congestion tracing is disabled the
                // tracer is closed rather than discarded, so a later enabled start reuses the same
                // instance.
                if (congestionTracer == null) {
                    congestionTracer = CongestionTrace(traceConfig!!)
                }
                congestionTracer?.onStart()
            } else { // force ignore congestion trace
                congestionTracer?.onClose()
            }

            if (traceConfig!!.isLunchTraceEnable) {
                launchTracer?.onStart()
            } else {
                launchTracer?.onClose()
            }
        }

        // Comparing the current thread with the main looper's thread decides between running
        // inline and posting. Callers on any thread get the same effect, but a posted run happens
        // later.
        if (Thread.currentThread() == Looper.getMainLooper().thread) {
            runnable.run()
        } else {
            CommonLog.debug(
                TAG,
                "start in Thread[" + Thread.currentThread().id
                        + "], but not in mainThread!"
            )
            APMHandlerThread.getDefaultMainHandler().post(runnable)
        }
    }

    override fun stop() {
        super.stop()

        if (!isSupported()) {
            CommonLog.warning(TAG, "[stop] service is unSupported!");
            return
        }
        CommonLog.info(TAG, "stop!")

        val runnable = Runnable {
            MethodAssistant.getMethodBeater().onStop()
            congestionTracer?.onClose()
            launchTracer?.onClose()
        }

        if (Thread.currentThread() == Looper.getMainLooper().thread) {
            runnable.run()
        } else {
            CommonLog.debug(
                TAG,
                "stop in Thread[" + Thread.currentThread().id
                        + "], but not in mainThread!"
            )
            APMHandlerThread.getDefaultMainHandler().post(runnable)
        }
    }

    override fun onForeground(isForeground: Boolean) {
        super.onForeground(isForeground)
        if (!isSupported()) {
            CommonLog.debug(TAG, "[onForeground] service is unSupported!");
            return
        }
        congestionTracer?.onForeground(isForeground)
        launchTracer?.onForeground(isForeground)
    }

    /**
     * Crash notifications reach only the launch tracer, and only while the service is supported
     * and started.
     */
    override fun onException(linkId: String) {
        if (!isSupported()) {
            CommonLog.warning(TAG, "[onException] service is unSupported!");
            return
        }
        if (!isServiceStarted) {
            CommonLog.debug(TAG, "[onException] service is unStarted!");
            return
        }
        launchTracer?.onException(linkId)
    }
}
