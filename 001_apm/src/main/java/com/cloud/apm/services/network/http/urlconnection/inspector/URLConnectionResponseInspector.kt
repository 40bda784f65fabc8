/*
 * Reads response metadata from a HttpURLConnection for NetworkInspector. Reading the ID, status
 * code and message never throws, so a failed request still yields default values.
 */
package com.cloud.apm.services.network.http.urlconnection.inspector

import com.cloud.apm.services.network.config.Const
import com.cloud.apm.services.network.http.core.NetworkInspector
import java.net.HttpURLConnection

class URLConnectionResponseInspector(private val connection: HttpURLConnection, override var traceId: String = ""): NetworkInspector.ResponseInspector {

    /**
     * A non-empty traceId wins. Otherwise the first trace-parent header value is used, or "" if
     * the header is absent or reading it throws.
     */
    override fun requestId(): String = try {
        this.traceId.ifEmpty {
            connection.headerFields[Const.TRACE_PARENT_HEAD]?.firstOrNull() ?: ""
        }
    } catch (e: Exception) {
        ""
    }


    /**
     * A status read that throws is reported as Const.RESPONSE_CODE_ZERO.
     */
    override fun statusCode(): Int = try {
        connection.responseCode
    } catch (e: Exception) {
        Const.RESPONSE_CODE_ZERO
    }


    override fun statusMessage(): String = try {
        connection.responseMessage
    } catch (e: Exception) {
        e.message ?: "fail"
    }

    /**
     * An unknown length, which URLConnection reports as -1, becomes 0.
     */
    override fun contentLength(): Long = connection.contentLength.toLong().run {
        if (this < 0) {
            0
        } else {
            this
        }
    }

    override fun protocol(): String = connection.url.protocol

    override fun url(): String = connection.url.toString()

    override fun host(): String = connection.url.host

    override fun method(): String = connection.requestMethod
}
