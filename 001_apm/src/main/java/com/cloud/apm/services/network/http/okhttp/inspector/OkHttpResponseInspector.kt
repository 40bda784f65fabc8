/*
 * Adapts an OkHttp 3 Response to ResponseInspector. Each accessor catches its own exception and
 * falls back to a neutral value ("", 0 or RESPONSE_CODE_ZERO), so a failing accessor does not
 * throw into the caller.
 */
package com.cloud.apm.services.network.http.okhttp.inspector

import com.cloud.apm.services.network.config.Const
import com.cloud.apm.services.network.http.core.NetworkInspector
import okhttp3.Response

/**
 * Reads an OkHttp 3 response without touching its body, which still goes back to the app.
 * url, host and method come from the final request, after redirects.
 */
class OkHttpResponseInspector(private val response: Response, override var traceId: String = "") :
    NetworkInspector.ResponseInspector {

    override fun requestId(): String = try {
        // A trace id passed in wins over the response header.
        traceId.ifEmpty { response.header(Const.TRACE_PARENT_HEAD) ?: "" }
    } catch (e: Exception) {
        ""
    }

    override fun statusCode(): Int = try { response.code() } catch (e: Exception) { Const.RESPONSE_CODE_ZERO }

    /**
     * A failure returns the exception message, or "fail" when it has none, unlike the "" used by
     * the other accessors.
     */
    override fun statusMessage(): String = try { response.message() } catch (e: Exception) { e.message ?: "fail" }

    /**
     * The declared length only; -1 (unknown) and other negatives are reported as 0.
     */
    override fun contentLength(): Long = try {
        (response.body()?.contentLength() ?: 0L).coerceAtLeast(0L)
    } catch (e: Exception) {
        0L
    }

    override fun protocol(): String = try { response.request().url().scheme() } catch (e: Exception) { "" }

    override fun url(): String = try { response.request().url().toString() } catch (e: Exception) { "" }

    override fun host(): String = try { response.request().url().host() } catch (e: Exception) { "" }

    override fun method(): String = try { response.request().method() } catch (e: Exception) { "" }
}
