package com.cloud.apm.services.network.webview.inspectpr

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

import com.cloud.apm.services.network.http.core.NetworkInspector

/**
 * WebViewClientResponseInspector class for WebViewClientInterceptor in the HTTP response
 *
 * @property request The WebResourceRequest instance.
 * @property response The WebResourceResponse instance.
 */
class WebViewClientResponseInspector(
    private val request: WebResourceRequest,
    private val response: WebResourceResponse?,
    override var traceId: String = ""
) : NetworkInspector.ResponseInspector {
    override fun requestId(): String {
        return try {
            // A missing response or header gives an empty id, and any exception while reading
            // headers is swallowed, so this never throws to the caller.
            response?.responseHeaders?.get("lubanops-ntrace-id") ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    override fun statusCode(): Int {
        return try {
            // A null response reports status 0, which is also returned if reading the code throws.
            response?.statusCode ?: 0
        } catch (_: Exception) {
            0
        }
    }

    override fun statusMessage(): String {
        return try {
            // On failure the exception message, or "fail", is returned in place of the reason
            // phrase.
            response?.reasonPhrase ?: ""
        } catch (e: Exception) {
            e.message ?: "fail"
        }
    }

    override fun contentLength(): Long {
        val contentLength = 0L
        return if (contentLength < 0L) 0L else contentLength
    }

    override fun protocol(): String {
        return request.url.scheme ?: "http"
    }

    override fun url(): String {
        return request.url.toString()
    }

    override fun host(): String {
        return request.url.host ?: ""
    }

    override fun method(): String {
        return request.method
    }
}
