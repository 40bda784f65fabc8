/*
 * Checks ExceptionService.addErrorMessage. A report made while only ANR collection is on stores
 * nothing. One made with enableError stores one "aer" record of kind NetworkError, holding the
 * summary and a stack that names the reporting thread. startAndReport waits on the handler thread
 * and the record thread, so the two runs don't overlap.
 */
package com.cloud.apm.exception

import com.cloud.apm.APMSDK
import com.cloud.apm.TestSdk
import com.cloud.apm.common.thread.APMHandlerThread
import com.cloud.apm.common.thread.ThreadQueue
import com.cloud.apm.services.exception.ExceptionService
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ErrorMessageTest {

    private fun startAndReport(extra: String, summary: String) {
        TestSdk.start(TestSdk.config(extra))
        // A post to the SDK's handler thread runs after what start queued there, so the service is
        // set up before the report is made.
        CountDownLatch(1).apply { APMHandlerThread.getDefaultHandler().post { countDown() } }.await()
        APMSDK.getServiceByClass(ExceptionService::class.java)!!.addErrorMessage(summary, IOException("reset"))
        // the report is taken on the record thread: let it run before the next start
        CountDownLatch(1).apply { ThreadQueue.runRecordTask { countDown() } }.await()
    }

    @Test
    fun errorMessageGivesAerRecordOnlyWithErrorCollectionOn() {
        startAndReport(""","enableANRCollection":true""", "off")
        startAndReport(""","enableError":true""", "upload failed")

        // records are written one at a time in order, so a record of "off" would come first
        assertTrue(TestSdk.await { TestSdk.records("aer").isNotEmpty() })
        // single() fails if the "off" report also made a record.
        val aer = JsonParser.parseString(TestSdk.records("aer").single().jsonContent).asJsonObject
        assertEquals("upload failed", aer["su"].asString)
        assertEquals("NetworkError", aer["kd"].asString)
        // the stack names the thread that reported the error, not the record thread
        assertTrue(aer["sk"].asString, aer["sk"].asString.contains("Name(${Thread.currentThread().name})"))
    }
}
