/*
 * Starts the SDK with each logLevel and checks what it logs under the tag APMSDK. "off" and the
 * mixed-case "Debug" both give nothing, "debug" gives debug lines, and "info" gives none.
 */
package com.cloud.apm.app

import android.util.Log
import com.cloud.apm.TestSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppLogLevelTest {

    private fun sdkLogs(level: String): List<ShadowLog.LogItem> {
        // Cleared first, so each list holds only the logs of its own start.
        ShadowLog.clear()
        // Swaps the config's default "debug" for the level under test.
        TestSdk.start(TestSdk.config("").replace("\"debug\"", "\"$level\""))
        return ShadowLog.getLogs().filter { it.tag == "APMSDK" }
    }

    @Test
    fun logLevelSetsWhatTheSdkLogs() {
        assertEquals(emptyList<ShadowLog.LogItem>(), sdkLogs("off"))
        assertEquals(emptyList<ShadowLog.LogItem>(), sdkLogs("Debug"))
        assertTrue(sdkLogs("debug").any { it.type == Log.DEBUG })
        assertTrue(sdkLogs("info").none { it.type == Log.DEBUG })
    }
}
