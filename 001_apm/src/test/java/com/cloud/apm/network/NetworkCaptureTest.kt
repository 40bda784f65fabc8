/*
 * Checks network capture for OkHttp 3, OkHttp 2, HttpURLConnection through URLConnectionHook, and
 * WebViewClient through APMWrapWebViewClient. One MockWebServer serves "hello!" on every path and
 * remembers each request by path. Each client makes three requests: one to a "skip" URL that must
 * give no record, one served request that must give one "net" record and carry a traceparent
 * header, and one to a closed port. That last request must still throw and store one NetworkError
 * "aer" record.
 */
package com.cloud.apm.network

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.cloud.apm.TestSdk
import com.cloud.apm.services.network.http.okhttp.interceptor.APMCapInterceptor
import com.cloud.apm.services.network.http.okhttp.interceptor.APMOkHttp2Interceptor
import com.cloud.apm.services.network.http.urlconnection.URLConnectionHook
import com.cloud.apm.services.network.webview.wrapper.APMWrapWebViewClient
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class NetworkCaptureTest {
    private val server = MockWebServer()
    /**
     * Keyed by path and filled on the server's dispatch thread, hence the concurrent map; a later
     * request to the same path replaces the earlier one.
     */
    private val seen = ConcurrentHashMap<String, RecordedRequest>()
    /**
     * The socket is closed as soon as its port number is known, so nothing listens there when the
     * tests connect.
     */
    private val refused = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/down"

    /** realUrlHost is the server's "/apm/"; the app's requests go to other paths of it. */
    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody("hello!").also { seen[request.path] = request }
        }
        server.start()
        // With traceType otel, served requests carry the traceparent checked in assertServed. The
        // tests expect skip URLs, whether listed here or under the SDK's own apm/ path, to give no
        // net record.
        TestSdk.start(TestSdk.config(""","enableNetwork":true,"enableError":true,"traceType":"otel",""" +
            """"networkWhiteList":["${url("skip")}","http://web.test/skip"]""", url("apm/")))
    }

    @After
    fun tearDown() = server.shutdown()

    private fun url(path: String) = server.url("/$path").toString()

    private fun nets() = TestSdk.records("net").map { JSONObject(it.jsonContent) }

    /** The one record of [api]; requests made before it to ignored URLs ("skip") gave none. */
    private fun record(api: String): JSONObject {
        assertTrue(TestSdk.await { nets().any { it.getString("api") == api } })
        assertTrue(nets().none { "skip" in it.getString("api") })
        return nets().single { it.getString("api") == api }
    }

    private fun assertRecord(r: JSONObject, method: String, api: String, cl: Long) {
        // For example, GET on ok3 must read "GET <url> <url> http 200 OK 6": api and oapi are the
        // same URL, and cl is 6, the byte length of "hello!".
        assertEquals("$method $api $api http 200 OK $cl",
            listOf("mtd", "api", "oapi", "proto", "sc", "msg").joinToString(" ") { r.getString(it) } + " " + r.getLong("cl"))
        // The duration is accepted anywhere from 0 to 10 s.
        assertTrue(r.getDouble("dr") in 0.0..10_000.0)
    }

    /** Served at [path] with a traceparent, whose trace id the record holds. */
    private fun assertServed(path: String, method: String) {
        val r = record(url(path))
        assertRecord(r, method, url(path), 6)
        val trace = seen["/$path"]!!.getHeader("traceparent")
        // A W3C traceparent: version 00, a 32-hex trace id, a parent id of sixteen f's, and flags
        // 01.
        assertTrue(trace, trace.matches(Regex("00-[0-9a-f]{32}-f{16}-01")))
        // The record's tid must contain the header's trace id.
        assertTrue(r.getString("tid"), trace.split("-")[1] in r.getString("tid"))
    }

    /** A refused connection: the app gets its IOException, and one "aer" NetworkError is stored. */
    private fun assertRefused(call: (String) -> Any?) {
        val n = TestSdk.records("aer").size
        // The capture must not swallow the failure; the app still sees the IOException.
        assertThrows(IOException::class.java) { call(refused) }
        assertTrue(TestSdk.await { TestSdk.records("aer").size == n + 1 })
        assertTrue("NetworkError" in TestSdk.records("aer").last().jsonContent)
    }

    @Test
    fun okHttp3RequestsAreRecorded() {
        val client = OkHttpClient.Builder().addInterceptor(APMCapInterceptor()).build()
        val get = { u: String -> client.newCall(Request.Builder().url(u).build()).execute().use { it.body()!!.string() } }
        get(url("apm/skip"))
        assertEquals("hello!", get(url("ok3")))
        assertServed("ok3", "GET")
        assertRefused(get)
    }

    @Test
    fun okHttp2RequestsAreRecorded() {
        val client = com.squareup.okhttp.OkHttpClient().apply { interceptors().add(APMOkHttp2Interceptor()) }
        val get = { u: String -> client.newCall(com.squareup.okhttp.Request.Builder().url(u).build()).execute().body().string() }
        get(url("skip/a"))
        assertEquals("hello!", get(url("ok2")))
        assertServed("ok2", "GET")
        assertRefused(get)
    }

    @Test
    fun urlConnectionPostArrivesIntactAndIsRecorded() {
        // The connection is used through the object proxy returns.
        val open = { u: String -> URLConnectionHook.proxy(URL(u).openConnection()) as HttpURLConnection }
        assertEquals(200, open(url("apm/skip")).responseCode)
        val c = open(url("post")).apply { requestMethod = "POST"; doOutput = true }
        c.outputStream.use { it.write("ping".toByteArray()) }
        assertEquals(200, c.responseCode)
        assertEquals("hello!", c.inputStream.reader().readText())
        // The request body reached the server unchanged through the wrapped stream.
        assertEquals("ping", seen["/post"]!!.body.readUtf8())
        assertServed("post", "POST")
        assertRefused { open(it).responseCode }
    }

    @Test
    fun urlConnectionDisconnectAbortsAResponseStillAwaited() {
        // The socket accepts the connection but never answers.
        ServerSocket(0).use { silent ->
            val c = URLConnectionHook.proxy(URL("http://127.0.0.1:${silent.localPort}/slow").openConnection()) as HttpURLConnection
            c.readTimeout = 10_000
            // The read blocks inside inputStream; runCatching swallows the exception that
            // disconnect causes.
            val read = Thread { runCatching { c.inputStream } }.apply { start() }
            silent.accept().use {
                Thread.sleep(300) // the request is sent and its answer awaited
                val begin = System.currentTimeMillis()
                c.disconnect()
                read.join()
                // Well under the 10 s readTimeout, so disconnect broke off the wait rather than
                // the timeout ending it.
                assertTrue(System.currentTimeMillis() - begin < 5_000)
            }
        }
    }

    @Test
    fun webViewLoadsAreRecordedAndOnlyFailuresReported() {
        // The page answers 200, and gone answers 404 with no body stream.
        val page = WebResourceResponse("text/html", "utf-8", 200, "OK", emptyMap(), "hi".byteInputStream())
        val gone = WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null)
        val client = APMWrapWebViewClient(object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest) =
                mapOf("/page" to page, "/gone" to gone)[request.url.path]
        })
        val load = { u: String -> client.shouldInterceptRequest(null, web(u)) }
        val n = TestSdk.records("aer").size
        // The inner client returns null for the skip URL, and it must give no net record.
        assertNull(load("http://web.test/skip/a"))
        assertSame(page, load("http://web.test/page"))
        // The test expects cl to be 0 for a WebView load, although the page body has two bytes.
        assertRecord(record("http://web.test/page"), "GET", "http://web.test/page", 0)
        // The error interceptor is up once the handler thread has built the record above.
        assertNull(load("http://web.test/plain"))
        // Not intercepted by the inner client, yet still recorded.
        val plain = record("http://web.test/plain")
        // Joined with spaces, this reads proto http, the URL as oapi, sc 0, and an empty msg and
        // tid, hence the two trailing spaces.
        assertEquals("http http://web.test/plain 0  ", listOf("proto", "oapi", "sc", "msg", "tid").joinToString(" ") { plain.getString(it) })
        assertTrue(plain.getDouble("dr") in 0.0..10_000.0)
        assertSame(gone, load("http://web.test/gone"))
        // Only the 404 is reported; the uncaught load and the 200 add no "aer" record, so the
        // total grows by exactly one.
        assertTrue(TestSdk.await { TestSdk.records("aer").any { "web.test 404" in it.jsonContent } })
        assertEquals(n + 1, TestSdk.records("aer").size)
    }

    /**
     * A minimal main-frame GET request with no headers, enough for the wrapped client.
     */
    private fun web(u: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
