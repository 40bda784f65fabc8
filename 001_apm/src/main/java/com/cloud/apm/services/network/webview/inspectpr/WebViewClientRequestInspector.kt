/*
 * Adapts a WebView resource request to the request inspector interface, reading every value from
 * the request's Uri and method on each call.
 */
package com.cloud.apm.services.network.webview.inspectpr

import android.webkit.WebResourceRequest

import com.cloud.apm.services.network.http.core.NetworkInspector

/**
 * WebViewClientRequestInspector class for WebViewClientInterceptor in the HTTP request
 *
 * @property request The WebResourceRequest instance.
 */
class WebViewClientRequestInspector(
    private val request: WebResourceRequest
) : NetworkInspector.RequestInspector {
    override fun protocol(): String {
        // A Uri without a scheme is reported as "http".
        return request.url.scheme ?: "http"
    }

    override fun url(): String {
        return request.url.toString()
    }

    override fun host(): String {
        // A Uri without a host gives an empty string rather than null.
        return request.url.host ?: ""
    }

    override fun method(): String {
        return request.method
    }
}
