/*
 * Turns a caught throwable into an error record away from the calling code. sendErrorMessage
 * queues a task that formats the throwable's stack under a padded header, wraps it with device
 * metrics through buildErrorBean, and hands the bean to ExceptionService as
 * Const.ERROR_REPORT_TYPE.
 */
package com.cloud.apm.services.exception.interceptors

import com.cloud.apm.APMSDK
import com.cloud.apm.common.DeviceUtil
import com.cloud.apm.common.SystemUtil
import com.cloud.apm.common.thread.ThreadQueue
import com.cloud.apm.services.exception.ExceptionService
import com.cloud.apm.services.exception.ExceptionTraceConfig
import com.cloud.apm.services.exception.config.Const
import com.cloud.apm.services.exception.utils.StackUtils

class ErrorInterceptor(private val config: ExceptionTraceConfig) : ExceptionInterceptor() {


    companion object {
        private const val TAG = "ErrorInterceptor"

    }


    fun sendErrorMessage(desc: String, throwable: Throwable, type: String = Const.ErrorType.NETWORK_ERROR) {
        if (!isAlive()) {
            return
        }
        // The thread is captured here because, inside the queued task, Thread.currentThread()
        // would name whichever thread runs the task rather than the one that reported the error.
        val currentThread = Thread.currentThread()
        ThreadQueue.runRecordTask (
            Runnable {
                // The timestamp is read when the task runs, not when sendErrorMessage is called.
                val timestamp = SystemUtil.currentMillis()
                val service = APMSDK.getServiceByClass(ExceptionService::class.java)
                    ?: return@Runnable;
                val stack = errorStackBuild(type, currentThread, throwable)
                val errorBean = this.buildErrorBean(DeviceUtil.generateUUIDNoDelimiter(), stack, desc, type);
                errorBean.timestamp = timestamp;
                service.onDetectRecord(Const.ERROR_REPORT_TYPE, errorBean);
            }
        )
    }




    private fun errorStackBuild(kind: String, currentThread: Thread, errorInfo: Throwable):String {
        return threadStackBuilder(" happen a $kind! ", "Error", true, object :
            ThreadParameter {
            override val thread = currentThread
            // The stack text comes from the throwable, not from the captured thread, filtered with
            // the network exclude list.
            override val threadStack = StackUtils.getStack(errorInfo.stackTrace, StackUtils.networkExcludeList)
        }).build()
    }
}
