/*
 * Checks the launch records of type "la": the first window focus after application creation gives
 * a cold launch, and a focus after the app went to the background gives a hot one.
 * SystemClock.sleep moves Robolectric's clock, so the times come out exact. Cold: t2 = 300 (start
 * to the launch message), t3 = 700 (launch message to focus), t0 = 1000. Hot: t2 = 0, t3 = t0 =
 * 400.
 */
package com.cloud.apm.performance

import android.app.Activity
import android.app.servertransaction.ClientTransaction
import android.app.servertransaction.LaunchActivityItem
import android.os.Message
import android.os.SystemClock
import com.cloud.apm.TestSdk
import com.cloud.apm.services.performance.utils.ActivityThreadHandler
import com.cloud.apm.services.performance.utils.MethodAssistant
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LaunchTraceTest {

    @Test
    fun firstFocusGivesColdLaunchAndFocusAfterBackgroundGivesWarmLaunch() {
        TestSdk.start(TestSdk.config(""","enableLaunch":true"""))
        SystemClock.sleep(300)
        // ActivityThread's H gets the first activity launch: application creation ends
        val launch = ClientTransaction.obtain(null)
        launch.addTransactionItem(ReflectionHelpers.callConstructor(LaunchActivityItem::class.java))
        // The message goes straight to the callback the SDK set on ActivityThreadHandler; the !!
        // fails the test if there is none.
        ActivityThreadHandler.getCallback()!!.handleMessage(Message.obtain(null, 159, launch))
        val first = Robolectric.buildActivity(Activity::class.java).create().start()
        SystemClock.sleep(700)
        // the plugin's call in onWindowFocusChanged
        MethodAssistant.at(first.get(), true)
        // A second focus on the same activity must add no record: only two records are expected
        // below.
        MethodAssistant.at(first.get(), true)

        // Stopping the only started activity sends the app to the background, so the next focus
        // counts as hot.
        first.stop()
        val second = Robolectric.buildActivity(Activity::class.java).create().start()
        SystemClock.sleep(400)
        MethodAssistant.at(second.get(), true)

        assertTrue(TestSdk.await { TestSdk.records("la").size >= 2 })
        Thread.sleep(500)
        val launches = TestSdk.records("la").map { JsonParser.parseString(it.jsonContent).asJsonObject }
            .map { listOf(it["mtd"].asString, it["t2"].asLong, it["t3"].asLong, it["t0"].asLong) }
        assertEquals(listOf(listOf("cold", 300L, 700L, 1000L), listOf("hot", 0L, 400L, 400L)), launches)
    }
}
