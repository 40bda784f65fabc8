/*
 * Sends one "de" record describing the device the first time any DeviceService instance in the
 * process starts. The record holds DeviceUtil's user agent, total memory, CPU model and total
 * internal disk size.
 */
package com.cloud.apm.services.device

import android.app.Application
import com.cloud.apm.UserConfig
import com.cloud.apm.common.DeviceUtil
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.commonService.IServiceListener
import com.cloud.apm.commonService.Service
import com.cloud.apm.services.device.beans.DeviceBean

class DeviceService(
    private val context: Application,
    serviceListener: IServiceListener,
    userConfig: UserConfig
) : Service(context, serviceListener, userConfig) {
    companion object {
        private const val TAG = "DeviceService"

        /**
         * Kept in the companion, so it is shared by all instances. Stopping and restarting the
         * service, or creating a new one, does not send the device record again while the process
         * lives.
         */
        private var didSendEvent: Boolean = false
    }

    private fun sendDeviceEvent() {
        val device =
            DeviceBean().also {
                it.userAgent = DeviceUtil.deviceInfo
                it.memory = DeviceUtil.getTotalMemory(context).toDouble()
                it.cpu = DeviceUtil.CPUModel
                it.disk = DeviceUtil.getTotalInternalDiskSize().toDouble()
            }

        onDetectRecord("de", device)
    }

    override fun start() {
        super.start()

        CommonLog.info(TAG, "start!")

        if (didSendEvent) {
            return
        }

        sendDeviceEvent()

        didSendEvent = true
    }

    override fun stop() {
        super.stop()

        CommonLog.info(TAG, "stop!")
    }
}
