/*
 * Feeds single ASM-built classes to TrafficService.rewrite and checks, through Fixtures.ops, the
 * instruction run each rewrite must leave. Every rewritten class also has to pass ASM's checker.
 */
package com.cloud.apm.plugin

import com.cloud.apm.plugin.Fixtures.assertSeq
import com.cloud.apm.plugin.Fixtures.check
import com.cloud.apm.plugin.Fixtures.cls
import com.cloud.apm.plugin.Fixtures.init
import com.cloud.apm.plugin.Fixtures.ops
import com.cloud.apm.plugin.tasks.traffic.TrafficService
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes.*

class TrafficServiceTest {

    private val openUrl: MethodVisitor.() -> Unit = {
        visitVarInsn(ALOAD, 1)
        visitMethodInsn(INVOKEVIRTUAL, "java/net/URL", "openConnection", "()Ljava/net/URLConnection;", false)
        visitTypeInsn(CHECKCAST, "java/net/HttpURLConnection")
        visitInsn(ARETURN)
    }

    private fun rewrite(bytes: ByteArray) = TrafficService.rewrite(bytes).also { check(it) }

    @Test
    fun urlConnectionGoesThroughHook() {
        val out = rewrite(cls("app/Net", methods = arrayOf(init(), "open (Ljava/net/URL;)Ljava/net/HttpURLConnection;" to openUrl)))
        // proxy sits between openConnection and the cast and takes and returns URLConnection, so
        // the cast applies to the proxied connection.
        assertSeq(
            ops(out, "open (Ljava/net/URL;)Ljava/net/HttpURLConnection;"),
            "INVOKEVIRTUAL java/net/URL.openConnection ()Ljava/net/URLConnection;",
            "INVOKESTATIC com/cloud/apm/services/network/http/urlconnection/URLConnectionHook.proxy (Ljava/net/URLConnection;)Ljava/net/URLConnection;",
            "CHECKCAST java/net/HttpURLConnection"
        )
    }

    @Test
    fun webViewClientIsWrapped() {
        val set = "set (Lapp/MyWebView;Landroid/webkit/WebViewClient;)V"
        val out = rewrite(cls("app/Web", methods = arrayOf(set to {
            visitVarInsn(ALOAD, 1)
            visitVarInsn(ALOAD, 2)
            visitMethodInsn(INVOKEVIRTUAL, "app/MyWebView", "setWebViewClient", "(Landroid/webkit/WebViewClient;)V", false)
            visitInsn(RETURN)
        })))
        val wrapper = "com/cloud/apm/services/network/webview/wrapper/APMWrapWebViewClient"
        // With [view, client] on the stack, NEW gives [view, client, w], DUP_X1 gives [view, w,
        // client, w] and SWAP gives [view, w, w, client]. The constructor then leaves [view, w],
        // so setWebViewClient receives the wrapper, even though the call's owner is app/MyWebView.
        assertSeq(
            ops(out, set), "ALOAD", "ALOAD", "NEW $wrapper", "DUP_X1", "SWAP",
            "INVOKESPECIAL $wrapper.<init> (Landroid/webkit/WebViewClient;)V",
            "INVOKEVIRTUAL app/MyWebView.setWebViewClient (Landroid/webkit/WebViewClient;)V"
        )
    }

    @Test
    fun okHttp3BuilderGetsInterceptor() {
        val out = rewrite(cls("okhttp3/OkHttpClient\$Builder", methods = arrayOf(init())))
        val interceptor = "com/cloud/apm/services/network/http/okhttp/interceptor/APMCapInterceptor"
        // The builder's constructor calls addInterceptor on this with a new APMCapInterceptor and
        // pops the returned builder before RETURN.
        assertSeq(
            ops(out, "<init> ()V"), "ALOAD", "NEW $interceptor", "DUP", "INVOKESPECIAL $interceptor.<init> ()V",
            "INVOKEVIRTUAL okhttp3/OkHttpClient\$Builder.addInterceptor (Lokhttp3/Interceptor;)Lokhttp3/OkHttpClient\$Builder;",
            "POP", "RETURN"
        )
    }

    @Test
    fun okHttp2ClientGetsInterceptor() {
        val out = rewrite(cls("com/squareup/okhttp/OkHttpClient", methods = arrayOf(init())))
        val interceptor = "com/cloud/apm/services/network/http/okhttp/interceptor/APMOkHttp2Interceptor"
        // The client's constructor adds a new APMOkHttp2Interceptor to the list from
        // interceptors() and pops the boolean from List.add.
        assertSeq(
            ops(out, "<init> ()V"), "ALOAD", "INVOKEVIRTUAL com/squareup/okhttp/OkHttpClient.interceptors ()Ljava/util/List;",
            "NEW $interceptor", "DUP", "INVOKESPECIAL $interceptor.<init> ()V",
            "INVOKEINTERFACE java/util/List.add (Ljava/lang/Object;)Z", "POP", "RETURN"
        )
    }

    @Test
    fun sdkClassesAreLeftAlone() {
        // The same URL-opening body in an SDK package must come back as identical bytes.
        val sdk = cls("com/cloud/apm/common/transport/Upload", methods = arrayOf("open (Ljava/net/URL;)Ljava/net/HttpURLConnection;" to openUrl))
        assertArrayEquals(sdk, TrafficService.rewrite(sdk))
    }
}
