/*
 * Provides an X509TrustManager whose server and client checks have empty bodies, so they return
 * for any chain and auth type without throwing. Its accepted-issuer list is always empty. Lint
 * warnings for this pattern are suppressed on the class and both check methods.
 */
package com.cloud.apm.common.transport.ssl

import android.annotation.SuppressLint
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

@SuppressLint("CustomX509TrustManager")
class TrustAllTrustManager : TrustManager, X509TrustManager {

    override fun getAcceptedIssuers(): Array<X509Certificate>? {
        // Returns a non-null empty array even though the declared type allows null.
        return emptyList<X509Certificate>().toTypedArray()
    }

    @Throws(CertificateException::class)
    @SuppressLint("TrustAllX509TrustManager")
    override fun checkServerTrusted(certs: Array<X509Certificate>, authType: String) {

    }

    @Throws(CertificateException::class)
    @SuppressLint("TrustAllX509TrustManager")
    override fun checkClientTrusted(certs: Array<X509Certificate>, authType: String) {

    }
}
