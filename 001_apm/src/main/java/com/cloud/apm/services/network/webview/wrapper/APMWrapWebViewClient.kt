/*
 * A WebViewClient that sends each shouldInterceptRequest through WebViewClientInterceptor so
 * resource loads are recorded. It then delegates to the wrapped client, or to the WebViewClient
 * defaults when none is given. Page-finished and URL-override callbacks are passed through without
 * recording.
 */
package com.cloud.apm.services.network.webview.wrapper

import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi

import com.cloud.apm.services.network.webview.interceptor.WebViewClientInterceptor

/**
 * APMWrapWebViewClient class for APMWebViewClient
 * @param wrapped The WebViewClient to delegate to, or null to use the default behaviour.
 */
class APMWrapWebViewClient(
    private val wrapped: WebViewClient? = null
) : WebViewClient() {
    companion object {
        const val TAG = "APMWebViewClient"
    }
    /**
     * Built once per wrapper and given the wrapped client, or this wrapper when none is passed.
     */
    private val interpreter = WebViewClientInterceptor(wrapped ?: this)

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // The interceptor runs this block inside the record and returns its response or null
        // unchanged. It rethrows any exception after logging it.
        return interpreter.wrapInterpret(request) {
            return@wrapInterpret if (wrapped != null) wrapped.shouldInterceptRequest(
                view, request
            ) else super.shouldInterceptRequest(view, request)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // onPageFinished returns Unit, so the elvis falls back to the superclass only when wrapped
        // is null.
        wrapped?.onPageFinished(view, url) ?: super.onPageFinished(view, url)
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun shouldOverrideUrlLoading(
        view: WebView?, request: WebResourceRequest?
    ): Boolean {
        // The wrapped client's Boolean is returned as is. The superclass default applies only when
        // no client is wrapped.
        return wrapped?.shouldOverrideUrlLoading(
            view, request
        ) ?: super.shouldOverrideUrlLoading(view, request)
    }

}
