/*
 * Checks APMSDK start against a parsed config: enabled services start, a disabled one is never
 * created, and a config with a short auth value creates no service.
 */
package com.cloud.apm

import com.cloud.apm.services.custom.CustomService
import com.cloud.apm.services.device.DeviceService
import com.cloud.apm.services.network.NetworkService
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class APMSDKStartTest {

    @Test
    fun startStartsTheEnabledServicesOnly() {
        TestSdk.start(TestSdk.config(""","enableEvent":true,"enableDevice":true,"enableNetwork":false"""))
        assertTrue(APMSDK.getServiceByClass(CustomService::class.java)!!.isServiceStarted)
        assertTrue(APMSDK.getServiceByClass(DeviceService::class.java)!!.isServiceStarted)
        assertNull(APMSDK.getServiceByClass(NetworkService::class.java))
        // Passes only when TestSdk.await reports its condition, exactly one "de" record, as met.
        assertTrue(TestSdk.await { TestSdk.records("de").size == 1 })
    }

    @Test
    fun refusedConfigLeavesTheSdkOff() {
        TestSdk.start(TestSdk.config(""","enableEvent":true""", auth = "short"))
        assertNull(APMSDK.getServiceByClass(CustomService::class.java))
    }
}
