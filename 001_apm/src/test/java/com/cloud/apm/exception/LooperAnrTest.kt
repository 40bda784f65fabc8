/*
 * Checks ANR detection on the main looper. With enableANRCollection, a message that stays open for
 * 5 s between the looper's dispatching and finished lines yields one "cr" record of kind
 * LooperANR. Its stack holds a method trace built from the MethodAssistant enter and exit calls.
 * The printer is the one the SDK set on the main looper, and the test feeds it the lines a real
 * looper prints.
 */
package com.cloud.apm.exception

import android.os.Looper
import android.os.SystemClock
import android.util.Printer
import com.cloud.apm.TestSdk
import com.cloud.apm.common.thread.APMHandlerThread
import com.cloud.apm.services.performance.utils.MethodAssistant
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class LooperAnrTest {

    @Test
    fun mainMessageBlockedPastTheThresholdGivesLooperAnrWithMethodTrace() {
        // instrumented app code runs before the SDK starts
        MethodAssistant.enter(1)
        // This pair ran before the SDK started, and method 1 must not appear in the trace.
        MethodAssistant.exit(1)
        TestSdk.start(TestSdk.config(""","enableANRCollection":true"""))
        CountDownLatch(1).apply { APMHandlerThread.getDefaultHandler().post { countDown() } }.await()
        // Robolectric does not call the looper's printer: play the host's part
        val printer = ReflectionHelpers.getField<Printer>(Looper.getMainLooper(), "mLogging")

        // A message that finishes at once gives no record.
        printer.println(">>>>> Dispatching to short")
        printer.println("<<<<< Finished to short")
        printer.println(">>>>> Dispatching to long")
        MethodAssistant.enter(2)
        MethodAssistant.enter(3)
        MethodAssistant.exit(3)
        MethodAssistant.enter(4)
        // Method 4 is still open when the 5000 ms pass, putting the message past the threshold.
        SystemClock.sleep(5000)
        // The record is awaited while 2 and 4 are still open, so their times run up to the
        // blocking point.
        assertTrue(TestSdk.await { TestSdk.records("cr").isNotEmpty() })
        MethodAssistant.exit(4)
        MethodAssistant.exit(2)
        printer.println("<<<<< Finished to long")

        // Finishing the long message afterwards must not add a second record.
        assertFalse(TestSdk.await(1000) { TestSdk.records("cr").size > 1 })
        val cr = JsonParser.parseString(TestSdk.records("cr").single().jsonContent).asJsonObject
        assertEquals("LooperANR", cr["kd"].asString)
        val stack = cr["sk"].asString
        // StackKey 2|4 joins the outer and the innermost open method. Each trace line starts with
        // a method id, has one dot per nesting level, and ends with its time: 5000 for 2 and 4,
        // and 0 for 3, which exited before the sleep.
        assertTrue(stack, stack.contains("[Trace]\n\t\tStackKey: 2|4\n2 1 5000\n.3 1 0\n.4 1 5000\n"))
    }
}
