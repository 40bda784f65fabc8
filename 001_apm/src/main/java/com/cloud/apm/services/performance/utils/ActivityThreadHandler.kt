/*
 * Detects when application creation ends by wrapping the Handler.Callback of ActivityThread's main
 * handler, found by reflection. install takes the start time and a MethodAssistant index, and from
 * then on every message to that handler goes through onMessage before the earlier callback. The
 * first activity launch, receiver or service-create message ends the application phase: it records
 * the time and scene and notifies the listeners once. Later launches only update the last-launch
 * index. All state is written on the main thread in onMessage and read through the getters.
 */
package com.cloud.apm.services.performance.utils

import android.os.Handler
import android.os.Message
import android.os.SystemClock
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.common.reflect.ReflectField
import com.cloud.apm.common.reflect.ReflectMethod
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Hooks ActivityThread's handler to see when application creation ends (the first component
 * message) and when activities are launched.
 */
object ActivityThreadHandler {

    private const val TAG = "ActivityThreadHandler"

    private const val LAUNCH_ACTIVITY = 100
    private const val RECEIVER = 113
    private const val CREATE_SERVICE = 114
    private const val EXECUTE_TRANSACTION = 159
    private const val LAUNCH_ACTIVITY_ITEM = "android.app.servertransaction.LaunchActivityItem"

    interface IApplicationCreateListener {
        fun onApplicationCreateEnd()
    }

    private val listeners = CopyOnWriteArraySet<IApplicationCreateListener>()
    private var isInstalled = false
    private var isApplicationCreateEnded = false
    private var appStartTime = 0L
    private var appCreateEndTime = 0L
    private var applicationCreateScene = Int.MIN_VALUE
    private var isCreatedByLaunchedActivity = false
    /**
     * One shared record with index -1. Both indexes start as this record and keep it when
     * MethodAssistant is not recording.
     */
    private val invalidIndex = MethodAssistant.IndexRecord(-1, 0)
    private var applicationCreatedStartIndex = invalidIndex
    private var lastLaunchedActivityIndex = invalidIndex
    private val callbackField = ReflectField<Handler.Callback>(Handler::class.java, "mCallback")

    fun addListener(listener: IApplicationCreateListener) {
        listeners.add(listener)
        // Every listener triggers install, which returns at once after its first call.
        install()
    }

    fun removeListener(listener: IApplicationCreateListener) {
        listeners.remove(listener)
    }

    /**
     * Once per process: takes the start time and index, then wraps `mH.mCallback`. On failure the
     * create scene stays Int.MIN_VALUE.
     */
    @Synchronized
    fun install() {
        if (isInstalled) return
        // Set before hooking, so a failed hook is not retried on the next install call.
        isInstalled = true
        // The start time is when install first runs, so getApplicationCost measures from here, not
        // from process start.
        appStartTime = SystemClock.uptimeMillis()
        applicationCreatedStartIndex = MethodAssistant.maskIndex("ApplicationCreate")
        try {
            val handler = mainHandler()
            // Keeps the callback that was there, so an earlier hook still gets every message after
            // this one.
            callbackField.set(handler, HookCallback(callbackField.get(handler)))
            CommonLog.debug(TAG, "[install] hooked")
        } catch (e: Exception) {
            CommonLog.warning(TAG, "[install] hook fail: $e")
        }
    }

    /**
     * The callback now set on ActivityThread's handler; throws when it cannot be read.
     */
    fun getCallback(): Handler.Callback? {
        return callbackField.get(mainHandler())
    }

    /** End minus start of application creation; not positive until the end is seen. */
    fun getApplicationCost(): Long = appCreateEndTime - appStartTime

    /** The message code that ended application creation, Int.MIN_VALUE while unknown. */
    fun getApplicationCreateScene(): Int = applicationCreateScene

    fun isCreatedByLaunchedActivity(): Boolean = isCreatedByLaunchedActivity

    fun getAppStartTime(): Long = appStartTime

    fun getApplicationCreatedStartMethodIndex(): MethodAssistant.IndexRecord = applicationCreatedStartIndex

    fun getLastLaunchedActivityMethodIndex(): MethodAssistant.IndexRecord = lastLaunchedActivityIndex

    private fun mainHandler(): Handler {
        val clazz = Class.forName("android.app.ActivityThread")
        val thread = ReflectMethod(clazz, "currentActivityThread").invoke<Any>(null)
        return ReflectField<Handler>(clazz, "mH").get(thread)!!
    }

    private fun onMessage(msg: Message) {
        val isLaunch = isLaunchActivity(msg)
        if (!isApplicationCreateEnded) {
            // Example: a cold start by an activity on API 28 or later first sees
            // EXECUTE_TRANSACTION with a LaunchActivityItem, so the scene becomes 159 and
            // isCreatedByLaunchedActivity is true. A service start gives 114 and false instead.
            if (isLaunch || msg.what == RECEIVER || msg.what == CREATE_SERVICE) {
                appCreateEndTime = SystemClock.uptimeMillis()
                applicationCreateScene = msg.what
                isCreatedByLaunchedActivity = isLaunch
                isApplicationCreateEnded = true
                CommonLog.debug(TAG, "[onMessage] application created, scene:${msg.what} cost:${getApplicationCost()}")
                for (listener in listeners) {
                    listener.onApplicationCreateEnd()
                }
            }
        } else if (isLaunch) {
            // The launch that ended creation does not set this; only later launches do.
            lastLaunchedActivityIndex = MethodAssistant.maskIndex("LaunchActivity")
        }
    }

    /**
     * LAUNCH_ACTIVITY up to API 27; from API 28 an EXECUTE_TRANSACTION holding a
     * LaunchActivityItem (in getTransactionItems() as well from API 35).
     */
    private fun isLaunchActivity(msg: Message): Boolean {
        if (msg.what == LAUNCH_ACTIVITY) return true
        if (msg.what != EXECUTE_TRANSACTION) return false
        val transaction = msg.obj ?: return false
        // A missing method, or a result that is not a List, throws. The exception is caught as
        // null and the next name is tried.
        for (name in arrayOf("getCallbacks", "getTransactionItems")) {
            val items = try {
                transaction.javaClass.getMethod(name).invoke(transaction) as List<*>?
            } catch (e: Exception) {
                null
            }
            if (items?.any { it?.javaClass?.name == LAUNCH_ACTIVITY_ITEM } == true) return true
        }
        return false
    }

    /**
     * Forwards to the callback it replaced, so `H.handleMessage` runs unless that one handles it.
     */
    private class HookCallback(private val previous: Handler.Callback?) : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            // Runs before the earlier callback or H handles the message, so the end time is taken
            // before the component itself is created.
            onMessage(msg)
            return previous?.handleMessage(msg) ?: false
        }
    }
}
