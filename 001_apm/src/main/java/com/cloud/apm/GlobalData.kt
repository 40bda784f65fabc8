package com.cloud.apm

import android.content.Context

data class GlobalData(
    var requestFailCount: Int = 0,
    var lastSendTimestamp: Long = 0,        // The timestamp when the data was last sent.
    var failedLockedCount: Int = 0,         // The number of times requests have been locked.

    var globalContext: Context? = null,         // The global context for SDK.
    var appVer: String = ""
)
