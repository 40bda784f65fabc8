/*
 * Tests the upload path end to end against a MockWebServer on the loopback address. /apm/config
 * answers with configCode and configBody, while every other request is kept in reports and
 * answered with reportCode. Each test stops the previous SDK, resets the state that outlives it,
 * starts a new SDK pointed at the server and clears stored records; drain() then makes the
 * asynchronous workers observable. Covered are the cache threshold and the 3 s send window, the
 * run of failures that locks uploading, background uploads with the report timer, remote config,
 * and, in its own class, launch reporting.
 */
package com.cloud.apm.report

import android.app.Activity
import com.cloud.apm.APMSDK
import com.cloud.apm.DataManager
import com.cloud.apm.TestSdk
import com.cloud.apm.common.thread.APMHandlerThread
import com.cloud.apm.common.thread.ThreadQueue
import com.cloud.apm.commonService.recod.DatabaseUtil
import com.cloud.apm.services.custom.CustomService
import com.cloud.apm.services.device.DeviceService
import com.cloud.apm.services.network.NetworkService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Waits until the config, event, record and report workers ran what was queued before. */
private fun drain() {
    // Each queue in turn gets a runnable that opens a latch. Going through them in this order
    // means work an earlier queue hands to a later one is already queued when that later latch
    // goes in.
    for (queue in listOf<(Runnable) -> Unit>(ThreadQueue::runActiveTask,
        { APMHandlerThread.getDefaultHandler().post(it) }, ThreadQueue::runRecordTask, ThreadQueue::runReportTask)) {
        val done = CountDownLatch(1)
        queue(Runnable { done.countDown() })
        // A queue that does not reach its latch within 20 s fails the test.
        assertTrue(done.await(20, TimeUnit.SECONDS))
    }
}

@RunWith(RobolectricTestRunner::class)
class ReportTest {
    private val server = MockWebServer()
    /**
     * The dispatcher runs on server threads while the test reads, hence the concurrent list and
     * the volatile fields.
     */
    private val reports = CopyOnWriteArrayList<RecordedRequest>()
    @Volatile private var reportCode = 200
    @Volatile private var configCode = 200
    @Volatile private var configBody = "{}"

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Config fetches are answered separately and are never counted in reports.
                if (request.path == "/apm/config") return MockResponse().setResponseCode(configCode).setBody(configBody)
                reports.add(request)
                return MockResponse().setResponseCode(reportCode).setBody("{}")
            }
        }
        // Port 0 takes a free port; the SDK's base URL is built from server.port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Reads the SDK's static instance by reflection; it is null until some test has started it.
     */
    private fun sdk() = APMSDK::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.get(null) as APMSDK?

    /**
     * The SDK of an earlier test would still report on lifecycle events and timers; the database,
     * the failure count and the last send time live for the whole JVM.
     */
    private fun start(extra: String) {
        sdk()?.run { stop(); timersManager.stopTasks() }
        // Zeroing these keeps an earlier test's failures or 3 s send window from blocking uploads
        // here.
        DataManager.singleInstance.globalInfo.apply { requestFailCount = 0; lastSendTimestamp = 0 }
        TestSdk.start(TestSdk.config(extra, "http://127.0.0.1:${server.port}/"))
        // Runs on its own thread and is joined, so the database is empty before drain().
        Thread { DatabaseUtil.clearRecords() }.apply { start(); join() }
        drain()
    }

    /** The app goes to the foreground and back to the background. */
    private fun cycle() {
        // setup() takes the activity to resumed and stop() to the background; in these tests each
        // background makes one report request while records are stored.
        Robolectric.buildActivity(Activity::class.java).setup().stop()
        drain()
    }

    private fun events(n: Int) {
        repeat(n) { APMSDK.event("k", "v$it") }
        drain()
    }

    @Test
    fun recordsPastTheThresholdAreUploadedWithHeadersAndDeleted() {
        start(""","enableEvent":true,"cacheThreshold":30""")
        APMSDK.setUid("u1")
        APMSDK.addTag("t1")
        // Reaching cacheThreshold = 30 gives exactly one upload holding all 30 events, after which
        // the records are deleted.
        events(30)
        val req = reports.single()
        assertEquals("/apm/report", req.path)
        assertEquals("app1", req.getHeader("appId"))
        assertEquals(TestSdk.AUTH, req.getHeader("authorization"))
        assertEquals("u1" to "t1", req.getHeader("uid") to req.getHeader("tag"))
        assertTrue(req.getHeader("deviceId")!!.isNotEmpty())
        val body = JSONArray(req.body.readUtf8())
        assertEquals(30, body.length())
        val first = body.getJSONObject(0)
        assertEquals("aev" to "k", first.getString("t") to first.getString("k"))
        assertTrue(first.getLong("ts") > 0)
        assertTrue(TestSdk.records("aev").isEmpty())

        // Within 3 s of the last upload, reaching the threshold again sends nothing.
        events(30)
        // The second 30 stay stored because the last upload was under 3 s ago.
        assertEquals(1, reports.size)
        assertEquals(30, TestSdk.records("aev").size)
        // After 3.1 s, one more event makes 31 stored, over the threshold, so all 31 go out in one
        // request.
        Thread.sleep(3100)
        events(1)
        assertEquals(31, JSONArray(reports[1].body.readUtf8()).length())
        assertTrue(TestSdk.records("aev").isEmpty())
    }

    @Test
    fun failedUploadsKeepTheRecordsAndTenInARowLockUploading() {
        start(""","enableEvent":true""")
        events(1)
        reportCode = 500
        // Nine failed cycles give nine requests, and the event stays stored because a failed
        // upload deletes nothing.
        repeat(9) { cycle() }
        assertEquals(9, reports.size)
        assertEquals(1, TestSdk.records("aev").size)
        // A success ends the run of failures.
        reportCode = 200
        cycle()
        assertTrue(TestSdk.records("aev").isEmpty())
        events(1)
        reportCode = 500
        // Ten failures in a row (requests 11 to 20) lock uploading: the following cycle sends
        // nothing and the record stays.
        repeat(10) { cycle() }
        assertEquals(20, reports.size)
        cycle()
        assertEquals(20, reports.size)
        assertEquals(1, TestSdk.records("aev").size)
    }

    @Test
    fun backgroundUploadsAndStopsTheTimersForegroundRebuildsThem() {
        start(""","enableEvent":true""")
        val timers = sdk()!!.timersManager
        // Foreground creates the report timer, background uploads and removes it, and the next
        // foreground builds a new one.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val timer = timers.getTask("Report_Timer_Task")
        assertNotNull(timer)
        events(1)
        activity.stop()
        drain()
        assertEquals(1, reports.size)
        assertTrue(TestSdk.records("aev").isEmpty())
        assertNull(timers.getTask("Report_Timer_Task"))
        activity.restart()
        val rebuilt = timers.getTask("Report_Timer_Task")
        assertNotSame(timer, rebuilt)
        // cancel() is true only for a task that is scheduled.
        assertTrue(rebuilt!!.cancel())
    }

    @Test
    fun remoteConfigIsStoredMergedAndAppliedAtTheNextStart() {
        // Remote config turns event off and device on, while the local config turns event and
        // network on. Remote wins on event, so CustomService is absent and DeviceService runs
        // after the first start's fetch.
        configBody = """{"enableEvent":false,"enableDevice":true}"""
        val file = ""","enableEvent":true,"enableNetwork":true"""
        start(file)
        assertEquals(1, server.requestCount)
        assertNull(APMSDK.getServiceByClass(CustomService::class.java))
        assertTrue(APMSDK.getServiceByClass(DeviceService::class.java)!!.isServiceStarted)

        // The next cold start applies the stored config before any fetch; this fetch fails.
        configCode = 500
        // A second start without stop merges the stored remote config before the fetch, which
        // fails with 500. Event therefore stays off, and device and network run.
        TestSdk.start(TestSdk.config(file, "http://127.0.0.1:${server.port}/"))
        assertNull(APMSDK.getServiceByClass(CustomService::class.java))
        assertTrue(APMSDK.getServiceByClass(DeviceService::class.java)!!.isServiceStarted)
        assertTrue(APMSDK.getServiceByClass(NetworkService::class.java)!!.isServiceStarted)
        drain()
        // The second request is that failed fetch.
        assertEquals(2, server.requestCount)
    }
}

/** In its own JVM: the launch is dispatched once per process. */
@RunWith(RobolectricTestRunner::class)
class LaunchReportTest {
    @Test
    fun launchUploadsWhenReportLaunchAndBackgroundDoesNotWithoutReportBackground() {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("{}")
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // reportLaunch makes the first foreground upload stored records, and reportBackground
        // false keeps the background from doing so.
        TestSdk.start(TestSdk.config(""","enableEvent":true,"reportLaunch":true,"reportBackground":false""",
            "http://127.0.0.1:${server.port}/"))
        APMSDK.event("k", "v")
        drain()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        drain()
        // Requests arrive in order: first the config fetch at start, then the launch upload.
        assertEquals(listOf("/apm/config", "/apm/report"), List(2) { server.takeRequest(10, TimeUnit.SECONDS)?.path })
        assertTrue(TestSdk.records("aev").isEmpty())
        APMSDK.event("k", "v")
        activity.stop()
        drain()
        // No new request on background: the event logged before it stays stored.
        assertEquals(2, server.requestCount)
        assertEquals(1, TestSdk.records("aev").size)
        server.shutdown()
    }
}
