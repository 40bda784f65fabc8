package com.cloud.apm.services.network.http.urlconnection.wrapper

import java.net.HttpURLConnection
import java.net.URLConnection
import javax.net.ssl.HttpsURLConnection

/**
 * Wraps HTTP and HTTPS connections so their exchanges are recorded. The wrappers keep the original
 * connection type, so callers can still cast the result of openConnection().
 */
object UrlConnectionHelper {

    /**
     * Other connections (file:, jar:, ...) are returned unchanged.
     */
    fun wrapUrlConnection(urlConnection: URLConnection): URLConnection = when (urlConnection) {
        // HTTPS first: it is also an HttpURLConnection.
        is HttpsURLConnection -> APMWrapHttpsURLConnection(urlConnection)
        is HttpURLConnection -> APMWrapHttpURLConnection(urlConnection)
        else -> urlConnection
    }
}
