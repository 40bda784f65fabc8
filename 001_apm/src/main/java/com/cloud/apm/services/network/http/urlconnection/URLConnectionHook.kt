/*
 * Decides whether a URLConnection gets a monitoring wrapper. The NetworkService is looked up and
 * cached in the companion. The original connection is returned unchanged when there is no service,
 * the service is not started, or the service ignores the URL. Otherwise
 * UrlConnectionHelper.wrapUrlConnection wraps it. Any exception is logged as a warning and also
 * falls back to the original connection.
 */
package com.cloud.apm.services.network.http.urlconnection

import com.cloud.apm.APMSDK
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.services.network.NetworkService
import com.cloud.apm.services.network.http.urlconnection.wrapper.UrlConnectionHelper
import java.net.URLConnection

class URLConnectionHook {

    companion object {

        private val TAG = "URLConnectionHook"

        private var service: NetworkService? = null

        /**
         * 代理
         * @param urlConnection URLConnection
         * @return URLConnection
         */
        @JvmStatic
        fun proxy(
            urlConnection: URLConnection,
        ): URLConnection {
            return try {
                // Only a non-null lookup result is kept, so the lookup is retried on every call
                // until a service is found.
                if (service == null) {
                    service = APMSDK.getServiceByClass<NetworkService>(NetworkService::class.java)
                }

                if (service == null || !service!!.isServiceStarted || service!!.isIgnoreUrl(
                        urlConnection.url.toString()
                    )
                ) {
                    return urlConnection
                }

                UrlConnectionHelper.wrapUrlConnection(urlConnection)
            } catch (e: Exception) {
                CommonLog.warning(TAG, "[proxy] get Exception: ${e.message}")
                urlConnection
            }
        }
    }
}
