/*
 * A record entry that carries device resource readings and one exception's kind, summary and
 * stack, written by Gson under short keys such as "cu" and "sk". Every field has @Expose, so it is
 * still written when Gson is set to skip unexposed fields.
 */
package com.cloud.apm.services.exception.beans

import com.cloud.apm.commonService.recod.RecordContentItem
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ExceptionBean: RecordContentItem() {
    @SerializedName("cu")
    @Expose
    var cpuUsed:Double = 0.0

    @SerializedName("mu")
    @Expose
    var memUsed: Long = 0

    @SerializedName("mf")
    @Expose
    var memFree: Long = 0

    @SerializedName("du")
    @Expose
    var diskUsed: Long = 0

    @SerializedName("df")
    @Expose
    var diskFree: Long = 0

    @SerializedName("lid")
    @Expose
    var linkId: String = ""

    @SerializedName("kd")
    @Expose
    var kind: String = ""

    @SerializedName("su")
    @Expose
    var summary: String = ""

    @SerializedName("sk")
    @Expose
    var stack: String = ""

    @SerializedName("cpu")
    @Expose
    var cpu: String = ""
}
