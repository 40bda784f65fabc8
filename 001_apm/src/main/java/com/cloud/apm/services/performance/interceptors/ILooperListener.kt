/*
 * A listener contract for looper message dispatch: a validity check, a begin callback, and an end
 * callback with begin and end times.
 */
package com.cloud.apm.services.performance.interceptors

interface ILooperListener {
    fun isValid(): Boolean;
    fun onDispatchBegin(log: String?);
    fun onDispatchEnd(log: String?, beginNs: Long, endNs: Long);
}
