/*
 * Adapts an OkHttp 3 Request to RequestInspector with a fallback per accessor. It has the same
 * shape as the OkHttp 2 version but reads through the HttpUrl returned by url().
 */
package com.cloud.apm.services.network.http.okhttp.inspector

import com.cloud.apm.services.network.http.core.NetworkInspector
import okhttp3.Request

/**
 * Reads an OkHttp 3 request as it was handed to the interceptor. Any failure gives "".
 */
class OkHttpRequestInspector(private val request: Request) : NetworkInspector.RequestInspector {
    override fun protocol(): String = try { request.url().scheme() } catch (e: Exception) { "" }

    /**
     * HttpUrl.toString gives the full URL text.
     */
    override fun url(): String = try { request.url().toString() } catch (e: Exception) { "" }

    override fun host(): String = try { request.url().host() } catch (e: Exception) { "" }

    override fun method(): String = try { request.method() } catch (e: Exception) { "" }
}
