/*
 * Declares the start and close callbacks every interceptor handles.
 */
package com.cloud.apm.commonService.interceptor

interface IInterceptor {
    fun onStart()

    fun onClose()
}
