/*
 * One uploadable event. Only type and timestamp carry @Expose, serialized under "t" and "ts".
 * content holds the parsed record JSON, and service an optional IService.
 */
package com.cloud.apm.commonService.report

import com.cloud.apm.commonService.IService
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

class ReportItem {
    @SerializedName(REPORT_ITEM_TYPE)
    @Expose
    var type: String = ""

    @SerializedName(REPORT_ITEM_TIME)
    @Expose
    var timestamp: Long = 0

    var content: JSONObject? = null

    var service: IService? = null

    constructor()

    constructor(type: String) : this() {
        this.type = type
    }

    /**
     * Used in debug logs; a null content prints as "null".
     */
    override fun toString(): String {
        return String.format(
            "type[%s];timestamp[%s];content[%s]",
            type,
            timestamp,
            content
        )
    }

    companion object {
        const val REPORT_ITEM_TYPE: String = "t"
        const val REPORT_ITEM_TIME: String = "ts"
    }
}
