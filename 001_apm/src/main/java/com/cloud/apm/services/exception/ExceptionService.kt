/*
 * Collects crashes, ANRs, lags and reported errors through a set of interceptors, each switched on
 * or off by an ExceptionTraceConfig built from UserConfig. The constructor builds that config
 * unless the API level is below 16; in that case the service is marked unsupported and start does
 * nothing. start and stop move their work off the main thread. start loads the native library once
 * per process, then creates, starts or closes each interceptor. Crash records passing through
 * onDetectRecord notify registered listeners before reaching the base service.
 */
package com.cloud.apm.services.exception

import android.app.Application
import android.os.Build
import android.os.Looper
import com.cloud.apm.UserConfig
import com.cloud.apm.common.ApplicationUtil
import com.cloud.apm.common.SystemUtil
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.common.thread.APMHandlerThread
import com.cloud.apm.commonService.IServiceListener
import com.cloud.apm.commonService.Service
import com.cloud.apm.commonService.recod.RecordPolicy
import com.cloud.apm.services.exception.beans.ExceptionBean
import com.cloud.apm.services.exception.config.Const
import com.cloud.apm.services.exception.interceptors.ErrorInterceptor
import com.cloud.apm.services.exception.interceptors.JavaExceptionInterceptor
import com.cloud.apm.services.exception.interceptors.LooperAnrInterceptor
import com.cloud.apm.services.exception.interceptors.NativeCrashInterceptor
import com.cloud.apm.services.exception.interceptors.SignalAnrInterceptor
import com.cloud.apm.services.exception.utils.StackUtils

class ExceptionService(
    private val context: Application,
    serviceListener: IServiceListener,
    userConfig: UserConfig
) : Service(context, serviceListener, userConfig) {

    companion object {
        private const val TAG = "ExceptionService"

        fun nativeCrashTest() {
            NativeCrashInterceptor.testNativeCrash()
        }

        /**
         * Companion-level, so once any instance has loaded the library, later starts of every
         * instance skip both loading and configService.
         */
        private var isNativeLibLoaded = false
    }

    interface ICrashListener {
        fun onException(linkId: String)
    }

    /**
     * A set, so adding the same listener twice registers it once. It is iterated in onDetectRecord
     * for each non-native crash.
     */
    private val crashListeners = mutableSetOf<ICrashListener>()

    /**
     * Null until updateConfig runs in init, and stays null when the API level is unsupported.
     * start checks for null before the task's !! accesses.
     */
    private var traceConfig: ExceptionTraceConfig? = null

    private var javaExceptionInterceptor: JavaExceptionInterceptor? = null

    private var looperAnrInterceptor: LooperAnrInterceptor? = null

    private var nativeCrashInterceptor: NativeCrashInterceptor? = null

    private var signalAnrInterceptor: SignalAnrInterceptor? = null

    private var errorInterceptor: ErrorInterceptor? = null

    /**
     * Computed once at construction and passed to the native side by configService on the first
     * library load.
     */
    private val nativeHeader = StackUtils.StackBuilder.dumperHeaderFmt()

    init {
        when {
            SystemUtil.apiVersion < Build.VERSION_CODES.JELLY_BEAN -> {
                CommonLog.warning(
                    TAG,
                    "[FrameBeat] API is low Build.VERSION_CODES.JELLY_BEAN(16), ExceptionService is not supported"
                )
                unSupportService()
            }
            else -> {
                updateConfig(userConfig)
            }
        }
    }

    @Synchronized
    override fun updateConfig(userConfig: UserConfig) {
        // Either Java or native crash collection turns on exception tracing, while the native flag
        // alone controls the native feature.
        traceConfig =
            ExceptionTraceConfig.Builder()
                .enableAnrTrace(userConfig.getEnableANRCollection())
                .enableLagTrace(userConfig.enableFreezeTrace)
                .enableErrorTrace(userConfig.enableErrorCollection)
                .enableExceptionTrace(
                    userConfig.enableJavaCrashCollection || userConfig.getEnableNativeCrashCollection()
                )
                .enableNativeFeature(userConfig.getEnableNativeCrashCollection())
                .setAnrTraceDir(ExceptionTraceConfig.getAnrTraceFileDir(context))
                .setCrashTraceDir(ExceptionTraceConfig.getCrashTraceFileDir(context))
                .build()

        // Only the looper interceptor receives the new config here. The other interceptors keep
        // the config they were constructed with, and their on/off state changes only on the next
        // start.
        looperAnrInterceptor?.updateConfig(traceConfig!!)
    }

    fun addCrashListener(listener: ICrashListener) {
        crashListeners += listener
    }

    fun removeCrashListener(listener: ICrashListener) {
        crashListeners -= listener
    }

    fun addErrorMessage(
        summary: String,
        throwable: Throwable
    ) {
        // 在服务未启动的情况下, 仅当开启错误采集时允许用户上报错误
        if (!isServiceStarted && traceConfig?.isErrorTraceEnable != true) {
            return
        }

        // errorInterceptor is created only inside start's task when error tracing is enabled.
        // Until that task runs, this call does nothing even when the check above lets it through.
        errorInterceptor?.sendErrorMessage(summary, throwable)
    }

    override fun start() {
        super.start()

        // traceConfig stays null when init took the unsupported branch, so the !! dereferences in
        // the task below rely on this check.
        if (!isSupported() || traceConfig == null) {
            CommonLog.info(TAG, "[start] service is unSupported!")
            return
        }

        CommonLog.info(TAG, "start!")

        val taskRunnable =
            Runnable {
                // The library must be loaded before configService runs, because calling an
                // external function whose native code is not loaded throws UnsatisfiedLinkError.
                if (!isNativeLibLoaded) {
                    System.loadLibrary("APMNativeService")
                    // 初始化
                    configService(ApplicationUtil.getProcessName(), nativeHeader)
                    isNativeLibLoaded = true
                }

                // Each interceptor below follows the same pattern: it is created on first enable
                // and reused afterwards. It is started when its flag is on and closed, if it
                // exists, when the flag is off. This lets a later start after updateConfig switch
                // a feature either way.
                if (traceConfig!!.isJavaExceptionTraceEnable) {
                    if (javaExceptionInterceptor == null) {
                        javaExceptionInterceptor =
                            JavaExceptionInterceptor(context, traceConfig!!)
                    }

                    javaExceptionInterceptor?.onStart()
                } else {
                    javaExceptionInterceptor?.onClose()
                }

                if (traceConfig!!.isNativeCrashTraceEnable) {
                    if (nativeCrashInterceptor == null) {
                        nativeCrashInterceptor =
                            NativeCrashInterceptor(context, traceConfig!!)
                    }

                    nativeCrashInterceptor?.onStart()
                } else {
                    nativeCrashInterceptor?.onClose()
                }

                // Looper-based ANR detection and lag detection share one interceptor, so either
                // flag keeps it running.
                if (traceConfig!!.isLooperAnrTraceEnable ||
                    traceConfig!!.isLooperLagTraceEnable
                ) {
                    if (looperAnrInterceptor == null) {
                        looperAnrInterceptor = LooperAnrInterceptor(traceConfig!!)
                    }

                    looperAnrInterceptor?.onStart()
                } else {
                    looperAnrInterceptor?.onClose()
                }

                if (traceConfig!!.isSignalAnrTraceEnable) {
                    if (signalAnrInterceptor == null) {
                        signalAnrInterceptor =
                            SignalAnrInterceptor(context, traceConfig!!)
                    }

                    signalAnrInterceptor?.onStart()
                } else {
                    signalAnrInterceptor?.onClose()
                }

                if (traceConfig!!.isErrorTraceEnable) {
                    if (errorInterceptor == null) {
                        errorInterceptor = ErrorInterceptor(traceConfig!!)
                    }

                    errorInterceptor?.onStart()
                } else {
                    errorInterceptor?.onClose()
                }
            }

        // Off the main thread the task runs immediately; on the main thread it is posted to the
        // APM handler thread. In that case start returns before library loading and interceptor
        // setup finish.
        if (Thread.currentThread() != Looper.getMainLooper().thread) {
            taskRunnable.run()
        } else {
            CommonLog.debug(
                TAG, "start in Thread[${Thread.currentThread().id}], " +
                    "but not in mainThread!"
            )
            APMHandlerThread.getDefaultHandler().post(taskRunnable)
        }
    }

    override fun onDetectRecord(
        type: String,
        item: Any,
        policy: RecordPolicy
    ) {
        // Listeners receive the crash's linkId before the record is passed on to the base service.
        if (type == Const.CRASH_REPORT_TYPE && item is ExceptionBean) {
            // Native 崩溃不通知崩溃监听器
            if (item.kind != Const.CrashType.NATIVE_CRASH) {
                for (listener in crashListeners) {
                    listener.onException(item.linkId)
                }
            }
        }

        super.onDetectRecord(type, item, policy)
    }

    override fun stop() {
        super.stop()

        // No traceConfig check is needed here. An interceptor that start's task never created is
        // null, and its ?. call is skipped.
        if (!isSupported()) {
            CommonLog.info(TAG, "[stop] service is unSupported!")
            return
        }

        CommonLog.info(TAG, "stop!")

        val taskRunnable =
            Runnable {
                // Only these four interceptors are closed. errorInterceptor is left as start set
                // it, so addErrorMessage can still reach it after stop when error tracing is
                // enabled.
                javaExceptionInterceptor?.onClose()
                signalAnrInterceptor?.onClose()
                looperAnrInterceptor?.onClose()
                nativeCrashInterceptor?.onClose()
            }

        if (Thread.currentThread() != Looper.getMainLooper().thread) {
            taskRunnable.run()
        } else {
            CommonLog.debug(
                TAG, "stop in Thread[${Thread.currentThread().id}], " +
                    "but not in mainThread!"
            )
            APMHandlerThread.getDefaultHandler().post(taskRunnable)
        }
    }

    /**
     * Implemented in the APMNativeService library; it receives the process name and the native
     * dump header format.
     */
    private external fun configService(
        processName: String,
        headerFmt: String
    )
}
