/*
 * Wraps an HttpURLConnection so that its first response access is recorded for network monitoring,
 * while other calls pass straight to the wrapped connection. Request setters and getters forward
 * directly. Response getters go through wrapResponse, which, under one reentrant lock, connects
 * via tryConnect and runs the access. When NetworkService is running and the URL is not ignored,
 * it also records the request and response through the inherited inspector. Before connecting, a
 * trace header may be added, and its id is kept for the response record; the flags held under the
 * lock keep recording to the first response access only.
 */
package com.cloud.apm.services.network.http.urlconnection.interceptor

import android.os.Build
import androidx.annotation.RequiresApi
import com.cloud.apm.APMSDK
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.services.network.NetworkService
import com.cloud.apm.services.network.config.Const
import com.cloud.apm.services.network.http.core.NetworkInspector
import com.cloud.apm.services.network.http.core.NetworkInterpreter
import com.cloud.apm.services.network.http.urlconnection.inspector.URLConnectionRequestInspector
import com.cloud.apm.services.network.http.urlconnection.inspector.URLConnectionResponseInspector
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.security.Permission
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class HttpURLConnectionInterceptor(private val wrapped: HttpURLConnection) :
    NetworkInterpreter() {
    /**
     * Set only after wrapped.connect() succeeds, so after a failed connect it stays false and a
     * later direct tryConnect call would try again.
     */
    private var isHandledConnect = false
    /**
     * Set once the first response access ends, whether it returned or threw, and also when
     * tryConnect fails; from then on response getters skip connecting and recording.
     */
    private var isHandledResponse = false
    /**
     * Stays empty unless addOTLTraceId writes a new trace header; it is passed to each
     * URLConnectionResponseInspector so the response side carries the same id.
     */
    private var traceId: String = ""
    /**
     * Reentrant because wrapResponse already holds it when tryConnect takes it again, and
     * disconnect may hold it twice on the same thread.
     */
    private val lock = ReentrantLock()

    // The first response access connects and is recorded; later accesses go straight to the connection.
    private fun <T> wrapResponse(applyBlock: () -> T): T {
        lock.withLock {
            return if (isHandledResponse) {
                applyBlock()
            } else {
                wrapInterpret {
                    try {
                        tryConnect()
                        return@wrapInterpret applyBlock()
                    } finally {
                        // In finally so that an exception from connecting or from the access still
                        // marks the response handled, and the next getter goes straight to the
                        // connection instead of opening a second record.
                        isHandledResponse = true
                    }
                }
            }
        }
    }

    /**
     * Runs the block unrecorded when NetworkService is missing, not started, or ignores this URL;
     * otherwise it describes the request before the block runs, builds a response inspector after
     * it, and reports the record.
     */
    private fun <T> wrapInterpret(applyBlock: () -> T): T {
        val networkService = APMSDK.getServiceByClass(NetworkService::class.java)
        if (networkService == null || !networkService.isServiceStarted || networkService.isIgnoreUrl(
                wrapped.url.toString()
            )
        ) {
            return applyBlock()
        }

        inspector.createRecord()
        // Assigned inside the lambda only after the block returns; reportError and
        // interpretResponse read it after wrapProcess returns, so they see that assignment, and it
        // is still null if the block threw.
        var responseInspector: NetworkInspector.ResponseInspector? = null
        return inspector.startRecord()
            .interpretRequest(URLConnectionRequestInspector(wrapped))
            .wrapProcess {
                try {
                    val result = applyBlock()
                    responseInspector =
                        URLConnectionResponseInspector(wrapped, traceId)
                    return@wrapProcess result
                } catch (exception: Exception) {
                    CommonLog.warning(TAG, "warp process get exception: ${exception.message}")
                    exception.printStackTrace()
                    // Rethrown after logging so the caller of the getter gets the same exception
                    // the plain connection would raise.
                    throw exception
                }
            }
            .reportError(responseInspector)
            .interpretResponse(responseInspector)
            .reportRecord()
            .processResult as T
    }

    // HttpURLConnection sends a GET with output enabled as a POST.
    val requestMethod: String
        get() = if (wrapped.doOutput && wrapped.requestMethod == "GET") {
            "POST"
        } else {
            wrapped.requestMethod
        }

    /**
     * Adds the trace header before connecting, because request headers can no longer be set on a
     * connected HttpURLConnection.
     */
    fun tryConnect() {
        lock.withLock {
            if (isHandledConnect) {
                return
            }
            addOTLTraceId()
            try {
                wrapped.connect()
                isHandledConnect = true
            } catch (exception: Exception) {
                // The failure is reported here with the trace id, and marking the response handled
                // stops later getters from trying to connect and record again.
                isHandledResponse = true
                CommonLog.debug(TAG, "tryConnect has exception, error: ${exception.message}")
                inspector.reportError(URLConnectionResponseInspector(wrapped, traceId), exception)
                throw exception
            }
        }
    }

    /**
     * Writes a header only when the service asks for OpenTelemetry requests and the caller set
     * none; an existing header is left as is and traceId stays empty. Any exception, such as
     * setting a header after the connection opened, is logged and swallowed, so tracing cannot
     * stop the request.
     */
    private fun addOTLTraceId(){
        try{
            val networkService =
                APMSDK.getServiceByClass(NetworkService::class.java)
            val isOpenTelemetryRequest = networkService!=null && networkService.isOpenTelemetryRequest()
            if(isOpenTelemetryRequest){
                val traceparent = wrapped.getRequestProperty(Const.TRACE_PARENT_ID)
                if(traceparent.isNullOrBlank()){
                    val id = createTraceId()
                    wrapped.setRequestProperty(Const.TRACE_PARENT_ID, wrapTrace(id, true))
                    traceId = id
                }
            }
        }catch (ex: Exception){
            CommonLog.debug(TAG,"addTraceId exception: ${ex.localizedMessage}")
        }
    }

    fun disconnect() {
        // While another thread holds the lock, as in a first response access still waiting for the
        // server, the disconnect goes straight to the connection so that it aborts that call.
        if (!lock.tryLock()) return wrapped.disconnect()
        // With the lock held, disconnect still passes through wrapResponse, so if no response
        // getter has run yet, this call first connects and records. Hold count: tryLock makes it
        // 1, withLock 2, leaving withLock 1, and finally unlock 0.
        try { wrapResponse { wrapped.disconnect() } } finally { lock.unlock() }
    }

    fun usingProxy(): Boolean = wrapped.usingProxy()

    /**
     * Returns the method exactly as set, unlike requestMethod, which reports POST for a GET with
     * output enabled.
     */
    fun getMethod(): String = wrapped.requestMethod

    /**
     * Like each response getter below, the first such call connects and is the one wrapped in a
     * record; later calls read the connection directly.
     */
    fun getStatusCode(): Int = wrapResponse { wrapped.responseCode }

    fun getStatusMessage(): String = wrapResponse { wrapped.responseMessage }

    fun getApi(): String = wrapped.url.toString()

    fun getOutputStream(): OutputStream {
        // getOutputStream connects, so the trace header goes on first.
        addOTLTraceId()
        return wrapped.outputStream
    }

    fun getInputStream(): InputStream = wrapResponse { wrapped.inputStream }

    private fun getOriginalApi(): String = wrapped.url.toString()

    fun getErrorStream(): InputStream? = wrapResponse { wrapped.errorStream }

    fun getPermission(): Permission = wrapped.permission

    @Throws(ProtocolException::class)
    fun setRequestMethod(method: String?) {
        wrapped.requestMethod = method
    }

    fun getContentEncoding(): String? = wrapResponse { wrapped.contentEncoding }

    fun getInstanceFollowRedirects(): Boolean = wrapped.instanceFollowRedirects

    fun setInstanceFollowRedirects(followRedirects: Boolean) {
        wrapped.instanceFollowRedirects = followRedirects
    }

    fun setChunkedStreamingMode(chunkLength: Int) {
        wrapped.setChunkedStreamingMode(chunkLength)
    }

    fun getAllowUserInteraction(): Boolean {
        return wrapped.allowUserInteraction
    }

    fun setAllowUserInteraction(newValue: Boolean) {
        wrapped.allowUserInteraction = newValue
    }

    fun getDate(): Long = wrapResponse { wrapped.date }

    fun getDefaultUseCaches(): Boolean {
        return wrapped.defaultUseCaches
    }

    fun setDefaultUseCaches(newValue: Boolean) {
        wrapped.defaultUseCaches = newValue
    }

    fun getDoInput(): Boolean = wrapped.doInput

    fun setDoInput(newValue: Boolean) {
        wrapped.doInput = newValue
    }

    fun getDoOutput(): Boolean = wrapped.doOutput

    fun setDoOutput(newValue: Boolean) {
        wrapped.doOutput = newValue
    }

    fun getExpiration(): Long = wrapResponse { wrapped.expiration }

    fun getRequestProperties(): MutableMap<String, MutableList<String>> = wrapped.requestProperties

    fun addRequestProperty(field: String?, newValue: String?) {
        wrapped.addRequestProperty(field, newValue)
    }

    fun getIfModifiedSince(): Long {
        return wrapped.ifModifiedSince
    }

    fun setIfModifiedSince(newValue: Long) {
        wrapped.ifModifiedSince = newValue
    }

    fun getLastModified(): Long = wrapResponse { wrapped.lastModified }

    fun getRequestProperty(field: String?): String? = wrapped.getRequestProperty(field)

    fun getUrl(): URL = wrapped.url

    fun getUseCaches(): Boolean = wrapped.useCaches

    fun setUseCaches(newValue: Boolean) {
        wrapped.useCaches = newValue
    }

    fun setRequestProperty(field: String?, newValue: String?) {
        wrapped.setRequestProperty(field, newValue)
    }

    fun getConnectTimeout(): Int = wrapped.connectTimeout

    fun setConnectTimeout(timeoutMillis: Int) {
        wrapped.connectTimeout = timeoutMillis
    }

    fun getReadTimeout(): Int = wrapped.readTimeout

    fun setReadTimeout(timeoutMillis: Int) {
        wrapped.readTimeout = timeoutMillis
    }

    fun setFixedLengthStreamingMode(contentLength: Int) {
        wrapped.setFixedLengthStreamingMode(contentLength)
    }

    fun setFixedLengthStreamingMode(contentLength: Long) {
        // Below KitKat nothing is set, so the connection keeps its default streaming mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            wrapped.setFixedLengthStreamingMode(contentLength)
        }
    }

    fun getHeaderField(n: Int): String? = wrapResponse { wrapped.getHeaderField(n) }

    fun getHeaderFields(): MutableMap<String, MutableList<String>> = wrapResponse { wrapped.headerFields }

    /**
     * Reads the first value stored under this exact key in headerFields, or null when the key is
     * absent or its list is empty; it does not call wrapped.getHeaderField(key).
     */
    fun getHeaderField(key: String?): String? = wrapResponse {
        wrapped.headerFields[key]?.firstOrNull()
    }

    fun getHeaderFieldKey(n: Int): String? = wrapResponse { wrapped.getHeaderFieldKey(n) }

    fun getContent(): Any = wrapResponse { wrapped.content }

    fun getContent(types: Array<Class<*>>): Any? = wrapResponse { wrapped.getContent(types) }

    fun getContentLength(): Int = wrapResponse { wrapped.contentLength }

    /**
     * Annotated for API 24, so lint flags calls from code that may run on older versions.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    fun getContentLengthLong(): Long = wrapResponse { wrapped.contentLengthLong }

    fun getContentType(): String? = wrapResponse { wrapped.contentType }

    /**
     * Delegates without wrapResponse, so printing the wrapper neither connects nor records.
     */
    override fun toString(): String = wrapped.toString()

    companion object {
        private const val TAG = "HttpURLConnectionInterceptor"
    }
}
