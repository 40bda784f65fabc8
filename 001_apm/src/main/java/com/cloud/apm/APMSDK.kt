/*
 * Wires an APM SDK singleton that picks which monitoring services run, drives them through the
 * app's lifecycle, and schedules uploads of collected data. Startup goes through the companion
 * start, which reads config from a bundled JSON asset and locally stored remote config and builds
 * the single instance. The constructor's setConfig either leaves the SDK uninitialized or creates
 * services and sets up the report timer and a config-update task. Lifecycle callbacks then start
 * or stop timers and trigger reports. Public static calls such as setUid, addTag, event and
 * getServiceByClass check that initialization succeeded, and event handling is posted onto the SDK
 * handler thread.
 */
package com.cloud.apm

import android.app.Application
import android.util.Log
import androidx.annotation.Keep
import com.cloud.apm.common.FileUtil
import com.cloud.apm.common.JsonHelper
import com.cloud.apm.common.SDKUtil
import com.cloud.apm.common.SystemUtil
import com.cloud.apm.common.lifecycle.LifeCycleManager
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.common.log.ErrorLog
import com.cloud.apm.common.tasks.TimerTask
import com.cloud.apm.common.thread.APMHandlerThread
import com.cloud.apm.common.thread.ThreadQueue
import com.cloud.apm.common.transport.StreamUtil
import com.cloud.apm.commonService.DefaultServiceListener
import com.cloud.apm.commonService.IService
import com.cloud.apm.commonService.Service
import com.cloud.apm.commonService.report.CacheReportTask
import com.cloud.apm.jobs.JobsManager
import com.cloud.apm.jobs.TimersManager
import com.cloud.apm.jobs.config.RemoteConfig
import com.cloud.apm.jobs.config.UpdateConfigTask
import com.cloud.apm.services.custom.CustomService
import com.cloud.apm.services.device.DeviceService
import com.cloud.apm.services.exception.ExceptionService
import com.cloud.apm.services.network.NetworkService
import com.cloud.apm.services.performance.PerformanceTraceService
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

/**
 *    Desc: SDK初始化、生命周期管理、数据上报等
 */
@Keep
class APMSDK private constructor(private var mContext: Application,
                                 private var userConfig: UserConfig):
    LifeCycleManager.ILifecycleObserver {


    /**
     * Live services, kept in step with serviceMap by updateService and addService; start, stop,
     * destroy and lifecycle callbacks iterate only this set.
     */
    private val services: HashSet<IService> = HashSet()


    /**
     * Lookup of each live service by its runtime class, so there is at most one instance per
     * concrete service class.
     */
    private val serviceMap = ConcurrentHashMap<Class<Service>, IService>()


    private val serviceListener = DefaultServiceListener()
    /**
     * A separate CustomService used only as the sender for cached reports; it is not added to
     * services or serviceMap, so the lifecycle loops never reach it.
     */
    private val defaultReporter: Service = CustomService(mContext, serviceListener, userConfig)
    /**
     * 管理定时任务
     */
    internal val timersManager = TimersManager()
    /**
     * 管理配置更新任务
     */
    private val jobsManager = JobsManager()


    /**
     * Set true only when setConfig passes every check; every public entry point gates on it
     * through legalSDKInit.
     */
    private var isInitialized = false

    /**
     * Runs the full configuration at construction, so a rejected or unsampled config leaves an
     * instance that exists but refuses every call.
     */
    init {
        setConfig(userConfig)
    }

    /**
     * sdk启动
     */
    @Synchronized
    fun start() {
        if (!legalSDKInit()) {
            return
        }
        // The listener is registered here and removed in stop, so lifecycle callbacks only arrive
        // between start and stop.
        LifeCycleManager.addLifecycleListener(this)
        services.forEach {
            it.start()
        }
    }

    /**
     * sdk停止
     */
    @Synchronized
    fun stop() {
        if (!legalSDKInit()) {
            return
        }
        LifeCycleManager.removeLifecycleListener(this)
        services.forEach {
            it.stop()
        }
    }

    /**
     * sdk 销毁
     */
    @Synchronized
    fun destroy() {
        if (!legalSDKInit()) {
            return
        }
        services.forEach {
            it.destroy()
        }
        // Clearing the set stops later lifecycle loops from reaching destroyed services;
        // serviceMap keeps its entries, so getServiceByClass can still return them.
        services.clear()
    }

    /**
     * Returns false, and does no wiring, on an old API level, an illegal config or a failed
     * sampling draw.
     */
    @Keep
    @Synchronized
    private fun setConfig(userConfig: UserConfig):Boolean {
        if (SystemUtil.apiVersion < SDKUtil.requireAPILevel) {
            ErrorLog.systemVersionError(TAG)
            return false
        }
        if (!APMSDKPolicy.isUserConfigLegal(userConfig)) {
            ErrorLog.configError(TAG)
            isInitialized = false
            return false
        }
        // Random.nextDouble is in [0, 1), so samplingRate 0.3 with a draw of 0.5 skips the SDK,
        // and a rate of 1.0 never skips it.
        if (Random.nextDouble() > userConfig.samplingRate) {
            CommonLog.info(TAG,"SDK is not started because the random number is greater than the sampling rate." )
            return false
        }
        // Only a new Application instance re-initializes the lifecycle dispatcher, so repeated
        // configs with the same context do not set it up twice.
        if (DataManager.singleInstance.globalInfo.globalContext != mContext) {
            DataManager.singleInstance.globalInfo.globalContext = mContext
            LifeCycleManager.initDispatcher(mContext)
        }
        // Services must exist before report policies, because the config-update task started there
        // re-runs initServices and pushes config to them.
        initServices(userConfig)
        setReportPolicies(userConfig)
        isInitialized = true
        CommonLog.info(TAG, "Set configuration succeeded " + this.userConfig)
        return true
    }

    @Synchronized
    private fun setApplication(mContext: Application) {
        this.mContext = mContext
    }

    @Synchronized
    private fun <T : Service> instanceGetServiceByClass(serviceClass: Class<T>): T? {
        return try {
            // The class is resolved again by name before the lookup; any failure, including a
            // missing class, is logged and yields null.
            serviceMap[Class.forName(serviceClass.name) as Class<Service>] as T?
        } catch (t : Throwable) {
            CommonLog.debug(TAG, "instanceGetServiceByClass fail: ${t.message}")
            null
        }
    }

    internal fun report() {
       CommonLog.debug(TAG, "will run report task")
        // Reports run through ThreadQueue and send cached data with defaultReporter, not with a
        // service from the live set.
        ThreadQueue.runReportTask(CacheReportTask(userConfig, defaultReporter))
    }

    /**
     * The order matters: PerformanceTraceService is updated before ExceptionService, so the trace
     * service can be found and attached as a crash listener.
     */
    @Synchronized
    private fun initServices(userConfig: UserConfig) {
        updateService(userConfig.enableDeviceService()) {
            DeviceService(mContext, serviceListener, userConfig)
        }
        updateService(userConfig.enableCustomService()) {
            CustomService(mContext, serviceListener, userConfig)
        }
        updateService(userConfig.enableNetworkService()) {
            NetworkService(mContext, serviceListener, userConfig)
        }
        updateService(userConfig.enablePerformanceService()) {
            PerformanceTraceService(mContext, serviceListener, userConfig)
        }
        updateService(userConfig.enableExceptionService()) {
            val exceptionService = ExceptionService(mContext, serviceListener, userConfig)
            instanceGetServiceByClass(PerformanceTraceService::class.java)?.let { trace->
                exceptionService.addCrashListener(trace)
            }
            exceptionService
        }

        // Runs after every enable or disable decision, so only services that are still live
        // register their jobs.
        services.forEach {
            it.registerJobs(jobsManager)
        }
    }

    /**
     * 获取 最终 service  封装 注册 更新 删除 逻辑
     */
    private inline fun <reified T : Service> updateService(
        serviceEnable: Boolean,
        clazz: Class<T> = T::class.java,
        initBlock: () -> T
    ): T? {
        // An enabled service that already exists is reused, not rebuilt, so a config refresh keeps
        // its state.
        val service = instanceGetServiceByClass(clazz)
        return if (serviceEnable) {
            service ?: addService(clazz, initBlock)
        } else {
            // A disabled service is destroyed and dropped from both collections, so later lookups
            // return null.
            service?.let {
                it.destroy()
                services.remove(it)
                serviceMap.remove(it.javaClass as Class<Service>)
            }
            null
        }
    }

    /**
     * 注册
     */
    private inline fun <reified T : Service> addService(
        clazz: Class<T> = T::class.java,
        initBlock: () -> T
    ): T? {
          // A constructor that throws is logged and skipped, so one failing service does not stop
          // the others from being created.
          return try {
                initBlock().also {
                    services.add(it)
                    serviceMap[it.javaClass as Class<Service>] = it
                }
            } catch (e: Exception) {
                CommonLog.warning(TAG, "init service $clazz fail: $e")
                null
            }

    }

    /**
     * 配置服务上报参数，如上报时间
     */
    private fun setReportPolicies(userConfig: UserConfig) {
        // During construction this.userConfig is the same object, but no report task exists yet,
        // so the first call always goes on to schedule.
        if (this.userConfig == userConfig && timersManager.getTask(reportTaskName) != null) {
            CommonLog.info( TAG, "Reuse config params.")
            return
        }
        this.userConfig = userConfig
        updateScheduledTime(userConfig)

        // When the update task delivers a new config, the callback swaps it in, re-decides which
        // services run, pushes the config to each service, and calls start again.
        ThreadQueue.runActiveTask(UpdateConfigTask(mContext, jobsManager, this.userConfig) { userConfig ->
            this@APMSDK.userConfig = userConfig
            initServices(userConfig)
            services.forEach {
                it.setConfig(this@APMSDK.userConfig)
            }
            start()
        })
    }
    /**
     * 初始化和更新数据上报定时任务逻辑
     */
    private fun updateScheduledTime(userConfig: UserConfig) {
        // Builds a fresh report timer from the given interval, replaces the stored task with it,
        // and starts it.
        val reSetTimerBlock = {
            val timerTask = TimerTask(
                userConfig.timeInterval, reportTaskName, block = {
                    report()
                }
            )
            timersManager.updateTask(timerTask)
            timerTask.start()
        }
        // With no report task one is created; with one whose interval needs a refresh, all timers
        // are stopped and the report timer rebuilt; otherwise nothing changes.
        timersManager.getTask(reportTaskName)?.let {
            if (it.isNeedRefresh(userConfig.timeInterval)) {
                stopScheduledTimer()
                reSetTimerBlock()
            }
        } ?: reSetTimerBlock()
    }

    /**
     * Called on becoming active: it ensures the report timer and then lets each live service
     * register its own timers.
     */
    private fun startScheduledTimer() {
        updateScheduledTime(userConfig)

        services.forEach {
            it.registerTimers(timersManager)
        }
    }

    /**
     * Stops every managed timer, the report timer and the service timers alike.
     */
    private fun stopScheduledTimer() {
        timersManager.stopTasks()
    }


    private fun applicationDidBecomeActive() {
        if (!legalSDKInit()) {
            return
        }
        startScheduledTimer()
    }

    /**
     * Timers are stopped first, so a background report does not overlap a scheduled one; it
     * reports only when isReportBackground is set.
     */
    private fun applicationDidEnterBackground() {
        if (!legalSDKInit()) {
            return
        }
        stopScheduledTimer()
        if (userConfig.isReportBackground) {
            CommonLog.info( TAG, "APP enter background report.")
            report()
        }
    }

    /**
     * Sends a report at launch only when isReportLaunch is set.
     */
    private fun applicationDidLaunch() {
        if (!legalSDKInit()) {
            return
        }
        if (userConfig.isReportLaunch) {
            CommonLog.info(TAG, "APP did Launch report.")
            report()
        }
    }

    override fun onDispatchLunch() {
        onMessage("LTSSDK_event_bus_tag_APP_Did_Launch")
    }

    /**
     * Services learn the foreground state before the timers restart, and the whole pass is
     * synchronized with start, stop and destroy.
     */
    @Synchronized
    override fun onDispatchForeground() {
        for (service in services) {
            service.onForeground(true)
        }
        onMessage("LTSSDK_event_bus_tag_APP_Did_BecomeActive")
    }

    @Synchronized
    override fun onDispatchBackground() {
        for (service in services) {
            service.onForeground(false)
        }
        onMessage("LTSSDK_event_bus_tag_APP_Did_EnterBackground")
    }

    /**
     * Maps the event names used by the lifecycle callbacks to their handlers; any other string is
     * only logged at debug level.
     */
    fun onMessage(event: String) {
        when (event) {
            "LTSSDK_event_bus_tag_APP_Did_Launch" -> applicationDidLaunch()
            "LTSSDK_event_bus_tag_APP_Did_EnterBackground" -> applicationDidEnterBackground()
            "LTSSDK_event_bus_tag_APP_Did_BecomeActive" -> applicationDidBecomeActive()
            else -> CommonLog.debug(TAG, "receive message $event not handle")
        }
    }

    /**
     * Logs an uninitialized error each time it returns false.
     */
    private fun legalSDKInit(): Boolean {
        if (!isInitialized) {
            ErrorLog.sdkUninitError(TAG)
        }
        return isInitialized
    }

    companion object {
        private const val reportTaskName = "Report_Timer_Task"
        private const val TAG = "APMSDK"
        /**
         * The only instance; set by Builder.build and never cleared in this class.
         */
        private var sInstance: APMSDK? = null

        private fun isInstalled(): Boolean {
            return sInstance != null
        }

        @JvmStatic
        private fun getInstance(): APMSDK? {
            if (isInstalled()) {
                return sInstance
            }
            ErrorLog.sdkUninitError(TAG)
            return null
        }

        /**
         * sdk启动
         */
        @JvmStatic
        @Keep
        fun start(application: Application) {
            // A second call after the instance exists does nothing; if build gives no instance,
            // getInstance logs an error and nothing starts.
            val sdk = if (!isInstalled()) {
                Builder(application).build()
                getInstance()
            } else {
                null
            }
            sdk?.start()
        }

        /**
         * 设置uid
         */
        @JvmStatic
        @Keep
        @Synchronized
        fun setUid(uid: String) {
            if (getInstance()?.legalSDKInit() != true) {
                return
            }
            try {
                // A null result from ensureUidLegal leaves the current uid as it is.
                APMSDKPolicy.ensureUidLegal(uid)?.also {
                    getInstance()!!.userConfig.uid = it
                }
            } catch (e: Exception) {
                CommonLog.warning(TAG, "set uid fail: ${e.message}")
            }
        }

        /**
         * 设置tag
         */
        @JvmStatic
        @Keep
        @Synchronized
        fun addTag(tag: String) {
            if (getInstance()?.legalSDKInit() != true) {
                return
            }
            try {
                // The existing tag is passed in, so ensureTagLegal decides how the new tag
                // combines with it.
                getInstance()!!.userConfig.tag = APMSDKPolicy.ensureTagLegal(tag, getInstance()!!.userConfig.tag)
            } catch (e: Exception) {
                CommonLog.warning(TAG, "add tag fail: ${e.message}")
            }
        }

        @JvmStatic
        @Keep
        @Synchronized
        fun event(key: String, event: String) {
            try {
                sendEventMessage(key, event)
            } catch (t: Throwable) {
                CommonLog.warning(TAG, "event fail: ${t.message}")
            }
        }

        @JvmStatic
        @Keep
        @Synchronized
        fun event(key: String, event: Number) {
            try {
                sendEventMessage(key, event)
            } catch (t: Throwable) {
                CommonLog.warning(TAG, "event fail: ${t.message}")
            }
        }

        @JvmStatic
        @Keep
        @Synchronized
        fun <T> event(key: String, event: HashMap<String, T>) {
            try {
                // The map is shallow-copied before the asynchronous post, so later changes to its
                // entries by the caller do not alter what is sent; arrays are passed as given.
                sendEventMessage(key, event.clone())
            } catch (t: Throwable) {
                CommonLog.warning(TAG, "event fail: ${t.message}")
            }
        }

        @JvmStatic
        @Keep
        @Synchronized
        fun <T> event(key: String, event: Array<T>) {
            try {
                sendEventMessage(key, event)
            } catch (t: Throwable) {
                CommonLog.warning(TAG, "event fail: ${t.message}")
            }
        }

        /**
         * Initialization is checked on the caller's thread, while the service lookup and sending
         * happen later on the SDK handler thread.
         */
        private fun <T> sendEventMessage(key: String, event: T) {
            if (getInstance()?.legalSDKInit() != true) {
                return
            }
            APMHandlerThread.getDefaultHandler().post {
                try{
                    // The custom service is absent when it is disabled in config, and then the
                    // event is dropped with a warning.
                    val customService = getServiceByClass(CustomService::class.java)
                    if (customService == null) {
                        CommonLog.warning(
                            TAG,
                            "event function was not be enabled, please check your config"
                        )
                        return@post
                    }
                    // Only the four types that the public overloads accept are handled; any other
                    // value would fall through silently.
                    when (event) {
                        is String -> customService.sendMessage(key, event)
                        is Number -> customService.sendMessage(key, event)
                        is Array<*> -> customService.sendMessage(
                            key,
                            event as Array<Any>
                        )
                        is HashMap<*, *> -> customService.sendMessage(
                            key,
                            event as HashMap<String, Any>
                        )
                    }
                } catch (t:Throwable) {
                    CommonLog.warning(TAG, "send event message fail: ${t.message}")
                }
            }
        }

        /**
         * Returns null until initialization succeeds, and afterwards null for any service that is
         * not enabled.
         */
        @JvmStatic
        @Keep
        @Synchronized
        fun <T : Service> getServiceByClass(serviceClass: Class<T>): T? {
            return if (getInstance()?.legalSDKInit() == true) {
                getInstance()?.instanceGetServiceByClass(serviceClass)
            } else {
                null
            }
        }

        @JvmStatic
        @Keep
        private fun setLogLevel(levelInt: Int = LogLevel.OFF, moduleName: String = "APMSDK") {
            CommonLog.config(levelInt, moduleName)
        }

        /**
         * Unknown level strings map to OFF through mappingInt.
         */
        @JvmStatic
        @Keep
        private fun setLogLevel(levelStr: String, moduleName: String = "APMSDK") {
            setLogLevel(LogLevel.mappingInt(levelStr), moduleName)
        }

        @JvmStatic
        @Keep
        private fun nativeCrashTest() {
            ExceptionService.nativeCrashTest()
        }
    }

    /**
     * Resolves a UserConfig at construction when none is given; build then creates or updates the
     * singleton.
     */
    @Keep
    private class Builder constructor(val context: Application, private var userConfig: UserConfig? = null) {
        init {
            if (userConfig == null) {
                val remoteUserConfig = readConfigWithRemoteData(context)
                val jsonFileUserConfig = readConfigWithJsonFile()

                // Remote config counts only as an overlay: without a JSON file config the result
                // is null even when remote data exists.
                userConfig = if (jsonFileUserConfig != null && remoteUserConfig != null) {
                    UpdateConfigTask.mergeUserConfig(jsonFileUserConfig, remoteUserConfig)
                } else {
                    jsonFileUserConfig
                }
            }
        }
        /**
         * 程序初始时从json文件读取用户配置
         */
        fun readConfigWithJsonFile(): UserConfig? {
            var fileInputStream : InputStream? = null

            return try {
                // The config must be bundled as the asset apm-sdk-config.json; a missing or
                // unparsable file yields null and the SDK stays uninstalled.
                fileInputStream = context.assets.open("apm-sdk-config.json")
                val jsonString = FileUtil.readFile(fileInputStream)
                val sdkJson: APMSDKJson? = JsonHelper.jsonToObject(jsonString, APMSDKJson::class.java)

                val userConfig = sdkJson?.config
                // Sets the log level as a side effect, before the config is used, falling back to
                // "off" when the file names none.
                setLogLevel(sdkJson?.loggerLevel ?: LogLevel.defaultLogLevel())
                CommonLog.info(TAG, "Read apm-sdk-config.json: $userConfig")
                userConfig
            } catch (e: Exception) {
                CommonLog.warning(TAG, "open config file apm-sdk-config.json fail")
                null
            } finally {
                StreamUtil.closeQuietly(fileInputStream)
            }
        }
        /**
         * 程序初始中动态配置用户配置
         */
        fun readConfigWithRemoteData(context: Application): RemoteConfig? {
            return UpdateConfigTask.getLocalConfigData(context)
        }

        /**
         * Returns null whenever no config was resolved, leaving any existing instance untouched.
         */
        fun build(): APMSDK?  {
            if (isInstalled()) {
                // For an existing instance it swaps in the new Application and re-runs setConfig,
                // which may change which services are live.
                if (userConfig != null) {
                    sInstance!!.setApplication(context)
                    sInstance!!.setConfig(userConfig!!)
                    return sInstance
                }
            } else {
                if (userConfig != null) {
                   sInstance = APMSDK(context, userConfig!!)
                    return sInstance
                }
            }
            return null
        }
    }

    object LogLevel {
        const val VERBOSE = Log.VERBOSE  // 2
        const val DEBUG = Log.DEBUG // 3
        const val INFO = Log.INFO // 4
        const val WARNING = Log.WARN // 5
        const val ERROR = Log.ERROR // 6
        /**
         * OFF sits above every Android priority constant listed here, and it is both the default
         * and the fallback level.
         */
        const val OFF = 1000

        private const val VERBOSE_STR = "verbose"
        private const val DEBUG_STR = "debug"
        private const val INFO_STR = "info"
        private const val WARNING_STR = "warn"
        private const val ERROR_STR = "error"
        private const val OFF_STR = "off"
        fun defaultLogLevel(): String {
            return OFF_STR
        }

        /**
         * Matching is exact and case-sensitive, so "Debug" or "warning" maps to OFF.
         */
        fun mappingInt(levelStr: String): Int {
            return when (levelStr) {
                VERBOSE_STR -> VERBOSE
                DEBUG_STR -> DEBUG
                INFO_STR -> INFO
                WARNING_STR -> WARNING
                ERROR_STR -> ERROR
                OFF_STR -> OFF
                else -> OFF
            }
        }
    }
}
