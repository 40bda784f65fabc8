/*
 * Sends one HTTP or HTTPS request synchronously and reports the outcome to a callback and to
 * DataManager's failure state. request opens and configures the connection through initConnection,
 * which installs SSLHelper's socket factory and hostname verifier on HTTPS connections. It then
 * writes the body with writeData when the request asks for one, reads the status code, and lets
 * readResponse pick the input or error stream by that code. A 2xx code clears the failure state
 * and any other code records a failure before the callback gets the code and body. An exception
 * thrown before the callback records a failure, is turned into a message by handleException, and
 * is rethrown as ClientException.
 */
package com.cloud.apm.common.transport

import com.cloud.apm.DataManager
import com.cloud.apm.common.exception.ClientException
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.common.log.ErrorLog
import com.cloud.apm.common.transport.ssl.SSLHelper
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

object TransportUtil {

    const val TAG = "TransportUtil"

    /**
     * http request
     * @param completed  on complete callback
     */
    fun request(request: Request, completed: (code: Int, msg: String) -> Unit = { _, _ -> }) {
        // Declared outside the try so the catch block can still read header fields from a
        // connection that was opened before the failure.
        var urlConnection: HttpURLConnection? = null
        try {
            urlConnection = initConnection(request)
            // Only requests flagged as needing a body write one; writeData also skips an empty
            // body, so a flagged request with no bytes sends nothing.
            if (request.isNeedBodyRequest) {
                writeData(urlConnection, request.body)
            }

            var resultCode: Int
            try {
                // A null connection, which happens when the URL is not HTTP(S), yields -1; that
                // value is then counted as a failure, because -1 / 200 is 0.
                resultCode = urlConnection?.responseCode ?: -1
            } catch (e: Exception) {
                val errorMessage = "get responseCode fail: ${e.message}"
                CommonLog.warning(TAG, errorMessage)
                // Rethrown into the outer catch, where it is counted as a failure and reported in
                // the "errorCode | errorMessage" form.
                throw ClientException(errorMessage)
            }

            // readResponse never throws and falls back to an empty string, so a failed body read
            // does not turn a valid status into an exception.
            val resultContent = readResponse(urlConnection, resultCode)
            CommonLog.debug(TAG, "RequestData final code: $resultCode  $resultContent")

            // 判断 成功与失败
            if (isSuccessStatusCode(resultCode)) {
                // Reached only for 200–299. For example, 204 / 200 = 1 and 204 % 200 = 4 < 100,
                // while 304 gives 104 and 404 gives 2 / 200 = 0.
                DataManager.singleInstance.resetFailLocked()
                DataManager.singleInstance.resetRequestFail()
            } else {
                DataManager.singleInstance.requestFailed()
            }
            completed(resultCode, resultContent)
        } catch (e: Exception) {
            DataManager.singleInstance.requestFailed()
            // Keeps only the first value of each header for the debug log; with no connection, an
            // empty map is logged.
            val header: Map<String, String> = (urlConnection?.headerFields?.mapValues { it.value[0] } ?: emptyMap())
            // 处理报错的捕获
            val errorMessage = handleException(e, header)
            // Only the built message survives; the original exception is not attached.
            throw ClientException(errorMessage)
        }
    }

    /**
     * 2xx 状态码视为成功
     */
    fun isSuccessStatusCode(statusCode: Int): Boolean = statusCode / 200 == 1 && statusCode % 200 < 100

    /**
     * 处理http请求中的各种异常
     * @param header 请求头
     */
    private fun handleException(e: Exception, header: Map<String, String>): String {
        // The same code, -1000, is passed to ErrorLog for every kind of exception.
        val errorCode = -1000
        // The SSL, connect and unknown-host branches must stay above the IOException branch, since
        // those types are IOException subclasses and would otherwise get the generic IO message.
        val errorMsg = when (e) {
            is SecurityException -> {
                "No Permission：INTERNET."
            }
            is SSLHandshakeException -> {
                "SSL Handshake Exception : ${e.message}"
            }
            is SSLPeerUnverifiedException -> {
                "Certificate has not been verified,Request is restricted!"
            }
            is ConnectException -> {
                "Request failed，response message ${e.message}"
            }
            is UnknownHostException -> {
                "Invalid URL.No address associated with hostname ${e.message}"
            }
            is IOException -> {
                "post request IO Exception. + ${e.message}"
            }
            is IllegalAccessException -> {
                "IllegalAccess exception: + ${e.message}"
            }
            is ClientException -> {
                "${e.errorCode} | ${e.errorMessage}"
            }
            else -> {
                "other exception: + ${e.message}"
            }
        }

        // The headers go only to the debug log, while the message and code go to ErrorLog.
        CommonLog.debug(TAG, "request fail, request header: $header")
        ErrorLog.networkErrorWithCode(errorMsg, errorCode)
        return errorMsg
    }


    /**
     * 往connection中写入数据
     * @param openConnection connection
     * @param postBody 报文的请求体
     */
    @Throws(ClientException::class)
    private fun writeData(openConnection: HttpURLConnection?, postBody: ByteArray) {
        var out: OutputStream? = null
        var bufferedOutputStream: BufferedOutputStream? = null
        try {
            // initConnection returns null for non-HTTP URLs; in that case nothing is written and
            // request later sees a -1 status.
            if (openConnection == null) {
                CommonLog.debug(TAG, "connection is null")
                return
            }

            if (postBody.isNotEmpty()) {
                out = openConnection.outputStream
                bufferedOutputStream = BufferedOutputStream(out)
                bufferedOutputStream.write(postBody)
                bufferedOutputStream.flush()
            } else {
                CommonLog.debug(TAG, "report data is empty")
            }
        } catch (e: Exception) {
            // Any write failure is wrapped, so request's catch records it as a failed request.
            throw ClientException("write compressBody data error ${e.message}")
        } finally {
            // Closed wrapper first, then the underlying stream.
            StreamUtil.closeQuietly(bufferedOutputStream)
            StreamUtil.closeQuietly(out)
        }
    }

    /**
     * read response from http connection
     * @return response body
     */
    private fun readResponse(openConnection: HttpURLConnection?, resultCode: Int): String {
        var inputStream: InputStream? = null
        var output: ByteArrayOutputStream? = null
        var response = ""
        try {
            // Codes below 400, including -1, read the normal stream, and codes of 400 or above
            // read errorStream. errorStream is null when the server sent no error body, so the
            // loop is skipped and "" is returned.
            inputStream = if (resultCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                openConnection?.inputStream
            } else {
                openConnection?.errorStream
            }
            // read response
            output = ByteArrayOutputStream()
            // Copies in 1 KB chunks until read returns -1.
            val buffer = ByteArray(1024)
            while (inputStream != null) {
                val size = inputStream.read(buffer)
                if (size == -1) {
                    break
                }
                output.write(buffer, 0, size)
            }
            // Always decoded as UTF-8, whatever charset the response declares.
            response = output.toString("UTF-8")
        } catch (e: Throwable) {
            CommonLog.warning(TAG, "readResponse stream read fail: ${e.message}")
        } finally {
            StreamUtil.closeQuietly(output)
            StreamUtil.closeQuietly(inputStream)
        }
        return response
    }

    /**
     * init HttpConnection
     * @return openConnection
     */
    @Throws(IOException::class)
    private fun initConnection(request: Request): HttpURLConnection? {
        // A malformed URL throws here and reaches request's catch as an IO exception message.
        val url = URL(request.url)
        CommonLog.debug(TAG, "will connection Url: $url")

        // set url connection
        val openConnection = url.openConnection() as? HttpURLConnection
        openConnection?.requestMethod = request.method.name
        openConnection?.doOutput = request.isNeedBodyRequest
        openConnection?.doInput = true
        openConnection?.useCaches = false
        // 15 seconds for both connecting and reading; a timeout surfaces as an IOException and
        // gets the IO message.
        openConnection?.connectTimeout = 15 * 1000
        openConnection?.readTimeout = 15 * 1000


        // SSL settings must be applied before connect(), which happens at the end of this method.
        if (openConnection is HttpsURLConnection) {
            configHttpsConnection(openConnection)
        }

        // Headers must be set before connect(); the connection rejects property changes once
        // connected.
        for ((key, value) in request.headers) {
            openConnection?.setRequestProperty(key, value)
        }

        CommonLog.debug(TAG, "header : ${openConnection?.requestProperties}")
        openConnection?.connect()
        return openConnection

    }

    /**
     * config for https : SSL socket factory and HostnameVerifier
     * @param connection HttpsURLConnection
     */
    @Throws(ClientException::class)
    private fun configHttpsConnection(connection: HttpsURLConnection?) {
        try {
            // The first HTTPS request triggers SSLHelper's lazy initialization, so failures inside
            // that initializer are caught and wrapped here as well.
            connection?.sslSocketFactory = SSLHelper.socketFactory
            connection?.hostnameVerifier = SSLHelper.hostnameVerifier
        } catch (e: Exception) {
            throw ClientException("ssl socket factory set error : ${e.localizedMessage}")
        }
    }

}
