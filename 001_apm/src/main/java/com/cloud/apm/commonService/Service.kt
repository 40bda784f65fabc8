/*
 * Base class for monitoring services. It keeps one lifecycle status and forwards each status
 * change to the injected listener. It turns detected objects into RecordItems, which are either
 * cached through CacheRecordTask or sent straight to a CacheReportTask, depending on the
 * RecordPolicy. Every record and report entry point except onDetectReportItem returns early unless
 * the status is STARTED, so start() must run before any data flows.
 */
package com.cloud.apm.commonService

import android.app.Application
import com.cloud.apm.UserConfig
import com.cloud.apm.common.IAppForeground
import com.cloud.apm.common.JsonHelper
import com.cloud.apm.common.lifecycle.LifeCycleManager
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.common.thread.ThreadQueue
import com.cloud.apm.commonService.recod.CacheRecordTask
import com.cloud.apm.commonService.recod.DatabaseUtil
import com.cloud.apm.commonService.recod.IRecorder
import com.cloud.apm.commonService.recod.IRecorderListener
import com.cloud.apm.commonService.recod.RecordContentItem
import com.cloud.apm.commonService.recod.RecordItem
import com.cloud.apm.commonService.recod.RecordPolicy
import com.cloud.apm.commonService.report.CacheReportTask
import com.cloud.apm.commonService.report.IReporter
import com.cloud.apm.commonService.report.IReporterListener
import com.cloud.apm.commonService.report.ReportItem
import com.cloud.apm.jobs.JobsManager
import com.cloud.apm.jobs.TimersManager

abstract class Service constructor(
    application: Application,
    private val serviceListener: IServiceListener,
    userConfig: UserConfig
) : IService, IRecorder, IRecorderListener,IReporter, IReporterListener,IAppForeground {

    companion object {
        private const val TAG = "APM.Service"
        /**
         * The values are distinct bits, but status holds only one of them at a time: each
         * transition assigns a value, and each check compares with ==.
         */
        const val SERVICE_STATUS_CREATE: Int = 0
        const val SERVICE_STATUS_INITED = 0x01
        const val SERVICE_STATUS_STARTED = 0x02
        const val SERVICE_STATUS_STOPPED = 0x04
        const val SERVICE_STATUS_DESTROYED = 0x08
    }

    private var status: Int = SERVICE_STATUS_CREATE

    private var isSupported: Boolean = true

    private var application: Application = application

    private var userConfig: UserConfig = userConfig

    // Runs after the property initializers so the inited status is kept
    init {
        onInit()
    }

    /**
     * This runs from the constructor, so the listener's onInit receives this object before any
     * subclass property initializer or init block has run.
     */
    private fun onInit() {
        status = SERVICE_STATUS_INITED
        serviceListener.onInit(this)
    }

    /**
     * Stores the config used by later record and report tasks, then hands the same object to
     * subclasses through updateConfig.
     */
    @Synchronized
    override fun setConfig(userConfig: UserConfig) {
        this.userConfig = userConfig
        updateConfig(this.userConfig)
    }

    open fun updateConfig(userConfig: UserConfig) {

    }

    /**
     * Start is allowed from INITED or STOPPED, so a stopped service can be restarted. A second
     * start, or a start after destroy, throws inside the try; the exception is only logged, and
     * both the status and the listener are left untouched.
     */
    override fun start() {
        try {
            when (status) {
                SERVICE_STATUS_STARTED -> {
                    throw RuntimeException(
                        "service start, but service has been already started"
                    )
                }

                SERVICE_STATUS_DESTROYED -> {
                    throw RuntimeException(
                        "service start, but service has been already destroyed"
                    )
                }

                else -> {
                    status = SERVICE_STATUS_STARTED
                    serviceListener.onStart(this)
                }
            }
        } catch (e: Exception) {
            CommonLog.debug(TAG,"start fail: $e")
        }
    }

    /**
     * Any status other than STOPPED or DESTROYED, including INITED, moves to STOPPED and fires
     * onStop. A repeated call, or a call after destroy, only logs.
     */
    override fun stop() {
        try {
            when (status) {
                SERVICE_STATUS_STOPPED -> {
                    throw RuntimeException(
                        "service stop, but service has been already stopped"
                    )
                }

                SERVICE_STATUS_DESTROYED -> {
                    throw RuntimeException(
                        "service stop, but service has been already destroyed"
                    )
                }

                else -> {
                    status = SERVICE_STATUS_STOPPED
                    serviceListener.onStop(this)
                }
            }
        } catch (e: Exception) {
            CommonLog.debug(TAG,"stop fail: $e")
        }
    }

    /**
     * A started service is stopped first, so the listener sees onStop before onDestroy. From
     * INITED or STOPPED the service goes straight to DESTROYED. Destroy is final, because start
     * and stop both refuse a destroyed service.
     */
    override fun destroy() {
        try {
            if (isServiceStarted) {
                stop()
            }
            if (isServiceDestroyed) {
                throw RuntimeException(
                    "service destroy, but service has been already destroyed"
                )
            }
            status = SERVICE_STATUS_DESTROYED
            serviceListener.onDestroy(this)
        } catch (e: Exception) {
            CommonLog.debug(TAG,"destroy fail: $e")
        }
    }

    /**
     * Uses the runtime class, so each subclass reports its own fully qualified name.
     */
    override fun getTag(): String? {
        return javaClass.name
    }

    override fun onForeground(isForeground: Boolean) {
    }

    override fun getApplication(): Application? {
        return application
    }

    /**
     * Items recorded before start or after stop are dropped without notice. Otherwise caching runs
     * on the record thread queue.
     */
    override fun record(item: RecordItem) {
        if (!isServiceStarted) return
        ThreadQueue.runRecordTask(CacheRecordTask(item, userConfig,this))
    }

    override fun onDetectRecord(
        type: String,
        item: Any,
        policy: RecordPolicy
    ) {
        if (!isServiceStarted) return
        // The item must be a RecordContentItem, because its timestamp is read through a cast. Its
        // JSON form becomes the record content.
        val record = DatabaseUtil.buildRecord(type, JsonHelper.toJson(item), timestamp = (item as RecordContentItem).timestamp)
        if(null != record){
            // The listener sees each built record before the policy decides where it goes. A null
            // result from buildRecord ends the call.
            serviceListener.onRecord(this,record)
            // AsyncRecord queues the caching, Skip bypasses the cache and reports this one record,
            // and SyncRecord caches on the calling thread before returning.
            if (policy == RecordPolicy.AsyncRecord) {
                record(record)
            }else if (policy == RecordPolicy.Skip) {
                reportImmediately(record)
            }else if (policy == RecordPolicy.SyncRecord) {
                CacheRecordTask(record, userConfig,this).run()
            }
        }
    }

    /**
     * The item is ignored: any detection triggers a report of the whole cache.
     */
    override fun onDetectReport(item: RecordItem?) {
        reportCache()
    }

    /**
     * This method has no status check, so items still reach onReport after stop.
     */
    override fun onDetectReportItem(item:ReportItem) {
        item.service = this
        val content = item.content
        try {
            // A zero timestamp counts as unset and is not written, while the type is added
            // whenever content exists. A JSON failure is logged, and the item is reported anyway.
            if (item.timestamp != 0L && content != null) {
                content.put(ReportItem.REPORT_ITEM_TIME, item.timestamp)
            }
            if (null != content) {
                content.put(ReportItem.REPORT_ITEM_TYPE, item.type)
            }
        } catch (e: Throwable) {
            CommonLog.debug(TAG,"[onDetectReportItem] json fail: ${e.message}")
        }
        CommonLog.debug(TAG,"will report data $content ${item} ${item.content}")

        serviceListener.onReport(this,item)
    }

    override fun reportCache() {
        if (!isServiceStarted) return
        ThreadQueue.runReportTask(CacheReportTask(userConfig,this))
    }

    /**
     * Wraps the single item in a list, so CacheReportTask reports it without going through the
     * cache.
     */
    override fun reportImmediately(item: RecordItem) {
        if (!isServiceStarted) return
        ThreadQueue.runReportTask(CacheReportTask(listOf(item), userConfig,this))
    }

    override fun registerJobs(jobsManager: JobsManager) {
    }

    override fun registerTimers(timersManager: TimersManager) {
    }

    val isServiceStarted: Boolean
        get() = getServiceStatus() == SERVICE_STATUS_STARTED

    fun isServiceStopped(): Boolean {
        return getServiceStatus() == SERVICE_STATUS_STOPPED
    }

    val isServiceDestroyed: Boolean
        get() = getServiceStatus() == SERVICE_STATUS_DESTROYED

    fun isSupported(): Boolean {
        return isSupported
    }

    fun unSupportService() {
        isSupported = false
    }

    /**
     * Asks LifeCycleManager directly and does not depend on onForeground, which is empty here.
     */
    fun isForeground():Boolean{
        return LifeCycleManager.isProcessForeground()
    }

    fun getServiceStatus(): Int {
        return status
    }

}
