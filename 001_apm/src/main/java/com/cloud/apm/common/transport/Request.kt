/*
 * Holds one HTTP request as url, method, body bytes and headers, with a Builder that assembles it
 * step by step. equals and hashCode compare the ByteArray body by content, whereas the data-class
 * defaults would compare it by reference. isNeedBodyRequest tells a sender whether the body
 * belongs on the wire for the chosen method.
 */
package com.cloud.apm.common.transport

import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap

/**
 * @Description: 请求
 */
data class Request(
    val url: String,
    val method: HttpMethodName = HttpMethodName.GET,
    val body: ByteArray = byteArrayOf(),
    val headers: ConcurrentHashMap<String, String> = ConcurrentHashMap()
) {

    /**
     * 是否需要请求体
     */
    val isNeedBodyRequest: Boolean get() {
        // For any other method a non-empty body is still stored, but it is reported as not needed.
        return (method == HttpMethodName.POST
                || method == HttpMethodName.PUT
                || method == HttpMethodName.PATCH)
    }

    // body is compared by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Request

        if (url != other.url) return false
        if (method != other.method) return false
        if (!Arrays.equals(body, other.body)) return false
        if (headers != other.headers) return false

        return true
    }

    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + method.hashCode()
        // Arrays.hashCode matches the Arrays.equals used in equals, so requests with equal bytes
        // hash alike.
        result = 31 * result + Arrays.hashCode(body)
        result = 31 * result + headers.hashCode()
        return result
    }

    class Builder(urlStr: String = "") {
        private var url: String = urlStr
        private var method: HttpMethodName = HttpMethodName.GET
        private var body: ByteArray = byteArrayOf()
        /**
         * build passes this map itself rather than a copy. Later addProperty calls on the same
         * Builder therefore also change Requests already built. setHeader swaps in the caller's
         * map and drops entries added before it.
         */
        private var headers: ConcurrentHashMap<String, String> = ConcurrentHashMap()

        fun setURL(url: String): Builder {
            this.url = url
            return this
        }

        fun setMethod(method: HttpMethodName): Builder {
            this.method = method
            return this
        }

        fun setBody(body: ByteArray): Builder {
            this.body = body
            return this
        }

        fun addProperty(key: String, value: String): Builder {
            headers[key] = value
            return this
        }

        fun setHeader(headers: ConcurrentHashMap<String, String>): Builder {
            this.headers = headers
            return this
        }

        fun build(): Request {
            return Request(url, method, body, headers)
        }
    }
}
