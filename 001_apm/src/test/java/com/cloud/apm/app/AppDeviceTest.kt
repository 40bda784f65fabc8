/*
 * Checks the device record "de". After a start with enableDevice, exactly one record appears, with
 * the user agent, memory, disk and CPU fields filled from shadowed system services. A second start
 * still leaves exactly one record.
 */
package com.cloud.apm.app

import android.app.ActivityManager
import android.os.Build
import android.os.Environment
import com.cloud.apm.APMSDK
import com.cloud.apm.TestSdk
import com.cloud.apm.common.thread.ThreadQueue
import com.cloud.apm.services.device.DeviceService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppDeviceTest {

    @Test
    fun deviceRecordIsSentOnceWithTheDeviceFigures() {
        val am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)
        // 4L shl 30 bytes is 4 GiB, which the record must give as 4096, so mem is counted in MiB.
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30 })
        // 262144 blocks of ShadowStatFs.BLOCK_SIZE bytes; the expected dk below divides that by 1
        // shl 20, so disk is also in MiB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 1000, 1000)
        TestSdk.start(TestSdk.config(""","enableDevice":true"""))
        assertTrue(TestSdk.await { TestSdk.records("de").size == 1 })
        val de = JSONObject(TestSdk.records("de")[0].jsonContent)
        assertTrue(de.getString("ua").startsWith("${Build.BRAND} ${Build.MODEL}/"))
        assertTrue(de.getString("ua").endsWith("/2.0.19 APMSDK"))
        assertEquals(4096.0, de.getDouble("mem"), 0.0)
        assertEquals(262144.0 * ShadowStatFs.BLOCK_SIZE / (1 shl 20), de.getDouble("dk"), 0.0)
        assertTrue(de.getString("cpu").isNotEmpty())

        // The instance is reset and the service starts again, yet the count further down must stay
        // at 1.
        TestSdk.start(TestSdk.config(""","enableDevice":true"""))
        assertTrue(APMSDK.getServiceByClass(DeviceService::class.java)!!.isServiceStarted)
        val done = CountDownLatch(1)
        // This task is queued behind any record work the second start posted, so once it has run,
        // the count below sees that work's result.
        ThreadQueue.runRecordTask { done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals(1, TestSdk.records("de").size)
    }
}
