/*
 * Exposes the request side of a HttpURLConnection to NetworkInspector, reading the protocol, full
 * URL and host from its URL, and the method from requestMethod.
 */
package com.cloud.apm.services.network.http.urlconnection.inspector

import com.cloud.apm.services.network.http.core.NetworkInspector
import java.net.HttpURLConnection

class URLConnectionRequestInspector(private val connection: HttpURLConnection) :
    NetworkInspector.RequestInspector {
    override fun protocol(): String = connection.url.protocol

    override fun url(): String = connection.url.toString()

    override fun host(): String = connection.url.host

    override fun method(): String = connection.requestMethod
}
