/*
 * Starts the SDK under Robolectric the way a new app process would, then reads back what it
 * cached. start packs the given JSON into a temporary APK as assets/apm-sdk-config.json and builds
 * an AssetManager from it, which TestApp hands out. It then clears APMSDK's static sInstance,
 * grants the network-state permission, reports a connected Wi-Fi network and calls APMSDK.start.
 * After that, tests use await to poll and records to read the database. Each start call replaces
 * both the assets and the SDK instance.
 */
package com.cloud.apm

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.content.res.ApkAssets
import android.content.res.AssetManager
import android.os.Looper
import com.cloud.apm.commonService.recod.DatabaseUtil
import com.cloud.apm.commonService.recod.RecordItem
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Test helper: the test's own app, whose assets hold the `apm-sdk-config.json` that [start]
 * writes, and a reset of the SDK's process-wide instance, so each test starts the SDK as a new
 * app process would.
 */
class TestApp : Application() {
    /**
     * Falls back to the framework's assets until start has built an AssetManager.
     */
    override fun getAssets(): AssetManager = TestSdk.assets ?: super.getAssets()
}

object TestSdk {
    const val AUTH = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"
    /**
     * Shared with TestApp.getAssets; it stays null until the first start.
     */
    var assets: AssetManager? = null

    /** A valid config; [extra] adds keys to "config", e.g. `,"enableDevice":true`. */
    fun config(extra: String, url: String = "http://127.0.0.1:9/", auth: String = AUTH) =
        """{"logLevel":"debug","config":{"appId":"app1","authorization":"$auth","region":"r1","url":"$url"$extra}}"""

    fun start(json: String): Application {
        ShadowLog.stream = System.out
        // deleteOnExit keeps the temporary APKs from piling up across runs, since start makes a
        // new one on every call.
        val apk = File.createTempFile("assets", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/apm-sdk-config.json"))
            it.write(json.toByteArray())
        }
        assets = AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.path)).build()
        // Clearing the static field by reflection makes APMSDK.start build a fresh instance
        // instead of reusing the one an earlier start left.
        APMSDK::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        // A connected Wi-Fi network, so the SDK sees the device as online.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)
        )
        APMSDK.start(app)
        return app
    }

    /** Runs the main looper and polls until [done] holds, at most [ms] milliseconds. */
    fun await(ms: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    /** The cached records of [type], read off the main thread as the SDK reads them. */
    fun records(type: String): List<RecordItem> {
        var rows: List<RecordItem>? = null
        // Runs the query on a new thread and joins it, so the read happens off the main thread. A
        // null from queryRecord becomes an empty list, and the type filter runs after at most
        // 10_000 rows are read.
        Thread { rows = DatabaseUtil.queryRecord { this?.queryCachedLogsByInfo(10_000) } }.apply { start(); join() }
        return rows.orEmpty().filter { it.type == type }
    }
}
