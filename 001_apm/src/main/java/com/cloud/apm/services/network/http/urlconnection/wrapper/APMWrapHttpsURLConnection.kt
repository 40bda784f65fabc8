/*
 * Gives callers an HttpsURLConnection they can use exactly like the one openConnection returned,
 * while an HttpURLConnectionInterceptor built around that original sees the request setup,
 * connection, streams and response reads. Each override is a one-line delegation. General HTTP
 * members go to the interceptor, and the TLS members at the end go straight to the original, which
 * the interceptor also holds. No state is kept here besides those two references, so the
 * underlying connection's call order (configure, then connect, then read) applies unchanged.
 */
package com.cloud.apm.services.network.http.urlconnection.wrapper

import com.cloud.apm.services.network.http.urlconnection.interceptor.HttpURLConnectionInterceptor
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.security.Permission
import java.security.Principal
import java.security.cert.Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

/**
 * An HttpsURLConnection that forwards every call to the original connection through
 * HttpURLConnectionInterceptor. Its own inherited fields are never used; getHeaderFieldInt, Long
 * and Date stay inherited as they go through getHeaderField(String). TLS details come straight
 * from the original connection.
 */
class APMWrapHttpsURLConnection(private val orig: HttpsURLConnection) : HttpsURLConnection(orig.url) {
    /**
     * Created once per wrapper from the original. Every forwarded call below uses this same
     * instance, so the interceptor sees one connection's whole sequence of calls in order.
     */
    private val interceptor = HttpURLConnectionInterceptor(orig)

    /**
     * connect and disconnect also go through the interceptor, not to orig directly, so opening and
     * closing the connection are part of what it sees.
     */
    override fun connect() = interceptor.tryConnect()
    override fun disconnect() = interceptor.disconnect()
    override fun usingProxy(): Boolean = interceptor.usingProxy()
    /**
     * Reports the interceptor's URL rather than the url field set by the superclass constructor,
     * which is only a copy of orig.url taken when the wrapper was built.
     */
    override fun getURL(): URL = interceptor.getUrl()
    override fun getRequestMethod(): String = interceptor.getMethod()
    override fun setRequestMethod(method: String?) = interceptor.setRequestMethod(method)
    override fun getResponseCode(): Int = interceptor.getStatusCode()
    override fun getResponseMessage(): String? = interceptor.getStatusMessage()
    /**
     * Both body streams come from the interceptor, so a caller that reads or writes the body does
     * so through whatever stream it returns.
     */
    override fun getInputStream(): InputStream = interceptor.getInputStream()
    override fun getOutputStream(): OutputStream = interceptor.getOutputStream()
    override fun getErrorStream(): InputStream? = interceptor.getErrorStream()
    override fun getPermission(): Permission = interceptor.getPermission()
    override fun getInstanceFollowRedirects(): Boolean = interceptor.getInstanceFollowRedirects()
    override fun setInstanceFollowRedirects(followRedirects: Boolean) = interceptor.setInstanceFollowRedirects(followRedirects)
    /**
     * On HttpURLConnection the streaming modes throw IllegalStateException once connected, so they
     * belong before connect or any stream call.
     */
    override fun setChunkedStreamingMode(chunklen: Int) = interceptor.setChunkedStreamingMode(chunklen)
    override fun setFixedLengthStreamingMode(contentLength: Int) = interceptor.setFixedLengthStreamingMode(contentLength)
    override fun setFixedLengthStreamingMode(contentLength: Long) = interceptor.setFixedLengthStreamingMode(contentLength)
    override fun getAllowUserInteraction(): Boolean = interceptor.getAllowUserInteraction()
    override fun setAllowUserInteraction(allowuserinteraction: Boolean) = interceptor.setAllowUserInteraction(allowuserinteraction)
    override fun getDefaultUseCaches(): Boolean = interceptor.getDefaultUseCaches()
    override fun setDefaultUseCaches(defaultusecaches: Boolean) = interceptor.setDefaultUseCaches(defaultusecaches)
    override fun getUseCaches(): Boolean = interceptor.getUseCaches()
    override fun setUseCaches(usecaches: Boolean) = interceptor.setUseCaches(usecaches)
    override fun getDoInput(): Boolean = interceptor.getDoInput()
    override fun setDoInput(doinput: Boolean) = interceptor.setDoInput(doinput)
    override fun getDoOutput(): Boolean = interceptor.getDoOutput()
    override fun setDoOutput(dooutput: Boolean) = interceptor.setDoOutput(dooutput)
    override fun getIfModifiedSince(): Long = interceptor.getIfModifiedSince()
    override fun setIfModifiedSince(ifmodifiedsince: Long) = interceptor.setIfModifiedSince(ifmodifiedsince)
    override fun getConnectTimeout(): Int = interceptor.getConnectTimeout()
    override fun setConnectTimeout(timeout: Int) = interceptor.setConnectTimeout(timeout)
    override fun getReadTimeout(): Int = interceptor.getReadTimeout()
    override fun setReadTimeout(timeout: Int) = interceptor.setReadTimeout(timeout)
    override fun getRequestProperties(): MutableMap<String, MutableList<String>> = interceptor.getRequestProperties()
    override fun getRequestProperty(key: String?): String? = interceptor.getRequestProperty(key)
    override fun setRequestProperty(key: String?, value: String?) = interceptor.setRequestProperty(key, value)
    override fun addRequestProperty(key: String?, value: String?) = interceptor.addRequestProperty(key, value)
    override fun getDate(): Long = interceptor.getDate()
    override fun getExpiration(): Long = interceptor.getExpiration()
    override fun getLastModified(): Long = interceptor.getLastModified()
    override fun getContentEncoding(): String? = interceptor.getContentEncoding()
    override fun getContentType(): String? = interceptor.getContentType()
    override fun getContentLength(): Int = interceptor.getContentLength()
    override fun getContentLengthLong(): Long = interceptor.getContentLengthLong()
    override fun getContent(): Any = interceptor.getContent()
    override fun getContent(classes: Array<Class<*>>): Any? = interceptor.getContent(classes)
    override fun getHeaderField(n: Int): String? = interceptor.getHeaderField(n)
    override fun getHeaderField(name: String?): String? = interceptor.getHeaderField(name)
    override fun getHeaderFieldKey(n: Int): String? = interceptor.getHeaderFieldKey(n)
    override fun getHeaderFields(): MutableMap<String, MutableList<String>> = interceptor.getHeaderFields()
    override fun toString(): String = interceptor.toString()

    /**
     * The TLS members bypass the interceptor and call orig directly. HttpsURLConnection throws
     * IllegalStateException from the session queries (cipher suite, certificates, principals)
     * until the connection is established, and that exception reaches the caller unchanged.
     */
    override fun getCipherSuite(): String? = orig.getCipherSuite()
    override fun getLocalCertificates(): Array<Certificate>? = orig.getLocalCertificates()
    override fun getServerCertificates(): Array<Certificate>? = orig.getServerCertificates()
    override fun getPeerPrincipal(): Principal? = orig.getPeerPrincipal()
    override fun getLocalPrincipal(): Principal? = orig.getLocalPrincipal()
    override fun getHostnameVerifier(): HostnameVerifier? = orig.getHostnameVerifier()
    /**
     * The verifier and socket factory are set on orig itself, and they only affect the handshake
     * when set before connect.
     */
    override fun setHostnameVerifier(v: HostnameVerifier?) = orig.setHostnameVerifier(v)
    override fun getSSLSocketFactory(): SSLSocketFactory? = orig.getSSLSocketFactory()
    override fun setSSLSocketFactory(sf: SSLSocketFactory?) = orig.setSSLSocketFactory(sf)
}
