/*
 * A launch-timing record serialized with Gson under keys t0 to t4, together with a crash flag, a
 * crash id and a launch mode. Every field defaults to zero or an empty string until the caller
 * sets it.
 */
package com.cloud.apm.services.performance.beans

import com.cloud.apm.commonService.recod.RecordContentItem
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

internal class StartupBean : RecordContentItem() {
    @Expose
    @SerializedName("t2")
    var applicationCost: Long = 0

    @Expose
    @SerializedName("t1")
    var preApplicationCost: Long = 0

    @Expose
    @SerializedName("t3")
    var firstScreenCost: Long = 0

    @Expose
    @SerializedName("t0")
    var allCost: Long = 0

    @Expose
    @SerializedName("t4")
    var extens: Long = 0

    @Expose
    @SerializedName("crf")
    var crashFlag: Int = 0

    @Expose
    @SerializedName("crid")
    var crashId: String = ""

    @Expose
    @SerializedName("mtd")
    var launchMode: String = ""
}
