/*
 * Adapts an OkHttp 2 Request to RequestInspector. Each accessor catches its own exception, so one
 * failing value does not stop the others.
 */
package com.cloud.apm.services.network.http.okhttp.inspector

import com.cloud.apm.services.network.http.core.NetworkInspector
import com.squareup.okhttp.Request

/**
 * Reads an OkHttp 2 request as it was handed to the interceptor. Any failure gives "".
 */
class OkHttp2RequestInspector(private val request: Request) : NetworkInspector.RequestInspector {
    /**
     * protocol reports the URL scheme, such as "https", not the HTTP version.
     */
    override fun protocol(): String = try { request.httpUrl().scheme() } catch (e: Exception) { "" }

    override fun url(): String = try { request.urlString() } catch (e: Exception) { "" }

    override fun host(): String = try { request.httpUrl().host() } catch (e: Exception) { "" }

    override fun method(): String = try { request.method() } catch (e: Exception) { "" }
}
