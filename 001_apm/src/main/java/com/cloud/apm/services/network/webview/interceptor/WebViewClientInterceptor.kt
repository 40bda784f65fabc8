package com.cloud.apm.services.network.webview.interceptor

import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi

import com.cloud.apm.APMSDK
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.services.network.NetworkService
import com.cloud.apm.services.network.http.core.NetworkInspector
import com.cloud.apm.services.network.http.core.NetworkInterpreter
import com.cloud.apm.services.network.webview.inspectpr.WebViewClientRequestInspector
import com.cloud.apm.services.network.webview.inspectpr.WebViewClientResponseInspector

/**
 * WebViewClientInterceptor class of WebViewClient
 *
 * @param wrapped The wrapped WebViewClient instance.
 */
class WebViewClientInterceptor(private val wrapped: WebViewClient) : NetworkInterpreter() {
    companion object {
        private const val TAG = "WebViewClientInterceptor"
    }

    /**
     * Wrap and interprets a HTTP request using the provided applyBlock function.
     *
     * @param request       The WebResourceRequest to be intercepted.
     * @param applyBlock    The function to be applied to the HTTP request.
     * @return The WebResourceResponse obtained from the applyBlock function.
     *
     * @throws Exception if an exception occurred while processing the HTTP request.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun wrapInterpret(
        request: WebResourceRequest?,
        applyBlock: () -> WebResourceResponse?
    ): WebResourceResponse? {
        // Requests with no request object, no started network service, or an ignored URL go
        // straight to applyBlock and are not recorded.
        if (request == null)
            return applyBlock()
        val service = APMSDK.getServiceByClass(NetworkService::class.java)
        if (service == null || !service.isServiceStarted) {
            return applyBlock()
        }
        val url = request.url.toString()
        if (service.isIgnoreUrl(url)) {
            return applyBlock()
        }
        // Set inside the wrapProcess block. reportError and interpretResponse receive it as
        // arguments evaluated after wrapProcess returns, and it is null unless applyBlock
        // returned a response: null is the normal "load it yourself" answer, not an error, so
        // such a load is only recorded, from the request.
        var responseInspector: WebViewClientResponseInspector? = null
        return NetworkInspector()
            .createRecord()
            .startRecord()
            .interpretRequest(WebViewClientRequestInspector(request))
            .wrapProcess {
                val response: WebResourceResponse?
                try {
                    response = applyBlock()
                    responseInspector = response?.let { WebViewClientResponseInspector(request, it) }
                } catch (e: Exception) {
                    CommonLog.warning(TAG, "warp process get exception: ${e.message}")
                    e.printStackTrace()
                    // Rethrown after logging so the caller still sees the failure.
                    throw e
                }
                response
            }
            .reportError(responseInspector)
            .interpretResponse(responseInspector ?: WebViewClientResponseInspector(request, null))
            .reportRecord()
            .processResult as WebResourceResponse?
    }

}
