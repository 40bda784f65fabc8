/*
 * Device description carried by the "de" record. DeviceService converts memory and disk to Double
 * before storing them, and any field left unset keeps its empty or zero default.
 */
package com.cloud.apm.services.device.beans

import com.cloud.apm.commonService.recod.RecordContentItem
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class DeviceBean : RecordContentItem() {
    @SerializedName("ua")
    @Expose
    var userAgent: String = ""

    @SerializedName("mem")
    @Expose
    var memory: Double = 0.0

    @SerializedName("cpu")
    @Expose
    var cpu: String = ""

    @SerializedName("dk")
    @Expose
    var disk: Double = 0.0
}
