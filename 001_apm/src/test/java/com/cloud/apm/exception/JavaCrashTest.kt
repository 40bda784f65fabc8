/*
 * Checks the SDK's handling of uncaught exceptions. With enableCrash, a throw on another thread
 * yields one "cr" record of kind Java, with a summary, a stack, a stackKey and dumped threads. The
 * same Throwable must still reach the handler the app installed before. Starting the service a
 * second time off the main thread must neither lose that handler nor record the crash twice.
 */
package com.cloud.apm.exception

import com.cloud.apm.APMSDK
import com.cloud.apm.TestSdk
import com.cloud.apm.common.thread.APMHandlerThread
import com.cloud.apm.services.exception.ExceptionService
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class JavaCrashTest {

    @Test
    fun uncaughtExceptionIsRecordedThenHandedToThePreviousHandler() {
        val handedOn = ArrayList<Throwable>()
        // Stands in for the app's own handler; it is set before the SDK starts, so the SDK finds
        // it as the previous one.
        val previous = Thread.UncaughtExceptionHandler { _, e -> handedOn += e }
        Thread.setDefaultUncaughtExceptionHandler(previous)
        TestSdk.start(TestSdk.config(""","enableCrash":true"""))
        // the SDK installs its handler on its handler thread
        CountDownLatch(1).apply { APMHandlerThread.getDefaultHandler().post { countDown() } }.await()

        val crash = IllegalStateException("boom")
        // join returns only after the thread has died and its uncaught exception has been handled,
        // so the checks can follow at once.
        Thread({ throw crash }, "worker").apply { start(); join() }

        assertEquals(listOf(crash), handedOn)
        // The test expects the process default handler to be the app's own again after the crash.
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler())
        assertTrue(TestSdk.await { TestSdk.records("cr").isNotEmpty() })
        val cr = JsonParser.parseString(TestSdk.records("cr").single().jsonContent).asJsonObject
        assertEquals("Java", cr["kd"].asString)
        assertEquals(crash.toString(), cr["su"].asString)
        val stack = cr["sk"].asString
        assertTrue(stack, stack.contains("IllegalStateException: boom") && stack.contains("worker"))
        // \w+ accepts any key text; only the presence of a stackKey is checked.
        assertTrue(stack, Regex("""stackKey\(\w+\)""").containsMatchIn(stack) && stack.contains("dumped threads"))
    }

    @Test
    fun secondStartKeepsTheAppHandlerAndRecordsACrashOnce() {
        val handedOn = ArrayList<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        TestSdk.start(TestSdk.config(""","enableCrash":true"""))
        CountDownLatch(1).apply { APMHandlerThread.getDefaultHandler().post { countDown() } }.await()
        // A remote config update starts the services again, off the main thread.
        Thread { APMSDK.getServiceByClass(ExceptionService::class.java)!!.start() }.apply { start(); join() }

        val crash = IllegalArgumentException("quantity must be positive: 0")
        Thread({ throw crash }, "worker").apply { start(); join() }

        assertEquals(listOf(crash), handedOn)
        // Filtered by summary, so crash records other than this one don't count.
        val records = { TestSdk.records("cr").filter { crash.toString() in it.jsonContent } }
        assertTrue(TestSdk.await { records().isNotEmpty() })
        // Waits a full second for a duplicate; false means the crash was recorded once.
        assertFalse(TestSdk.await(1000) { records().size > 1 })
        assertEquals("Java", JsonParser.parseString(records().single().jsonContent).asJsonObject["kd"].asString)
    }
}
