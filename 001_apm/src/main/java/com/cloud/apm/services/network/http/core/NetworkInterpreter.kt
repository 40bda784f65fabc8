/*
 * Interceptor base that gives each subclass instance its own NetworkInspector plus trace-id
 * helpers.
 */
package com.cloud.apm.services.network.http.core

import com.cloud.apm.common.DeviceUtil
import com.cloud.apm.commonService.interceptor.Interceptor

abstract class NetworkInterpreter: Interceptor() {

    companion object {
        const val TAG = "NetworkInterpreter"
        fun createTraceId() = DeviceUtil.generateUUIDNoDelimiter()
        fun wrapTrace(
            traceId: String,
            isOpenTelemetry: Boolean = false
        ) = when {
            // W3C traceparent layout: traceId "abc" becomes "00-abc-ffffffffffffffff-01";
            // otherwise the id is returned unchanged.
            isOpenTelemetry -> {
                StringBuilder().apply {
                    append("00")
                    append("-")
                    append(traceId)
                    append("-")
                    append("ffffffffffffffff")
                    append("-")
                    append("01")
                }.toString()
            }
            else -> traceId
        }
    }

    val inspector: NetworkInspector = NetworkInspector()
}
