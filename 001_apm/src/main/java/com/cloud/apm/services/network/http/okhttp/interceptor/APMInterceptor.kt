/*
 * Common base joining NetworkInterpreter behaviour with OkHttp 3's Interceptor interface.
 */
package com.cloud.apm.services.network.http.okhttp.interceptor

import com.cloud.apm.services.network.http.core.NetworkInterpreter
import okhttp3.Interceptor

abstract class APMInterceptor : NetworkInterpreter(), Interceptor {
    open val TAG = this::class.java.simpleName
}
