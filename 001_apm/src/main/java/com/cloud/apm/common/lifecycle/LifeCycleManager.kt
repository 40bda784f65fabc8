/*
 * Counts the started activities of one registered Application and turns the counter's changes into
 * process events for observers. initDispatcher registers the callbacks object. Each
 * onActivityStarted raises startedCount, and the step from 0 to 1 fires launch (first time only)
 * and then foreground. Each onActivityStopped lowers it, and the step from 1 to 0 fires
 * background. Observers sit in a copy-on-write set, so they may be added or removed from any
 * thread, even while a dispatch is running. Nothing is counted before initDispatcher runs, and
 * isProcessForeground only reads the counter.
 */
package com.cloud.apm.common.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.cloud.apm.common.log.CommonLog
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Turns activity start/stop callbacks into launch, foreground and background events for the
 * process.
 */
object LifeCycleManager {
    private const val TAG = "LifeCycleManager"

    interface ILifecycleObserver {
        /**
         * Once per process, before the first onDispatchForeground.
         */
        fun onDispatchLunch()

        /**
         * Started activities went from 0 to 1.
         */
        fun onDispatchForeground()

        /**
         * Started activities went from 1 to 0.
         */
        fun onDispatchBackground()
    }

    /**
     * A set, so adding a listener twice has no effect. Iteration works on a snapshot, so
     * dispatching holds no lock.
     */
    private val observers = CopyOnWriteArraySet<ILifecycleObserver>()

    private var application: Application? = null

    /**
     * Changed only on the main thread by the callbacks; read from any thread.
     */
    @Volatile
    private var startedCount = 0

    /**
     * Set on the first 0 to 1 step and never reset, not even when initDispatcher switches to a new
     * application, so onDispatchLunch fires at most once per process.
     */
    private var launched = false

    private val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            startedCount++
            if (startedCount != 1) return
            if (!launched) {
                launched = true
                CommonLog.debug(TAG, "dispatch launch")
                observers.forEach { it.onDispatchLunch() }
            }
            CommonLog.debug(TAG, "dispatch foreground")
            observers.forEach { it.onDispatchForeground() }
        }

        override fun onActivityStopped(activity: Activity) {
            // The SDK may start while an activity is visible, so its stop can come without a start.
            if (startedCount == 0) return
            startedCount--
            if (startedCount == 0) {
                CommonLog.debug(TAG, "dispatch background")
                observers.forEach { it.onDispatchBackground() }
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityResumed(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }

    /**
     * Registers the callbacks on [application], moving them off a different application
     * registered before. The started count restarts at 0 with the new application.
     */
    @Synchronized
    fun initDispatcher(application: Application) {
        val old = this.application
        // Passing the same instance again does nothing, so repeated init neither registers the
        // callbacks twice nor resets the counter.
        if (old === application) return
        old?.unregisterActivityLifecycleCallbacks(callbacks)
        // Reset because stops from the old application no longer arrive. A stop for an activity
        // that was already visible is then absorbed by the zero guard in onActivityStopped.
        startedCount = 0
        application.registerActivityLifecycleCallbacks(callbacks)
        this.application = application
    }

    fun addLifecycleListener(observer: ILifecycleObserver) {
        observers.add(observer)
    }

    fun removeLifecycleListener(observer: ILifecycleObserver) {
        observers.remove(observer)
    }

    /**
     * True while at least one activity is started; false before initDispatcher.
     */
    fun isProcessForeground(): Boolean = startedCount > 0
}
