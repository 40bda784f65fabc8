/*
 * Decides which request URLs network monitoring skips and whether requests use OpenTelemetry
 * tracing, based on UserConfig. The constructor and updateConfig build the same whitelist and
 * NetworkTraceConfig from the same UserConfig fields, and isIgnoreUrl and isOpenTelemetryRequest
 * read that state. Below Lollipop, init marks the service unsupported and builds neither, so both
 * queries return false.
 */
package com.cloud.apm.services.network

import android.app.Application
import android.os.Build
import com.cloud.apm.UserConfig
import com.cloud.apm.common.SystemUtil
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.commonService.IServiceListener
import com.cloud.apm.commonService.Service
import com.cloud.apm.services.network.config.NetworkTraceConfig
import java.net.URL

class NetworkService(application: Application,
                     serviceListener: IServiceListener,
                     userConfig: UserConfig) : Service(application, serviceListener,userConfig) {

    companion object {
        private const val TAG = "NetworkService"
    }

    /**
     * Prefixes for isIgnoreUrl: the realUrlHost as java.net.URL prints it, plus each
     * networkWhiteList entry, with duplicates dropped by setOf.
     */
    private var whitelist = setOf<String>()

    private var traceConfig:NetworkTraceConfig? = null

    @Synchronized
    override fun updateConfig(userConfig: UserConfig) {
        // URL throws MalformedURLException for text it cannot parse, which aborts this update.
        val host = URL(userConfig.realUrlHost).toString()
        whitelist = setOf(
            host,
            *userConfig.networkWhiteList.toTypedArray()
        )
        traceConfig = NetworkTraceConfig.Builder()
            .enableOkHttpTrace(userConfig.enableTrafficCollection)
            .enableOpenTelemetryRequest(userConfig.traceType)
            .enableErrorReportService(userConfig.enableErrorService())
            .build()
    }

    fun isIgnoreUrl(url: String): Boolean = when {
        isSupported() -> whitelist.any { url.startsWith(it) }
        else -> false
    }

    fun isOpenTelemetryRequest(): Boolean{
        return traceConfig?.isOpenTelemetryRequest ?: false
    }

    init {
        if (SystemUtil.apiVersion < Build.VERSION_CODES.LOLLIPOP) {
            CommonLog.warning(TAG, "API is low Build.VERSION_CODES.LOLLIPOP(${Build.VERSION_CODES.LOLLIPOP}), NetworkService is not supported")
            unSupportService()
        } else {
            // Same build as updateConfig; a malformed realUrlHost makes URL throw and the
            // constructor fail.
            val host = URL(userConfig.realUrlHost).toString()
            whitelist = setOf(
                host,
                *userConfig.networkWhiteList.toTypedArray()
            )
            traceConfig = NetworkTraceConfig.Builder()
                .enableOkHttpTrace(userConfig.enableTrafficCollection)
                .enableOpenTelemetryRequest(userConfig.traceType)
                .enableErrorReportService(userConfig.enableErrorService())
                .build()
        }
    }

    override fun start() {
        super.start()
        // super.start() runs even when unsupported; this check only chooses which log line is
        // written.
        if (!isSupported()) {
            CommonLog.warning(TAG, "[start] service is unSupported!")
            return
        }
        CommonLog.info(TAG, "start!")

    }

    override fun stop() {
        super.stop()
        if (!isSupported()) {
            CommonLog.warning(TAG, "[stop] service is unSupported!")
            return
        }

        CommonLog.info(TAG, "stop!")
    }
}
