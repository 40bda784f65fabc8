/*
 * Measures how long app launches take and reports each one as a StartupBean launch record to the
 * PerformanceTraceService. A cold launch is measured once, on the first focused activity, from the
 * app start time and the application creation cost that ActivityThreadHandler supplies. Splash
 * activities can push that measurement to the next focused activity. After coldCost becomes
 * non-zero, a return to the foreground or an activity created while none are alive marks a warm
 * launch, and the next focus reports the time since foregrounding. Reports are posted to the APM
 * handler thread, except crash-linked ones, which run on the calling thread.
 */
package com.cloud.apm.services.performance.interceptors

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock

import com.cloud.apm.APMSDK
import com.cloud.apm.DataManager
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.common.thread.APMHandlerThread
import com.cloud.apm.services.exception.config.Const.FILTER_STACK_MAX_COUNT
import com.cloud.apm.services.exception.config.Const.TARGET_EVIL_METHOD_STACK
import com.cloud.apm.services.performance.PerformanceTraceConfig
import com.cloud.apm.services.performance.PerformanceTraceService
import com.cloud.apm.services.performance.beans.MethodItem
import com.cloud.apm.services.performance.beans.StartupBean
import com.cloud.apm.services.performance.config.Const
import com.cloud.apm.services.performance.utils.ActivityThreadHandler
import com.cloud.apm.services.performance.utils.MethodAssistant
import com.cloud.apm.services.performance.utils.MethodAssistantListener
import com.cloud.apm.services.performance.utils.TraceDataUtils

import java.util.LinkedList

@Suppress("PrivatePropertyName")
class LaunchTrace(config: PerformanceTraceConfig) : PerformanceTraceInterceptor(), Application.ActivityLifecycleCallbacks, ActivityThreadHandler.IApplicationCreateListener, MethodAssistantListener {

    /**
     * This state lives in the companion, so every instance shares it; coldCost of 0 means no cold
     * launch has been measured yet.
     */
    companion object {
        private const val TAG = "LaunchTrace"

        private var firstDisplayCost = 0L
        private var coldCost = 0L

        private var activeActivityCount = 0

        /**
         * Only logs the current ActivityThread handler callback; any exception is logged by its
         * message or an empty string.
         */
        private fun checkActivityThreadCallback() {
            try {
                val callback = ActivityThreadHandler.getCallback()
                CommonLog.debug(TAG, "callback $callback")
            } catch (e: Exception) {
                CommonLog.debug(TAG, e.message ?: "")
            }
        }
    }

    private var isReported = false
    private var lastCreateActivityTime = 0L
    /**
     * Uptime at the latest foreground after the cold launch was measured; warmLunchHandle uses it
     * as the start of the warm cost.
     */
    private var onForegroundTime = 0L
    /**
     * Set by onForeground or onActivityCreated and cleared by warmLunchHandle, so only the first
     * focus after it is set counts as a warm launch.
     */
    private var isWarmLunch = false
    private var hasSplashActivities: Boolean
    private var splashActivitiesSet: Set<String>
    /**
     * Once a splash activity has been focused, the next focused activity's whole cost becomes the
     * cold cost.
     */
    private var isShowedSplashActivity = false
    private var isLunchTraceEnable = false
    private var coldLaunchThreshold: Long
    private var warmLaunchThreshold: Long
    /**
     * Keys are class name, '@' and hashCode, the same format coldLunchHandle uses to look up
     * creation times.
     */
    private val createdTimeMap = HashMap<String, Long>()
    private val isShouldRecordCreateTime = true

    /**
     * Registers as an application-create listener at construction, whether or not launch tracing
     * is enabled.
     */
    init{
        isLunchTraceEnable = config.isLunchTraceEnable
        splashActivitiesSet = config.getSplashActivityNames().toSet()
        coldLaunchThreshold = config.coldLunchThresholdMs
        warmLaunchThreshold = config.warmLunchThresholdMs
        hasSplashActivities = config.hasSplashActivities()
        ActivityThreadHandler.addListener(this)
    }

    /**
     * Only the enable flag is refreshed. Forcing coldCost from 0 to 1 makes isColdLunched false,
     * so no cold report follows and later foregrounds count as warm.
     */
    override fun <T> updateConfig(config:T){
        super.updateConfig(config)
        if(config is PerformanceTraceConfig) {
            isLunchTraceEnable = config.isLunchTraceEnable
            if (coldCost == 0L) {
                coldCost = 1
            }
        }
    }

    /**
     * Reports the cold launch linked to a crash id and runs the report on the current thread. It
     * only acts while alive and while no cold cost has been measured.
     */
    fun onException(linkId: String){
        if(!isAlive()){
            return
        }

        if (!isColdLunched()) return

        // A non-positive application cost is clamped to 0, and that value becomes coldCost, so no
        // later cold report follows.
        val applicationCost = if (ActivityThreadHandler.getApplicationCost() > 0) ActivityThreadHandler.getApplicationCost() else 0L
        if (coldCost == 0L) coldCost = applicationCost
        report(applicationCost, firstDisplayCost, coldCost, false, linkId = linkId, needHandler = false)
    }

    /**
     * Hooks are added only when tracing is enabled; the global context must be the Application for
     * the cast to succeed.
     */
    override fun onAlive() {
        super.onAlive()
        CommonLog.debug(TAG, "[onAlive] isLunchTraceEnable:$isLunchTraceEnable")
        if (isLunchTraceEnable) {
            MethodAssistant.addListener(this)
            (DataManager.singleInstance.globalInfo.globalContext as Application).registerActivityLifecycleCallbacks(this)
        }
    }

    /**
     * Removes the listener and lifecycle callbacks that onAlive added.
     */
    override fun onDead() {
        super.onDead()
        if (isLunchTraceEnable) {
            MethodAssistant.removeListener(this)
            (DataManager.singleInstance.globalInfo.globalContext as Application).unregisterActivityLifecycleCallbacks(this)
        }
    }

    /**
     * With splash activities configured, application creation is reported early as a cold record
     * with first screen 0. coldCost is left unchanged, so the focus-driven cold report still
     * follows.
     */
    override fun onApplicationCreateEnd() {
        if (hasSplashActivities) {
            val applicationCost = ActivityThreadHandler.getApplicationCost()
            CommonLog.debug(TAG, "onApplicationCreateEnd, applicationCost: $applicationCost")
            report(applicationCost, 0, applicationCost, false)
        }
    }

    override fun onActivityFocused(activity: Activity) {
        // Int.MIN_VALUE marks an unknown creation scene, and nothing is measured for it.
        if (ActivityThreadHandler.getApplicationCreateScene() == Int.MIN_VALUE) {
            CommonLog.debug(TAG, "lunch from unknown scene")
            return
        }
        val activityName = activity.javaClass.name
        if (isColdLunched()) {
            if (coldLunchHandle(activityName, activity)) return
        } else if (isWarmLunch) {
            warmLunchHandle(activityName)
        }

        // Reached unless coldLunchHandle discarded a slow activity.
        isReported = true
    }

    /**
     * For example, foregrounded at 5000 ms and focused at 5400 ms gives a hot report of 400 ms. A
     * zero or negative cost is dropped, but the flag is still cleared.
     */
    private fun warmLunchHandle(activityName: String) {
        isWarmLunch = false
        val now = SystemClock.uptimeMillis()
        val warmCost = now - onForegroundTime
        CommonLog.debug(
            TAG,
            "[warmLunchHandle] activity:" + activityName + ", warmCost:" + warmCost + ", now:" + now + ", warmLunchStarted:" + onForegroundTime
        )
        if (warmCost > 0) {
            report(0, 0, warmCost, true)
        }
    }

    /**
     * Example: app start at 1000 ms, application cost 300, focus at 2500 gives wholeCost 1500 and
     * firstScreenCost 1200. firstDisplayCost keeps its first non-zero value. Focusing a splash
     * activity leaves coldCost at 0 and only marks it shown. An activity not created by the launch
     * activity resets the first display cost to 0 and uses the application cost alone.
     */
    private fun coldLunchHandle(activityName: String, activity: Activity): Boolean {

        val isLaunchedByLunchActivity = ActivityThreadHandler.isCreatedByLaunchedActivity()

        CommonLog.debug(
            TAG,
            "[coldLunchHandle] activity:" + activityName + ", splashActivities:" + splashActivitiesSet +
                    ", empty:" + splashActivitiesSet.isEmpty() + ", isCreatedByLaunchActivity:" + isLaunchedByLunchActivity + ", hasShowSplashActivity:" + isShowedSplashActivity +
                    ", firstScreenCost:" + firstDisplayCost + ", now:" +
                    SystemClock.uptimeMillis() + ", application_create_begin_time:" + ActivityThreadHandler.getAppStartTime() + ", app_cost:" + ActivityThreadHandler.getApplicationCost()
        )

        val key = activityName + '@' + activity.hashCode()
        // A missing entry gives 0, which turns off the slow-activity discard below.
        val create = if (createdTimeMap.containsKey(key)) createdTimeMap[key]!! else 0L

        val applicationCost = ActivityThreadHandler.getApplicationCost()
        val now = SystemClock.uptimeMillis()
        val wholeCost = now - ActivityThreadHandler.getAppStartTime()
        val firstScreenCost = wholeCost - applicationCost
        if (firstDisplayCost == 0L) firstDisplayCost = firstScreenCost
        if (isShowedSplashActivity) {
            coldCost = wholeCost
        } else if (splashActivitiesSet.contains(activityName)) {
            isShowedSplashActivity = true
        } else if (isLaunchedByLunchActivity) {
            coldCost = wholeCost
        } else {
            firstDisplayCost = 0L
            coldCost = applicationCost
        }

        // coldCost still 0, as after a splash activity, means no report now; the next focus tries
        // again through the cold path.
        if (coldCost <= 0L) return false

        // Discard launches where the activity took 30s or more from creation to focus
        val realCost = SystemClock.uptimeMillis() - create
        // Returning true makes onActivityFocused skip setting isReported. For example, created at
        // 1000 ms and focused at 32000 ms gives realCost 31000, which is at least 30000, so
        // nothing is reported. An activity created before the callbacks were registered has no
        // create time and is not discarded.
        if (create > 0 && realCost >= 30 * 1000) {
            CommonLog.debug(TAG, key + " cost too much time[" + realCost + "] between activity create and onActivityFocused, just throw it.(at:" + create + ") ")
            return true
        }

        // From here coldCost is non-zero, so later focuses take the warm path.
        report(applicationCost, firstDisplayCost, coldCost, false)

        return false
    }

    /**
     * Builds the record inside a Runnable so it can either be posted to the APM handler thread or
     * run immediately when needHandler is false.
     */
    private fun report(applicationCost:Long, firstScreenCost:Long, allCost:Long, isWarmLunch:Boolean, linkId:String="", needHandler:Boolean = true){
        val r = Runnable {
            CommonLog.debug(
                TAG,
                "[report] applicationCost:" + applicationCost + " firstScreenCost:" + firstScreenCost + " allCost:" + allCost +
                        " isWarmStartUp:" + isWarmLunch + ", createScene:" + ActivityThreadHandler.getApplicationCreateScene()
            )
            val info = StartupBean()
            info.applicationCost = applicationCost
            // Warm launches carry no separate first-screen figure, so the whole cost is used.
            info.firstScreenCost = if (isWarmLunch) allCost else firstScreenCost
            info.allCost = allCost
            info.launchMode = if(isWarmLunch) "hot" else "cold"
            info.crashId = linkId
            // crashFlag is 1 exactly when a link id was given.
            info.crashFlag = if(linkId.isEmpty()) 0 else 1

            // If the service is not registered, the record is dropped.
            val service = APMSDK.getServiceByClass(PerformanceTraceService::class.java)
            service?.onDetectRecord(Const.LAUNCH_REPORT_TYPE,info)
        }

        if (needHandler) {
            APMHandlerThread.getDefaultHandler().post(r)
        } else {
            r.run()
        }
    }

    /**
     * Copies method trace data from the application-create start index for cold launches at or
     * above coldLaunchThreshold, or from the last launched activity's index for warm launches at
     * or above warmLaunchThreshold. Each index is released after copying. Below the threshold the
     * stack stays empty.
     */
    private fun getMethodData(isWarmLunch:Boolean, allCost:Long):String{
        var data = LongArray(0)
        if (!isWarmLunch && allCost >= coldLaunchThreshold) {
            data = MethodAssistant.copyData(ActivityThreadHandler.getApplicationCreatedStartMethodIndex())
            ActivityThreadHandler.getApplicationCreatedStartMethodIndex().release()
        } else if (isWarmLunch && allCost >= warmLaunchThreshold) {
            data = MethodAssistant.copyData(ActivityThreadHandler.getLastLaunchedActivityMethodIndex())
            ActivityThreadHandler.getLastLaunchedActivityMethodIndex().release()
        }
        val stack = LinkedList<MethodItem>()
        if (data.isNotEmpty()) {
            TraceDataUtils.structuredDataToStack(data, stack, false, -1)
            TraceDataUtils.filterStack(stack, TARGET_EVIL_METHOD_STACK, object : TraceDataUtils.IStructuredDataFilter {
                override fun isFilter(during: Long, filterCount: Int): Boolean {
                    // A node is filtered when its duration is under 5 ms per filter count; for
                    // example, count 3 filters durations below 15.
                    return during < filterCount * 5L
                }

                override fun getFilterMaxCount(): Int {
                    return FILTER_STACK_MAX_COUNT
                }

                // Removes every entry from position min(size, TARGET_EVIL_METHOD_STACK) onward,
                // keeping at most that many.
                override fun fallback(stack: MutableList<MethodItem>, size: Int) {
                    CommonLog.debug(TAG, "[fallback] size:%s targetSize:%s stack:%s", size, TARGET_EVIL_METHOD_STACK, stack)
                    val iterator = stack.listIterator(Math.min(size, TARGET_EVIL_METHOD_STACK))
                    while (iterator.hasNext()) {
                        iterator.next()
                        iterator.remove()
                    }
                }
            })
        }
        val reportBuilder = StringBuilder()
        val logcatBuilder = StringBuilder()
        TraceDataUtils.stackToBuilder(stack, reportBuilder, logcatBuilder)

        // Only the report text is returned; the logcat text is discarded.
        return reportBuilder.toString()
    }

    /**
     * True until a cold cost is recorded by coldLunchHandle, onException or updateConfig.
     */
    private fun isColdLunched(): Boolean {
        return coldCost == 0L
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        CommonLog.debug(TAG, "activeActivityCount:$activeActivityCount, coldCost:$coldCost")
        // No live activities and a known cold cost means activities are being recreated from
        // empty, which counts as a warm launch.
        if (activeActivityCount == 0 && coldCost > 0) {
            lastCreateActivityTime = SystemClock.uptimeMillis()
            CommonLog.debug(
                TAG, "lastCreateActivity:" + lastCreateActivityTime + ", activity:" + activity.javaClass.name
            )
            isWarmLunch = true
        }
        ++activeActivityCount

        // isShouldRecordCreateTime is fixed to true, so every creation time is recorded for the
        // discard check.
        if (isShouldRecordCreateTime) {
            val key = activity.javaClass.name + '@' + activity.hashCode()
            createdTimeMap[key] = SystemClock.uptimeMillis()
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        CommonLog.debug(TAG, "activeActivityCount:$activeActivityCount")
        // Paired with the increment in onActivityCreated to track how many activities are alive.
        --activeActivityCount
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onForeground(isForeground: Boolean) {
        super.onForeground(isForeground)
        // Only after the cold launch is measured does foregrounding start a warm measurement;
        // going to the background only logs the handler callback.
        if (isForeground && !isColdLunched()) {
            onForegroundTime = SystemClock.uptimeMillis()
            isWarmLunch = true
        }

        if(!isForeground){
            checkActivityThreadCallback()
        }
    }
}
