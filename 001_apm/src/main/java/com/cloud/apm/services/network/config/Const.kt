/*
 * Shared header names and trace-type keys used for request tracing.
 */
package com.cloud.apm.services.network.config

object Const {
    const val TRACE_PARENT_ID = "traceparent"
    const val TRACE_PARENT_HEAD = "lubanops-ntrace-id"
    const val TRACE_PARENT_TYPE_KEY = "apm"
    /**
     * Only this traceType value enables OpenTelemetry.
     */
    const val TRACE_OPEN_TEL_TYPE_KEY = "otel"

    const val RESPONSE_CODE_ZERO = 0
}
