/*
 * Lazily builds, once per process and under a lock, the socket factory and hostname verifier that
 * TransportUtil installs on HTTPS connections. Below Lollipop, the context comes from the
 * AndroidOpenSSL provider and its factory is wrapped in NoSSLv3Factory; otherwise, the plain
 * factory of an "SSL" context is returned.
 */
package com.cloud.apm.common.transport.ssl

import android.os.Build
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory

object SSLHelper {
    val socketFactory: SSLSocketFactory by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val sc = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            SSLContext.getInstance("TLS", "AndroidOpenSSL")
        } else {
            SSLContext.getInstance("SSL")
        }
        // 0 means no session timeout
        sc.serverSessionContext.sessionTimeout = 0
        // null trust managers use the platform's default certificate validation
        sc.init(null, null, null)

        // 禁用SSLv3连接
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            NoSSLv3Factory(sc.socketFactory)
        } else {
            sc.socketFactory
        }
    }

    val hostnameVerifier: HostnameVerifier by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // The platform default verifier, cached after its first access.
        HttpsURLConnection.getDefaultHostnameVerifier()
    }


}
