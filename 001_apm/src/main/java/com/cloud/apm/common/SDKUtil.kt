/*
 * Holds fixed SDK identity constants and a debug flag that always reports false.
 */
package com.cloud.apm.common

import android.os.Build

object SDKUtil {

    const val version = "2.0.19"
    const val name = "APMSDK"
    const val shortName = "apm"
    const val requireAPILevel = Build.VERSION_CODES.LOLLIPOP

    val packageName: String
        get() = "com.cloud.apm"

    fun isDebug() = false

}
