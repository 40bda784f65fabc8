/*
 * Adapts a WebView request and its possibly null response to the response inspector interface.
 * Response fields fall back to empty or zero defaults when there is no response, or when reading
 * them throws. URL fields come from the request.
 */
package com.cloud.apm.services.network.webview.inspectpr

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

import com.cloud.apm.services.network.config.Const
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
    /**
     * Reads the trace header from the response headers. It is empty when the response or its
     * header map is null, when the header is missing, or when reading throws.
     */
    override fun requestId(): String {
        return try {
            response?.responseHeaders?.get(Const.TRACE_PARENT_HEAD) ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    override fun statusCode(): Int {
        return try {
            response?.statusCode ?: Const.RESPONSE_CODE_ZERO
        } catch (_: Exception) {
            // A null response also ends here, through the elvis.
            Const.RESPONSE_CODE_ZERO
        }
    }

    override fun statusMessage(): String {
        return try {
            response?.reasonPhrase ?: ""
        } catch (e: Exception) {
            // On failure the exception's message, or "fail" when it has none, becomes the status
            // message.
            e.message ?: "fail"
        }
    }

    override fun contentLength(): Long {
        // The body is never measured, so the length is always reported as 0.
        return 0L
    }

    /**
     * Mirrors WebViewClientRequestInspector, so the request and response parts of a record
     * describe the same URL.
     */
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
