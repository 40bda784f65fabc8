/*
 * Wraps app-supplied custom events in EventBean records of type "aev" and hands them to the base
 * Service through onDetectRecord. HashMap and Array values are first converted to a JSON string
 * and then sent through the String overload. Every path therefore ends in the same key check and
 * record call.
 */
package com.cloud.apm.services.custom

import android.app.Application
import com.cloud.apm.UserConfig
import com.cloud.apm.common.JsonHelper
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.common.log.ErrorLog
import com.cloud.apm.commonService.IServiceListener
import com.cloud.apm.commonService.Service
import com.cloud.apm.services.custom.beans.EventBean

class CustomService(
    application: Application,
    serviceListener: IServiceListener,
    userConfig: UserConfig
) : Service(application, serviceListener, userConfig) {

    companion object {
        private const val TAG = "CustomService"
    }

    override fun start() {
        super.start()

        CommonLog.info(TAG, "start!")
    }

    override fun stop() {
        super.stop()

        CommonLog.info(TAG, "stop!")
    }

    /**
     * Strings go into value1 and leave value2 null. An empty key logs an invalid-key error and
     * drops the event.
     */
    fun sendMessage(key: String, value: String) {
        val eventKey = ensureKey(key) ?: return

        val event = EventBean().apply {
            this.key = eventKey
            this.value1 = value
        }

        sendRecord(event)
    }

    /**
     * Numbers fill value2 and leave value1 null; the empty-key check is the same as for strings.
     */
    fun sendMessage(key: String, value: Number) {
        val eventKey = ensureKey(key) ?: return

        val event = EventBean().apply {
            this.key = eventKey
            this.value2 = value
        }

        sendRecord(event)
    }

    /**
     * The map is converted to JSON before the key is checked, so an empty key is only rejected
     * after conversion. An empty JSON result is logged as a conversion error and nothing is sent.
     */
    fun <T> sendMessage(key: String, value: HashMap<String, T>) {
        val v = JsonHelper.toJson(value)
        if (v.isEmpty()) {
            ErrorLog.jsonConvertError("please check your report Data, HashMap", TAG)
            return
        }

        sendMessage(key, v)
    }

    fun <T> sendMessage(key: String, value: Array<T>) {
        val v = JsonHelper.toJson(value)
        if (v.isEmpty()) {
            ErrorLog.jsonConvertError("please check your report Data, Array", TAG)
            return
        }

        sendMessage(key, v)
    }

    private fun sendRecord(event: EventBean) {
        onDetectRecord("aev", event)
    }

    private fun ensureKey(key: String): String? {
        if (key.isEmpty()) {

            ErrorLog.invalidError("event's key", TAG)
            return null
        }

        return key
    }
}
