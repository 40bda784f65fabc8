/*
 * Tracks whether an interceptor is running. onStart and onClose set a volatile flag under the
 * instance lock and then call onAlive or onDead, hooks that subclasses extend while calling super.
 */
package com.cloud.apm.commonService.interceptor

import androidx.annotation.CallSuper
import com.cloud.apm.common.log.CommonLog

abstract class Interceptor : IInterceptor {
    companion object {
        private const val TAG = "Interceptor"
    }

    @Volatile
    private var alive = false

    /**
     * Reads the flag without the lock; volatile makes a change from another thread visible here.
     */
    fun isAlive(): Boolean = alive

    open fun <T> updateConfig(config: T) {

    }

    @CallSuper
    protected open fun onAlive() {
        CommonLog.debug(TAG,"[onAlive] "+javaClass.name)
    }

    @CallSuper
    protected open fun onDead() {
        CommonLog.debug(TAG,"[onDead] "+javaClass.name)
    }

    @Synchronized
    override fun onStart() {
        alive = true
        if (alive) {
            onAlive()
        }
    }

    @Synchronized
    override fun onClose() {
        alive = false
        if (!alive) {
            onDead()
        }
    }
}
