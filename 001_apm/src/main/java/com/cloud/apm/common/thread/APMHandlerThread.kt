/*
 * Hands out one lazily created background Handler, backed by a single HandlerThread that every
 * caller reuses, and a cached Handler on the main looper.
 */
package com.cloud.apm.common.thread

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/**
 * One background handler thread shared by the SDK, plus a handler on the main looper.
 */
object APMHandlerThread {
    private const val THREAD_NAME = "apm_default_handler_thread"

    private var handler: Handler? = null

    private val mainHandler: Handler by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        Handler(Looper.getMainLooper())
    }

    /**
     * The thread is created and started on first use. A Runnable that throws ends it, and later
     * posts then do nothing.
     */
    @Synchronized
    fun getDefaultHandler(): Handler {
        handler?.let { return it }
        val thread = HandlerThread(THREAD_NAME)
        // The looper is read only after start, because HandlerThread.getLooper waits for the
        // started thread to prepare its looper.
        thread.start()
        return Handler(thread.looper).also { handler = it }
    }

    fun getDefaultMainHandler(): Handler = mainHandler
}
