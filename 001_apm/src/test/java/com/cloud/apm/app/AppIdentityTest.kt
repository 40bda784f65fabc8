/*
 * Checks how setUid and addTag reach the uid and tag headers of an upload. The MockWebServer
 * answers 200 only on /apm/report. upload caches one event, stops an activity to send the app to
 * the background, and waits for that report and for the cache to empty. Calls made before a
 * working start are only logged as APM.0100. Values within the limits set the uid and add tags,
 * and over-long values are ignored.
 */
package com.cloud.apm.app

import android.app.Activity
import com.cloud.apm.APMSDK
import com.cloud.apm.TestSdk
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppIdentityTest {
    /**
     * Every other path gets 404, so only the report endpoint succeeds.
     */
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setResponseCode(if (request.path == "/apm/report") 200 else 404).setBody("{}")
        }
        start()
    }

    @After
    fun close() = server.shutdown()

    /** Caches one event, sends the app to the background and returns the upload it triggers. */
    private fun upload(): RecordedRequest {
        APMSDK.event("k", "v")
        assertTrue(TestSdk.await { TestSdk.records("aev").isNotEmpty() })
        Robolectric.buildActivity(Activity::class.java).create().start().stop()
        var req: RecordedRequest
        // Skips requests to other paths until the report arrives; the !! fails the test when 10 s
        // pass with no request at all.
        do req = server.takeRequest(10, TimeUnit.SECONDS)!! while (req.path != "/apm/report")
        // Waiting for the cache to empty keeps this event out of the next upload's body.
        assertTrue(TestSdk.await { TestSdk.records("aev").isEmpty() })
        return req
    }

    private fun callAll(n: Int) {
        ShadowLog.clear()
        APMSDK.setUid("early")
        APMSDK.addTag("early")
        APMSDK.event("early", "v")
        // Each of the three calls logs one APM.0100 line, so n is 3 when all of them were
        // rejected.
        assertTrue(TestSdk.await { ShadowLog.getLogs().count { it.msg.contains("APM.0100|") } == n })
    }

    @Test
    fun setUidAndAddTagChangeTheNextUploadsHeaders() {
        // A run with the authorization "short": the three calls below must still be rejected with
        // APM.0100.
        TestSdk.start(TestSdk.config(""","enableEvent":true""", auth = "short"))
        callAll(3)
        // With no instance at all, the same three calls must log APM.0100 again.
        APMSDK::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        callAll(3)
        TestSdk.start(TestSdk.config(""","enableEvent":true""", server.url("/").toString()))
        upload().let {
            // None of the rejected calls set a uid or tag, so both headers are empty.
            assertEquals("", it.getHeader("uid"))
            assertEquals("", it.getHeader("tag"))
            val body = JSONArray(it.body.readUtf8())
            assertEquals(1, body.length())
            assertEquals("k", body.getJSONObject(0).getString("k"))
        }

        val uid = "u".repeat(128)
        // 20 tags: "a", one of 36 characters, and t1 to t18. The extra t21 must be dropped, so the
        // header holds exactly these 20.
        val tags = listOf("a", "b".repeat(36)) + (1..18).map { "t$it" }
        APMSDK.setUid(uid)
        tags.forEach { APMSDK.addTag(it) }
        APMSDK.addTag("t21")
        upload().let {
            assertEquals(uid, it.getHeader("uid"))
            assertEquals(tags.joinToString(","), it.getHeader("tag"))
        }

        // 129 and 37 characters are one past the 128 and 36 that were accepted above, so both
        // headers must stay unchanged.
        APMSDK.setUid("x".repeat(129))
        APMSDK.addTag("y".repeat(37))
        upload().let {
            assertEquals(uid, it.getHeader("uid"))
            assertEquals(tags.joinToString(","), it.getHeader("tag"))
        }
    }
}
