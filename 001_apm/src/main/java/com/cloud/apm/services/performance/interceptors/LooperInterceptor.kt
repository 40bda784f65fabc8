/*
 * Times main-thread message dispatches by replacing the main Looper's logging printer, which the
 * Looper calls with one line before and one after each message. register installs the printer with
 * the first listener, and unregister restores the earlier printer after the last one leaves. Both
 * are synchronized so install and restore pair up. The printer runs on the main thread and reaches
 * listeners through the shared set.
 */
package com.cloud.apm.services.performance.interceptors

import android.os.Looper
import android.util.Printer
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.common.reflect.ReflectField
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Watches main-looper dispatches through its message logging printer and tells the registered
 * listeners when each begins and ends. The printer is set while any listener is registered; the
 * one it replaced keeps getting its lines and is restored when the last listener leaves.
 */
object LooperInterceptor {

    private const val TAG = "LooperInterceptor"

    /**
     * Copy-on-write, so the printer iterates a snapshot and a listener may register or unregister
     * during a callback.
     */
    private val listeners = CopyOnWriteArraySet<ILooperListener>()
    private var printer: DispatchPrinter? = null

    @Synchronized
    fun register(listener: ILooperListener) {
        listeners.add(listener)
        if (printer == null) {
            val origin = try {
                ReflectField<Printer>(Looper::class.java, "mLogging").get(Looper.getMainLooper())
            } catch (e: Exception) {
                CommonLog.warning(TAG, "[register] read mLogging fail: $e")
                null
            }
            printer = DispatchPrinter(origin).also { Looper.getMainLooper().setMessageLogging(it) }
        }
    }

    @Synchronized
    fun unregister(listener: ILooperListener) {
        listeners.remove(listener)
        if (listeners.isEmpty()) {
            printer?.let { Looper.getMainLooper().setMessageLogging(it.origin) }
            printer = null
        }
    }

    private class DispatchPrinter(val origin: Printer?) : Printer {
        private var isDispatching = false
        /**
         * Taken at the '>' line and passed with the end time at '<', so onDispatchEnd gets both
         * bounds in nanoseconds.
         */
        private var beginNs = 0L

        override fun println(x: String) {
            origin?.println(x)
            if (x.startsWith('>')) {
                isDispatching = true
                beginNs = System.nanoTime()
                for (listener in listeners) {
                    // isValid is checked on every line, so a listener can stop receiving callbacks
                    // without unregistering.
                    if (listener.isValid()) listener.onDispatchBegin(x)
                }
            } else if (x.startsWith('<') && isDispatching) {
                // A '<' with no '>' before it comes from a dispatch under way at install time.
                isDispatching = false
                val endNs = System.nanoTime()
                for (listener in listeners) {
                    if (listener.isValid()) listener.onDispatchEnd(x, beginNs, endNs)
                }
            }
        }
    }
}
