/*
 * Collects one HTTP call's data into a RequestBean through calls that mostly return this inspector
 * for chaining. The expected order is createRecord, startRecord, interpretRequest, wrapProcess
 * around the actual call, then interpretResponse, reportError and reportRecord. The steps share
 * recordBean and the two inspector fields, which their parameters default to; without createRecord
 * each default builds a fresh RequestBean, so one step's values never reach the next.
 */
package com.cloud.apm.services.network.http.core

import com.cloud.apm.APMSDK
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.common.thread.APMHandlerThread
import com.cloud.apm.services.exception.ExceptionService
import com.cloud.apm.services.network.NetworkService
import com.cloud.apm.services.network.beans.RequestBean

/**
 * Http 请求探针
 */
class NetworkInspector {
    
    companion object{
        const val TAG = "NetworkInspector"
    }

    var recordBean : RequestBean? = null
        private set

    private var requestInspector : RequestInspector? = null
    private var responseInspector : ResponseInspector? = null
    /**
     * Created with the inspector, so its message is null and reportError falls back to
     * statusMessage for the error text.
     */
    private var mThrowable: Throwable? = Throwable()
    var returnObject: Any? = null
        private set

    /**
     * 创建api请求的参数管理器
     */
    fun createRecord(record: RequestBean = recordBean ?: RequestBean()) = apply {
        recordBean = record
    }

    /**
     * 启动api请求的参数管理器
     */
    fun startRecord(record: RequestBean = recordBean ?: RequestBean()) = apply {
        // Writes the time only into the given bean and never stores it in recordBean, so
        // createRecord must come first.
        record.firstStart = System.currentTimeMillis()
    }

    fun setRequestInspector(request: RequestInspector) = apply {
        requestInspector = request
    }

    fun interpretRequest(
        request: RequestInspector? = requestInspector,
        record: RequestBean = recordBean ?: RequestBean()
    ): NetworkInspector = apply {
        if(request == null) return this
        record.method = request.method()
        record.api = request.url()
    }

    /**
     * 执行请求过程并保存其返回值
     */
    fun <T> wrapProcess(processBlock : () -> T) = apply{
        // If processBlock throws, the exception propagates and returnObject keeps its earlier
        // value.
        returnObject = processBlock()
    }

    fun setResponseInspector(response: ResponseInspector) = apply {
        responseInspector = response
    }
    /**
     * 状态码 >= 400 或 <= 0 时上报错误
     */
    fun reportError(
        response: ResponseInspector? = responseInspector,
        throwable: Throwable? = null
    ) = apply{
        // An Exception from the inspector or the service lookup is logged here instead of reaching
        // the caller.
        try {
            // Reports codes such as 404, 500, 0 or -1, but not 200 or 302.
            if(response != null && (response.statusCode() >= 400 || response.statusCode() <= 0)){
                val exceptionService = APMSDK.getServiceByClass(ExceptionService::class.java)
                val realThrowable = throwable ?: mThrowable
                val error = realThrowable?.message ?: response.statusMessage()
                // Host "h", code 503 and status message "Busy" give "h 503 Busy".
                val summary = response.host() + " ${response.statusCode()} $error"
                exceptionService?.addErrorMessage(summary, realThrowable ?: Throwable(summary))
            }
        } catch (e: Exception) {
            CommonLog.warning(TAG, "[reportError] get Exception: ${e.message}")
        }

    }


    /**
     * 将响应信息写入请求记录
     */
    fun interpretResponse(response: ResponseInspector? = responseInspector,
                          record: RequestBean = recordBean ?: RequestBean()
    ): NetworkInspector = apply {
        if (response == null) {
            return this
        }
        try {
            record.statusCode = response.statusCode()
            record.statusMessage = response.statusMessage()
            record.originalApi = response.url()
            record.contentLength = response.contentLength().toDouble()
            record.traceId = response.requestId()
            record.protocol = response.protocol()
            // Needs startRecord on the same bean: firstStart 1000 and a current time of 1250 give
            // 250.0.
            record.duration = (System.currentTimeMillis() - record.firstStart).toDouble()
        } catch (e: Exception) {
            CommonLog.warning(TAG, "[interpretResponse] get Exception: ${e.message}")
        }

    }

    /**
     * 在后台线程中上报请求记录
     */
    fun reportRecord(
        record: RequestBean = recordBean ?: RequestBean(),
        service: NetworkService? = APMSDK.getServiceByClass(NetworkService::class.java)
    ) = apply{
        // The service default is looked up on the calling thread, while the handler reads record
        // by reference later, so changes made before the post runs are reported.
        APMHandlerThread.getDefaultHandler().post {
            if (service != null) {
                service.onDetectRecord("net", record)
            }
        }
    }

    /**
     * Unchecked cast: a wrong T fails with ClassCastException where the result is used, not here.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getProcessResult() = returnObject as T?

    @get:JvmName("processResultValue")
    val processResult: Any? get() = returnObject


    interface InspectorHeaders {
        fun protocol(): String
    }

    interface InspectorBaseRequest {
        fun url(): String
        fun host(): String
        fun method(): String
    }

    interface InspectorRequestCommon: InspectorHeaders,InspectorBaseRequest

    interface InspectorResponseCommon: InspectorHeaders, InspectorBaseRequest {
        fun requestId(): String

        fun statusCode(): Int

        fun statusMessage(): String

        fun contentLength(): Long
    }

    interface RequestInspector : InspectorRequestCommon

    interface ResponseInspector : InspectorResponseCommon {
        var traceId : String
    }
}
