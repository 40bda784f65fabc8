/*
 * Holds one HTTP request's measurements as a RecordContentItem, filled by NetworkInspector;
 * @SerializedName gives each field a short JSON key and @Expose marks it for Gson setups that
 * honor that annotation.
 */
package com.cloud.apm.services.network.beans

import com.cloud.apm.commonService.recod.RecordContentItem
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class RequestBean : RecordContentItem() {
    @Expose
    @SerializedName("mtd")
    var method: String? = null

    @Expose
    @SerializedName("proto")
    var protocol: String? = null

    /**
     * Stays 0 until interpretResponse copies the response code in.
     */
    @Expose
    @SerializedName("sc")
    var statusCode: Int = 0

    @Expose
    @SerializedName("msg")
    var statusMessage: String? = null

    /**
     * Set from the response's Long contentLength converted to Double.
     */
    @Expose
    @SerializedName("cl")
    var contentLength: Double = 0.0

    @Expose
    @SerializedName("tid")
    var traceId: String? = null

    /**
     * Milliseconds from firstStart until interpretResponse ran.
     */
    @Expose
    @SerializedName("dr")
    var duration: Double = 0.0

    /**
     * Epoch milliseconds from System.currentTimeMillis, written by startRecord.
     */
    @Expose
    @SerializedName("fs")
    var firstStart: Long = 0

    /**
     * Set from the request inspector's url(), while originalApi comes from the response
     * inspector's url().
     */
    @Expose
    @SerializedName("api")
    var api: String? = null

    @Expose
    @SerializedName("oapi")
    var originalApi: String? = null

    override fun toString(): String {
        return "RequestBean(" +
                " method=" + method +
                ", protocol=" + protocol +
                ", statusCode=" + statusCode +
                ", statusMessage=" + statusMessage +
                ", contentLength=" + contentLength +
                ", traceId=" + traceId +
                ", duration=" + duration +
                ", firstStart=" + firstStart +
                ", api=" + api +
                ", originalApi=" + originalApi +
                ")"
    }
}
