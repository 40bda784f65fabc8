package com.cloud.apm

import android.app.Application
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Test helper: writes the app's asset config and resets the SDK's process-wide instance, so each
 * test starts the SDK as a new app process would.
 */
object TestSdk {
    const val AUTH = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"

    /** A valid config; [extra] adds keys to "config", e.g. `"enableDevice": true`. */
    fun config(extra: String, url: String = "http://127.0.0.1:9/", auth: String = AUTH) =
        """{"logLevel":"debug","config":{"appId":"app1","authorization":"$auth","region":"r1","url":"$url"$extra}}"""

    fun start(json: String): Application {
        File("target/test-assets").apply { mkdirs() }.resolve("apm-sdk-config.json").writeText(json)
        APMSDK::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        APMSDK.start(app)
        return app
    }
}
