/*
 * Reports native crashes that were written to a trace file for each session. A report happens
 * either at once, from a native callback, or on the next launch. On construction the instance
 * registers itself in the companion and builds its trace path from the crash directory plus its
 * link id. It then reports any trace left under the link id stored by the previous session, and
 * stores its own link id. Both report paths take the file's first line as the summary and its
 * modification time as the crash time, then delete the file.
 */
package com.cloud.apm.services.exception.interceptors

import android.app.Application
import androidx.annotation.Keep
import com.cloud.apm.APMSDK
import com.cloud.apm.common.ApplicationUtil
import com.cloud.apm.common.FileUtil
import com.cloud.apm.common.SystemUtil
import com.cloud.apm.common.encrypt.EncryptUtil
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.common.storage.SharedPreUtils
import com.cloud.apm.commonService.recod.RecordPolicy
import com.cloud.apm.services.exception.ExceptionService
import com.cloud.apm.services.exception.ExceptionTraceConfig
import com.cloud.apm.services.exception.config.Const
import java.io.File

class NativeCrashInterceptor (
    private val context: Application,
    private val traceConfig: ExceptionTraceConfig
) : ExceptionInterceptor() {


    companion object {
        private const val TAG = "NativeCrashInterceptor"
        /**
         * Shared by every instance, so the native detector is started at most once until onDead
         * resets it.
         */
        private var initCompleted = false
        /**
         * Set in init and read by onAlive, so an instance must be constructed before onAlive can
         * start detection.
         */
        private var traceFilePath = ""
        private var onCrashDumpedTimeStamp = 0L
        private var stackTrace = ""
        private var currentForeground = false
        /**
         * The most recently constructed instance, through which the static callbacks reach
         * traceConfig, mLinkId and buildExceptionBean.
         */
        private var nativeCrashInterceptor: NativeCrashInterceptor? = null

        /**
         * An MD5 of a fixed string, computed once and used as the preferences key, so each launch
         * overwrites the link id from the previous one.
         */
        private val nativeCrashLinkIdKey by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            EncryptUtil.md5("NATIVE_CRASH_IDENTIFY_KEY")
        }

        fun testNativeCrash() {
            nativeCrashInterceptor?.nativeTestCrash(1)
        }

        /**
         * Kept from shrinking and exposed as a static JVM method so native code can call it by
         * name. Synchronized on the companion so dumps are reported one at a time.
         */
        @Keep
        @JvmStatic
        @Synchronized
        private fun onCrashDumped() {

            CommonLog.debug(TAG, "onCrashDumped !!! ")

            try {
                //运行到这里说明native发生了crash，上报对应tracefile中的crash信息后删除该文件

                val crashFilePath = "${nativeCrashInterceptor?.traceConfig?.crashTraceFileDir}${nativeCrashInterceptor?.mLinkId}"
                val stackTrace = FileUtil.readFile(crashFilePath)
                // An empty trace means nothing was dumped, so nothing is reported or deleted.
                if (stackTrace.isEmpty()) return
                val crashFile = File(crashFilePath)
                val summary = FileUtil.readFile(crashFile){
                    reader ->
                    reader.readLine() ?: ""
                } ?: "native crash"

                val linkId = nativeCrashInterceptor?.mLinkId
                // Without a link id the trace file is neither reported nor deleted.
                if (!linkId.isNullOrEmpty()) {
                    report(linkId, stackTrace, summary, crashFile.lastModified())
                    File(crashFilePath).delete()
                }

            } catch (e: InterruptedException) {
            }
        }

        private fun report(linkId: String, stackTraceInfo: String, summary:String, crashTimeMS: Long) {
            try {
                // Without a registered ExceptionService the report is skipped silently.
                val service = APMSDK.getServiceByClass(ExceptionService::class.java)?:return
                val bean = nativeCrashInterceptor?.buildExceptionBean(
                    linkId,
                    stackTraceInfo,
                    summary,
                    Const.CrashType.NATIVE_CRASH
                )
                bean?.apply {
                    timestamp = crashTimeMS
                    // Written before the caller deletes the trace file: the process dies right after.
                    service.onDetectRecord(Const.CRASH_REPORT_TYPE, this, RecordPolicy.SyncRecord)
                }
            } catch (e: Exception) {
                CommonLog.warning(TAG, "report message fail: $e")
            }
        }

    }

    /**
     * Order matters: registering first lets report build the bean through the companion, and the
     * check must run before recordCurrentId overwrites the previous session's link id.
     */
    init {
        nativeCrashInterceptor = this
        traceFilePath = traceConfig.crashTraceFileDir + mLinkId
        checkLastNativeCrash()
        recordCurrentId()
    }

    private fun checkLastNativeCrash() {
        // check whether nativeCrash is occurred
        // app crashed in last time
        val lastCrashLinkId = SharedPreUtils.getString(
            context,
            "apm\\_sp",
            nativeCrashLinkIdKey,
            ""
        )
        val lastCrashFilePath = traceConfig.crashTraceFileDir + lastCrashLinkId
        val stackTrace = FileUtil.readFile(lastCrashFilePath)
        // An empty trace means there is nothing to report.
        if (stackTrace.isEmpty()) return

        val crashFile = File(lastCrashFilePath)
        val summary = FileUtil.readFile(crashFile) { reader ->
            reader.readLine() ?: ""
        } ?: "native crash"
        report(lastCrashLinkId, stackTrace, summary, crashFile.lastModified())
        File(lastCrashFilePath).delete()
    }

    private fun recordCurrentId() {
        SharedPreUtils.putString(
            context,
            "apm\\_sp",
            nativeCrashLinkIdKey,
            mLinkId
        )
    }

    override fun onAlive() {
        super.onAlive()
        // Repeated onAlive calls do not re-initialize the native detector.
        if (!initCompleted) {
            nativeInitNativeCrashDetective(traceFilePath, SystemUtil.apiVersion,
                (ApplicationUtil.myProcessPid())
            )
            initCompleted = true
        }
    }

    override fun onDead() {
        super.onDead()
        // Cleared before freeing, so a later onAlive starts detection again.
        initCompleted = false
        nativeFreeNativeCrashDetective()
    }

    private external fun nativeInitNativeCrashDetective(path: String, apiLevel: Int, pid: Int)

    private external fun nativeFreeNativeCrashDetective()

    private external fun nativeTestCrash(thread:Int)

}
