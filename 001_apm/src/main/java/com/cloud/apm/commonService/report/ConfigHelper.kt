/*
 * Builds the collector upload URL from the user config and adds a fixed set of headers to any
 * Request.Builder. UpdateConfigTask also uses buildHeader for its config GET.
 */
package com.cloud.apm.commonService.report

import com.cloud.apm.UserConfig
import com.cloud.apm.common.DeviceUtil
import com.cloud.apm.common.transport.Request

/**
 * URL and headers of the requests to the collector.
 */
object ConfigHelper {
    /**
     * Path of the upload endpoint under realUrlHost.
     */
    private const val REPORT_PATH = "apm/report"

    private const val HEADER_CONTENT_TYPE = "Content-Type"
    private const val HEADER_APP_ID = "appId"
    private const val HEADER_AUTHORIZATION = "authorization"
    private const val HEADER_UID = "uid"
    private const val HEADER_TAG = "tag"
    private const val HEADER_DEVICE_ID = "deviceId"

    /**
     * Starts with realUrlHost, which NetworkService ignores, so uploads are never recorded as app
     * traffic. Null while realUrlHost is not set.
     */
    fun createReportUrl(userConfig: UserConfig): String? {
        val host = userConfig.realUrlHost
        if (host.isEmpty()) return null
        // Trailing slashes are trimmed so exactly one slash separates host and path; for example
        // "h//" gives "h/apm/report".
        return host.trimEnd('/') + "/" + REPORT_PATH
    }

    /**
     * uid and tag may change at run time, so they are read on every call.
     */
    fun buildHeader(builder: Request.Builder, userConfig: UserConfig): Request.Builder {
        return builder.addProperty(HEADER_CONTENT_TYPE, "application/json")
            .addProperty(HEADER_APP_ID, userConfig.appId)
            .addProperty(HEADER_AUTHORIZATION, userConfig.authorization)
            .addProperty(HEADER_UID, userConfig.uid)
            .addProperty(HEADER_TAG, userConfig.tag)
            .addProperty(HEADER_DEVICE_ID, DeviceUtil.uniqueDeviceIdentifier)
    }
}
