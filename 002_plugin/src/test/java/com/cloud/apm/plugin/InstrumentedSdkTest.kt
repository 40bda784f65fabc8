/*
 * Runs plugin-rewritten bytecode against the real SDK under Robolectric. start serves a
 * configuration from a temporary APK through App's assets, resets APMSDK and starts it on a
 * connected Wi-Fi network. One test loads Get and OkHttp through Instrumented, which applies
 * TrafficService.rewrite, then polls the record database for a net record. The other reads
 * MethodAssistant's buffer back into method ids after a traced call.
 */
package com.cloud.apm.plugin

import android.Manifest
import android.app.Application
import android.content.res.ApkAssets
import android.content.res.AssetManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import com.cloud.apm.APMSDK
import com.cloud.apm.commonService.recod.DatabaseUtil
import com.cloud.apm.commonService.recod.RecordItem
import com.cloud.apm.plugin.Fixtures.cls
import com.cloud.apm.plugin.Fixtures.init
import com.cloud.apm.plugin.tasks.trace.TraceService.MethodTracer
import com.cloud.apm.plugin.tasks.traffic.TrafficService
import com.cloud.apm.services.performance.beans.MethodItem
import com.cloud.apm.services.performance.utils.MethodAssistant
import com.cloud.apm.services.performance.utils.TraceDataUtils
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.objectweb.asm.Opcodes.RETURN
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.util.LinkedList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Classes rewritten by the plugin, run with the SDK as an app built with it would run them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = InstrumentedSdkTest.App::class)
class InstrumentedSdkTest {

    /** The app, whose assets hold the config [start] writes. */
    class App : Application() {
        override fun getAssets(): AssetManager = config ?: super.getAssets()
    }

    /** App code: a GET through a client built the usual way. */
    class Get : (String) -> String {
        /**
         * The whole client chain sits in this class so that, once Instrumented loads it,
         * OkHttpClient.Builder resolves to the rewritten copy.
         */
        override fun invoke(url: String) =
            OkHttpClient.Builder().build().newCall(Request.Builder().url(url).build()).execute().use { it.body()!!.string() }
    }

    /**
     * Child first for the classes under [own], defined from their class files passed through
     * [rewrite], as the plugin's transform leaves them in the app; the rest from the parent.
     */
    private class Instrumented(parent: ClassLoader, val rewrite: (ByteArray) -> ByteArray, vararg val own: String) : ClassLoader(parent) {
        /**
         * Takes the per-name lock and checks findLoadedClass first, so repeated or concurrent
         * requests define each class once; a second defineClass for the same name throws
         * LinkageError.
         */
        override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
            findLoadedClass(name) ?: if (own.none { name.startsWith(it) }) super.loadClass(name, resolve) else {
                // The bytes come from the parent's class file resource, so every own class must be
                // on the test classpath; a missing one fails at the !! with NullPointerException.
                val bytes = rewrite(parent.getResourceAsStream(name.replace('.', '/') + ".class")!!.readBytes())
                defineClass(name, bytes, 0, bytes.size)
            }
        }
    }

    @Before
    fun start() {
        val apk = File.createTempFile("assets", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/apm-sdk-config.json"))
            it.write(("""{"config":{"appId":"app1","authorization":"${"0123456789abcdef".repeat(4)}","region":"r1",""" +
                """"url":"http://127.0.0.1:9/","enableNetwork":true}}""").toByteArray())
        }
        config = AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.path)).build()
        // Clears APMSDK's private static sInstance so that the start below does not find an
        // instance left by an earlier test.
        APMSDK::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)
        )
        APMSDK.start(app)
    }

    @Test
    fun requestThroughInstrumentedOkHttp3BuilderIsRecorded() {
        val server = MockWebServer().apply { enqueue(MockResponse().setBody("ok")); start() }
        val url = server.url("/items").toString()
        // Get is listed because, loaded by the parent, it would link to the unrewritten OkHttp.
        // The SDK's interceptor package is listed so that it links against the same okhttp3 copy
        // as the rewritten builder. Otherwise the interceptor would implement the parent's
        // okhttp3.Interceptor, which is a different type.
        val loader = Instrumented(javaClass.classLoader!!, TrafficService::rewrite, "okhttp3.", "com.cloud.apm.services.network.http.okhttp.", Get::class.java.name)
        @Suppress("UNCHECKED_CAST")
        val get = loader.loadClass(Get::class.java.name).newInstance() as (String) -> String
        assertEquals("ok", get(url))
        server.shutdown()
        // The record can land after the call returns, so this polls for up to ten seconds and
        // idles the main looper each round.
        val end = System.currentTimeMillis() + 10_000
        var records = emptyList<RecordItem>()
        while (records.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
            // Read off the main thread, as the SDK reads them.
            Thread { records = DatabaseUtil.queryRecord { this?.queryCachedLogsByInfo(100) }.orEmpty().filter { it.type == "net" } }
                .apply { start(); join() }
        }
        assertEquals(1, records.size)
        assertTrue(records[0].jsonContent, records[0].jsonContent.contains(url))
    }

    @Test
    fun tracedMethodReachesMethodAssistant() {
        val tracer = MethodTracer()
        val bytes = tracer.rewrite(cls("app/Work", methods = arrayOf(init(), "run ()V" to { visitInsn(RETURN) })))
        val loader = object : ClassLoader(javaClass.classLoader) {
            override fun findClass(name: String) = defineClass(name, bytes, 0, bytes.size)
        }
        // The constructor's enter sets MethodAssistant up.
        val work = loader.loadClass("app.Work").newInstance()
        // Mapping lines read "<id> <owner>.<name> <desc>", so a line "7 app/Work.run ()V" gives 7.
        val id = tracer.mapping.single { it.contains("app/Work.run ()V") }.substringBefore(' ').toInt()
        // Marks the buffer before run is called, so copyData(from) holds only what run records.
        val from = MethodAssistant.maskIndex("test")
        work.javaClass.getMethod("run").invoke(work)
        val stack = LinkedList<MethodItem>()
        TraceDataUtils.structuredDataToStack(MethodAssistant.copyData(from), stack, false, 0)
        assertEquals(listOf(id), stack.map { it.methodId })
    }

    companion object {
        /**
         * Static so that App, which Robolectric builds by itself, can reach the asset manager that
         * start creates.
         */
        var config: AssetManager? = null
    }
}
