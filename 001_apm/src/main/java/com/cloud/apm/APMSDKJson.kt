/*
 * Gson-mapped holder for a JSON payload's log level and nested user configuration.
 */
package com.cloud.apm

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class APMSDKJson {
    @SerializedName("logLevel")
    @Expose
    val loggerLevel: String = ""

    @SerializedName("config")
    @Expose
    val config: UserConfig? = null
}
