/*
 * Checks that the SDK's freeze monitor writes an "anr" record of kind "MainThread Block" whenever
 * the main thread stays stuck long enough, both inside a dispatched message and inside an idle
 * handler. The test feeds the main Looper's logging Printer the dispatch and finish lines by hand,
 * sleeps between them, and polls TestSdk for records, because the blocked main thread cannot run
 * the looper.
 */
package com.cloud.apm.performance

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Printer
import com.cloud.apm.TestSdk
import com.cloud.apm.common.thread.APMHandlerThread
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class FreezeTest {

    /** Waits for [n] freeze records without running the main looper (the main thread is blocked). */
    private fun awaitFreezes(n: Int, ms: Long = 10_000) {
        val end = System.currentTimeMillis() + ms
        // Polls every 50 ms; on timeout it returns without failing, so each caller asserts the
        // count itself.
        while (TestSdk.records("anr").size < n && System.currentTimeMillis() < end) Thread.sleep(50)
    }

    /** Runs one message on the main looper, after which Robolectric runs the idle handlers. */
    private fun runMainAndIdle() {
        // The empty message gives the paused looper something to run, so idle() also reaches the
        // idle handlers.
        Handler(Looper.getMainLooper()).post {}
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun blockedMainMessageAndStalledIdleHandlerGiveFreezeRecords() {
        var queuedRuns = 0
        // Returning false removes the handler after its first run, which the two looper runs below
        // verify.
        Looper.myQueue().addIdleHandler { queuedRuns++; false }
        TestSdk.start(TestSdk.config(""","enableANR":true"""))
        // Blocks until the SDK's handler thread has run what start queued, before the main looper
        // is driven.
        CountDownLatch(1).apply { APMHandlerThread.getDefaultHandler().post { countDown() } }.await()
        runMainAndIdle()
        runMainAndIdle()
        // an idle handler queued before the start still runs, once
        assertEquals(1, queuedRuns)

        // Reads the Printer installed on the main Looper by reflection, so the test can print the
        // lines the looper would print around each message.
        val printer = ReflectionHelpers.getField<Printer>(Looper.getMainLooper(), "mLogging")
        printer.println(">>>>> Dispatching to short")
        SystemClock.sleep(1000)
        printer.println("<<<<< Finished to short")
        printer.println(">>>>> Dispatching to long")
        // Two seconds with no finish line leave the check running, so exactly one record appears.
        SystemClock.sleep(2000)
        awaitFreezes(1)
        // the short message's check was cancelled: no second record comes
        awaitFreezes(2, 1000)
        assertEquals(1, TestSdk.records("anr").size)
        printer.println("<<<<< Finished to long")

        // The idle handler blocks the main thread itself, then keeps it blocked until the second
        // record is written.
        Looper.myQueue().addIdleHandler { SystemClock.sleep(2000); awaitFreezes(2); false }
        runMainAndIdle()

        Thread.sleep(500)
        val freezes = TestSdk.records("anr").map { JsonParser.parseString(it.jsonContent).asJsonObject }
        assertEquals(listOf("MainThread Block", "MainThread Block"), freezes.map { it["kd"].asString })
        assertTrue(freezes.all { it["sk"].asString.contains(" maybe happens LAG! ") })
    }
}
