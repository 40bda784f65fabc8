/*
 * Contract for a component that is started and stopped and reports whether it is alive.
 */
package com.cloud.apm.services.performance.utils

interface IBeatLifecycle {

    fun onStart()

    fun onStop()

    fun isAlive(): Boolean
}
