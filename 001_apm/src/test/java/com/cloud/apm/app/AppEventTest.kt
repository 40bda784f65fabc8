/*
 * Drives APMSDK.event with each kind of value and checks the "aev" records it caches. Strings go
 * to v, numbers to v2, and maps and arrays go to v as JSON text. An empty key is dropped with an
 * APM.0002 log line. With events disabled, a call only logs a warning and adds no record.
 */
package com.cloud.apm.app

import com.cloud.apm.APMSDK
import com.cloud.apm.TestSdk
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppEventTest {

    /**
     * Searches every captured log line, whatever its tag.
     */
    private fun logged(text: String) = ShadowLog.getLogs().any { it.msg.contains(text) }

    @Test
    fun eachEventFormGivesOneAevRecord() {
        TestSdk.start(TestSdk.config(""","enableEvent":true"""))
        val map = hashMapOf("a" to 1)
        APMSDK.event("", "dropped")
        APMSDK.event("s", "text")
        APMSDK.event("n", 42)
        APMSDK.event("m", map)
        // The record must still hold 1, so the map's content is taken when event is called, not
        // later.
        map["a"] = 2
        APMSDK.event("arr", arrayOf("x", "y"))
        // Four records, not five, because the empty-key event is dropped.
        assertTrue(TestSdk.await { TestSdk.records("aev").size == 4 })
        assertTrue(logged("CustomService => APM.0002|event's key"))
        val ev = TestSdk.records("aev").map { JSONObject(it.jsonContent) }.associateBy { it.getString("k") }
        assertEquals(setOf("s", "n", "m", "arr"), ev.keys)
        assertEquals("text", ev["s"]!!.getString("v"))
        assertTrue(ev["s"]!!.isNull("v2"))
        assertEquals(42, ev["n"]!!.getInt("v2"))
        assertTrue(ev["n"]!!.isNull("v"))
        assertEquals(1, JSONObject(ev["m"]!!.getString("v")).getInt("a"))
        assertEquals("y", JSONArray(ev["arr"]!!.getString("v")).getString(1))
    }

    @Test
    fun eventWithEventsOffOnlyWarns() {
        TestSdk.start(TestSdk.config(""","enableEvent":false"""))
        // The count is taken before the call, so only growth from this one event is checked.
        val before = TestSdk.records("aev").size
        APMSDK.event("k", "v")
        assertTrue(TestSdk.await { logged("event function was not be enabled") })
        assertEquals(before, TestSdk.records("aev").size)
    }
}
