/*
 * Abstract base that joins Interceptor with ITrace, ignoring foreground callbacks and checking the
 * process's foreground state on demand.
 */
package com.cloud.apm.services.performance.interceptors

import com.cloud.apm.common.lifecycle.LifeCycleManager
import com.cloud.apm.commonService.interceptor.Interceptor

abstract class PerformanceTraceInterceptor : Interceptor(), ITrace {

    companion object {
        private const val TAG = "PerformanceTraceInterceptor"
    }

    override fun onForeground(isForeground: Boolean) {}

    /**
     * Reads process-wide state from LifeCycleManager; subclasses may override it.
     */
    open fun isForeground(): Boolean {
        return LifeCycleManager.isProcessForeground()
    }
}
