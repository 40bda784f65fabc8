/*
 * Three flags with private setters, set only through Builder; build returns the same instance the
 * builder changed, not a copy.
 */
package com.cloud.apm.services.network.config

class NetworkTraceConfig {
    var isOkHttpTraceEnable = false
        private set

    var enableErrorService = false
        private set

    var isOpenTelemetryRequest = false
        private set


    class Builder {
        private val config = NetworkTraceConfig()

        fun enableOkHttpTrace(enable: Boolean) = apply {
            config.isOkHttpTraceEnable = enable
        }

        fun enableErrorReportService(enable: Boolean) = apply {
            config.enableErrorService = enable
        }

        fun enableOpenTelemetryRequest(type: String): Builder {
            // Exact, case-sensitive comparison: only "otel" gives true, while "apm" or any other
            // value gives false.
            config.isOpenTelemetryRequest = type == Const.TRACE_OPEN_TEL_TYPE_KEY
            return this
        }

        fun build(): NetworkTraceConfig {
            return config
        }
    }
}
