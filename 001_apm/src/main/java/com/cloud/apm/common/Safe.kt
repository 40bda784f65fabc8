/*
 * Runs a block on the receiver, logging and swallowing any exception, then returns the receiver
 * for chaining.
 */
package com.cloud.apm.common

import com.cloud.apm.common.log.CommonLog

const val DEFAULT_TAG = "Safe_default_TAG"

inline fun <T> T.safeApply(tag: String = DEFAULT_TAG, msg: String = "", unsafeBlock: T.() -> Unit): T{
    kotlin.runCatching { unsafeBlock() }
        .getOrElse { CommonLog.printErrStackTrace(tag, it, msg) }
    return this
}
