/*
 * Payload of a custom event record: a key plus either a string value ("v") or a numeric value
 * ("v2"), under short Gson field names.
 */
package com.cloud.apm.services.custom.beans

import com.cloud.apm.commonService.recod.RecordContentItem
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class EventBean : RecordContentItem() {
    @SerializedName("k")
    @Expose
    var key: String = ""

    @SerializedName("v")
    @Expose
    var value1: String? = null

    @SerializedName("v2")
    @Expose
    var value2: Number? = null
}
