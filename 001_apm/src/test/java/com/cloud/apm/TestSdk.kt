package com.cloud.apm

import android.app.Application
import android.content.res.ApkAssets
import android.content.res.AssetManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Test helper: the test's own app, whose assets hold the `apm-sdk-config.json` that [start]
 * writes, and a reset of the SDK's process-wide instance, so each test starts the SDK as a new
 * app process would.
 */
class TestApp : Application() {
    override fun getAssets(): AssetManager = TestSdk.assets ?: super.getAssets()
}

object TestSdk {
    const val AUTH = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"
    var assets: AssetManager? = null

    /** A valid config; [extra] adds keys to "config", e.g. `,"enableDevice":true`. */
    fun config(extra: String, url: String = "http://127.0.0.1:9/", auth: String = AUTH) =
        """{"logLevel":"debug","config":{"appId":"app1","authorization":"$auth","region":"r1","url":"$url"$extra}}"""

    fun start(json: String): Application {
        ShadowLog.stream = System.out
        val apk = File.createTempFile("assets", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/apm-sdk-config.json"))
            it.write(json.toByteArray())
        }
        assets = AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.path)).build()
        APMSDK::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        APMSDK.start(app)
        return app
    }
}
