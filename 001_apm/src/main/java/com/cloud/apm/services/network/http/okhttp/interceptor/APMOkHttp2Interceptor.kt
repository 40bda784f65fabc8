/*
 * Records calls made through the older com.squareup.okhttp client, following the same steps as the
 * OkHttp 3 interceptor but with the OkHttp2 inspectors. intercept refreshes the service field from
 * the SDK on every call and chooses between passing the request through and recording it. The
 * recorded path runs in a fixed order: create and start the record, interpret the request, proceed
 * inside wrapProcess, attach the response inspector, report errors, interpret the response and
 * report the record. Failures on either path are reported with a built response and rethrown
 * unchanged.
 */
package com.cloud.apm.services.network.http.okhttp.interceptor

import com.cloud.apm.APMSDK
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.services.network.NetworkService
import com.cloud.apm.services.network.config.Const
import com.cloud.apm.services.network.http.core.NetworkInspector
import com.cloud.apm.services.network.http.core.NetworkInterpreter
import com.cloud.apm.services.network.http.okhttp.inspector.OkHttp2RequestInspector
import com.cloud.apm.services.network.http.okhttp.inspector.OkHttp2ResponseInspector

class APMOkHttp2Interceptor : NetworkInterpreter(), com.squareup.okhttp.Interceptor {
    val className: String = this.javaClass.simpleName
    companion object{
        const val TAG = "APMOKHttp2Interceptor"
    }

    private var service: NetworkService? = null;

    override fun intercept(chain: com.squareup.okhttp.Interceptor.Chain): com.squareup.okhttp.Response {
        this.service = APMSDK.getServiceByClass(NetworkService::class.java)
        val request = chain.request()
        //判断service是否开启，没开启不拦截
        this.service?.apply {
            if (!isServiceStarted)
                return unInterceptResponse(chain)

            // urlString gives the full URL in OkHttp 2; matching URLs go through without a record.
            if (isIgnoreUrl(request.urlString()))
                return unInterceptResponse(chain)
        } ?: return unInterceptResponse(chain)

        return interceptResponse(request, chain)
    }

    private fun unInterceptResponse(chain: com.squareup.okhttp.Interceptor.Chain): com.squareup.okhttp.Response{
        val request = chain.request()
        return try {
            chain.proceed(request)
        } catch (e: Exception) {
            // Uses a new NetworkInspector with no record created or started, then rethrows the
            // caught exception.
            exceptionResponse(request, e, NetworkInspector());
            throw e;
        }
    }

    private fun interceptResponse(request: com.squareup.okhttp.Request, chain: com.squareup.okhttp.Interceptor.Chain): com.squareup.okhttp.Response {
        val inspector: NetworkInspector = NetworkInspector()
            .createRecord()
            .startRecord()
        // A var so the block below can swap in a copy carrying the trace parent header when
        // telemetry requests are enabled; the header lookup after wrapProcess reads from that
        // request, defaulting to an empty string.
        var realRequest = request;

        return inspector.run {
            interpretRequest(
                OkHttp2RequestInspector(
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
                        // Reports on the inspector in scope before rethrowing, so the caller still
                        // sees the original exception.
                        exceptionResponse(realRequest, e, this);
                        throw e;
                    }
                }
                .setResponseInspector(
                    OkHttp2ResponseInspector(
                        returnObject as com.squareup.okhttp.Response,
                        realRequest.header(Const.TRACE_PARENT_ID) ?: ""
                    )
                )
                .reportError()
                .interpretResponse()
                .reportRecord()
                .processResult as com.squareup.okhttp.Response
        }
    }

    /**
     * 处理请求异常
     */
    private fun exceptionResponse(
        request: com.squareup.okhttp.Request,
        e: Exception,
        networkInspector: NetworkInspector,
    ) {
        try {
            val mediaType = com.squareup.okhttp.MediaType.parse("application/json;charset=utf-8");
            val body = com.squareup.okhttp.ResponseBody.create(mediaType, e.message ?: "");
            val message = e.message;
            // Code 0 is used because no server reply exists; the status message falls back to
            // "request fail" when the exception has none.
            val response: com.squareup.okhttp.Response =
                com.squareup.okhttp.Response.Builder()
                    .code(0)
                    .message(message ?: "request fail")
                    .request(request)
                    .body(body)
                    .protocol(com.squareup.okhttp.Protocol.HTTP_1_1)
                    .build();
            // Unlike the OkHttp 3 version, only the built response and the trace header value are
            // passed to reportError, not the exception itself.
            networkInspector.reportError(OkHttp2ResponseInspector(response, request.header(Const.TRACE_PARENT_ID) ?: ""));

            // The body is closed by hand here because this response is not wrapped in use.
            response.body().close();

        } catch (ignore: Exception) {
            CommonLog.warning(TAG, "[exceptionResponse] get Exception: ${ignore.message}")
        }
    }
}
