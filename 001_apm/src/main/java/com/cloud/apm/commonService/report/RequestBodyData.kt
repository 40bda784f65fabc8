/*
 * Holds one upload batch; contents is recomputed on each read, and a null content becomes "null".
 */
package com.cloud.apm.commonService.report

class RequestBodyData(val items:List<ReportItem>) {
    val contents:List<String>
        get() {
            return items.map {
                it.content.toString()
            }
        }

    override fun toString(): String {
        return "RequestBodyData(logs=$items)"
    }
}
