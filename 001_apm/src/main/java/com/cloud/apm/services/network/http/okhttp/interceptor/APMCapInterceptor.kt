/*
 * Records OkHttp 3 calls for the network monitoring service. Each call fetches the NetworkService
 * and skips recording when it is missing, not started or ignores the URL. Otherwise a
 * NetworkInspector record is created and started, the request is interpreted, and the chain
 * proceeds inside wrapProcess. The response is then interpreted and the record reported. On either
 * path, a failed call is reported through exceptionResponse and the original exception is
 * rethrown.
 */
package com.cloud.apm.services.network.http.okhttp.interceptor

import com.cloud.apm.APMSDK
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.services.network.NetworkService
import com.cloud.apm.services.network.config.Const
import com.cloud.apm.services.network.http.core.NetworkInspector
import com.cloud.apm.services.network.http.okhttp.inspector.OkHttpRequestInspector
import com.cloud.apm.services.network.http.okhttp.inspector.OkHttpResponseInspector
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.IOException

open class APMCapInterceptor : APMInterceptor() {
    companion object {
        const val TAG = "APMCapInterceptor"
    }

    /**
     * Overwritten by every intercept call and read again inside the wrapProcess block to decide
     * whether to add the trace header.
     */
    private var service: NetworkService? = null;

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        this.service = APMSDK.getServiceByClass(NetworkService::class.java)
        val request = chain.request()
        service?.apply {
            if (!isServiceStarted)
                return unInterceptResponse(chain)

            if (isIgnoreUrl(request.url().toString()))
                return unInterceptResponse(chain)
        } ?: return unInterceptResponse(chain)

        return interceptResponse(request, chain)
    }

    private fun interceptResponse(request: Request, chain: Interceptor.Chain): Response {
        val inspector: NetworkInspector = NetworkInspector()
            .createRecord()
            .startRecord()
        // A var captured by the block below, so the later header lookup reads from the request
        // actually sent, or gets an empty string when no trace header was added.
        var realRequest = request;

        return inspector.run {
            interpretRequest(
                OkHttpRequestInspector(
                    request
                )
            )
                .wrapProcess {
                    try {
                        if (service?.isOpenTelemetryRequest() == true) {
                            realRequest = request.newBuilder().header(
                                Const.TRACE_PARENT_ID, wrapTrace(createTraceId(), true)
                            ).build()
                        }
                        chain.proceed(realRequest)
                    } catch (e: Exception) {
                        CommonLog.warning(TAG, "[interceptResponse] get Exception: ${e.message}")
                        // Reports the failure on the inspector in scope, then rethrows so OkHttp's
                        // caller still sees the original exception.
                        exceptionResponse(realRequest, e, this)
                        throw e;
                    }
                }
                .setResponseInspector(
                    OkHttpResponseInspector(
                        returnObject as Response,
                        realRequest.header(Const.TRACE_PARENT_ID) ?: ""
                    )
                )
                .reportError()
                .interpretResponse()
                .reportRecord()
                .processResult as Response
        }
    }

    private fun unInterceptResponse(
        chain: Interceptor.Chain
    ): Response {
        val request = chain.request()
        return try {
            chain.proceed(request)
        } catch (e: Exception) {
            // A fresh NetworkInspector without createRecord or startRecord carries the error
            // report, since this path keeps no record.
            exceptionResponse(request, e, NetworkInspector())
            throw e;
        }
    }

    private fun exceptionResponse(
        request: Request,
        e: Exception,
        networkInspector: NetworkInspector,
    ) {
        // Builds a response with code 0, since no server reply exists, carrying the exception
        // message or "request fail". Any failure here is logged and swallowed so it cannot replace
        // the exception the caller rethrows.
        try {
            val mediaType = MediaType.parse("application/json;charset=utf-8");
            val body = ResponseBody.create(mediaType, e.message ?: "");
            val message = e.message;
            val response: Response =
                Response.Builder()
                    .code(0)
                    .message(message ?: "request fail")
                    .request(request)
                    .body(body)
                    .protocol(Protocol.HTTP_1_1)
                    .build();

            // use closes the response and its body after reporting, even if reportError throws.
            response.use {
                networkInspector.reportError(
                    OkHttpResponseInspector(
                        response,
                        request.header(Const.TRACE_PARENT_ID) ?: ""
                    ), e
                );
            }
        } catch (ignore: Exception) {
            CommonLog.warning(TAG, "[exceptionResponse] get Exception: ${ignore.message}")
        }
    }

}
