/*
 * Supplies app and process facts such as version name, package name, process name, pid, tid and
 * network state, returning a default string instead of throwing. Version and process name are
 * looked up from a Context and kept in fields; the Context defaults to the global context held by
 * DataManager. A null context returns a default without caching it. The process name comes first
 * from ActivityManager's running-process list matched on pid, then from /proc/<pid>/cmdline.
 * Network queries go to NetWorkUtil, and exitCurrentProcess ends the own process.
 */
package com.cloud.apm.common

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import com.cloud.apm.DataManager
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.common.transport.NetWorkUtil
import com.cloud.apm.common.transport.StreamUtil
import java.io.FileInputStream
import java.nio.charset.Charset
import kotlin.system.exitProcess

object ApplicationUtil {

    private const val TAG: String = "ApplicationUtil"

    /**
     * Once this holds a non-empty value, getAppVer stops querying PackageManager. That includes
     * "Unknown" from a failed lookup, so one failure is remembered for the life of the process.
     */
    private var mAppVer: String? = null

    /**
     * 获取app version
     */
    fun getAppVer(context: Context? = DataManager.singleInstance.globalInfo.globalContext): String =
            if (!mAppVer.isNullOrEmpty()) mAppVer!!
            else if (context == null) "Unknown"
            else getAppVerInternal(context).also { mAppVer = it }

    /**
     * A null context gives an empty package name and a null PackageManager, so the result falls
     * through to "Unknown". A thrown lookup also yields "Unknown".
     */
    private fun getAppVerInternal(context: Context?): String {
        return try {
            val packageName = context?.packageName ?: ""
            //获取packagemanager的实例
            val packageManager = context?.packageManager
            //读取当前包的 PackageInfo，从中取版本名
            val packInfo = packageManager?.getPackageInfo(packageName,
                    PackageManager.GET_CONFIGURATIONS)
            packInfo?.versionName ?: "Unknown"
        } catch (e: Exception) {
            CommonLog.debug(TAG, "get app version fail: $e")
            "Unknown"
        }
    }

    /**
     * 获取application
     */
    fun getApplication(): Application? {
        // Reflection on ActivityThread.currentApplication is tried first; any exception here,
        // including a failed cast of its result, is logged and the global context is used instead.
        try {
            val clazz = Class.forName("android.app.ActivityThread")
            val currentApplicationMethod = clazz.getMethod("currentApplication")
            return currentApplicationMethod.invoke(null) as Application
        } catch (e: Exception) {
            CommonLog.debug(TAG, "get Application failed, $e")
        }
        return DataManager.singleInstance.globalInfo.globalContext as Application?
    }

    /**
     * 获取packageName
     */
    fun getPackageName(context: Context? = DataManager.singleInstance.globalInfo.globalContext): String =
            try {
                context?.packageName ?: "android app"
            } catch (e: Exception) {
                CommonLog.debug(TAG, "get app Package Name failed, $e")
                "android app"
            }

    /**
     * Unlike mAppVer, an empty name is never treated as cached, so a failed lookup is retried on
     * every call.
     */
    private var mProcessName: String? = null

    /**
     * 获取进程全名
     */
    fun getProcessName(context: Context? = DataManager.singleInstance.globalInfo.globalContext): String =
            if (!mProcessName.isNullOrEmpty()) mProcessName!!
            else if (context == null) ""
            else getProcessNameInternal(context).also { mProcessName = it }

    private fun getProcessNameInternal(context: Context): String {
        val pid = myProcessPid()
        // A non-positive pid cannot match any process entry or /proc directory, so "" is returned
        // directly.
        if (pid <= 0) {
            return ""
        }
        // 优先从 ActivityManager 中获取，比较高效。
        // 但是有时获取不到，所以备用采用从 /proc/pid/cmdline 中获取的方式
        var runningAppProcessInfo: ActivityManager.RunningAppProcessInfo? = null
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        if (am != null) {
            val runningAppProcessInfoList = am.runningAppProcesses
            if (runningAppProcessInfoList != null) {
                try {
                    for (processInfo in runningAppProcessInfoList) {
                        if (processInfo.pid == pid) {
                            runningAppProcessInfo = processInfo
                            break
                        }
                    }
                } catch (e: Exception) {
                    CommonLog.debug(TAG, "getProcessNameInternal fail:${e.message}")
                }
                // A null list, or no entry with this pid, leaves runningAppProcessInfo null and
                // control falls through to the /proc file.
                if (runningAppProcessInfo != null) {
                    return runningAppProcessInfo.processName
                }
            }
        }

        // 从 proc 文件获取
        return getProcessNameFromProcFile(pid)
    }

    /**
     * Reads at most 128 bytes and cuts at the first byte <= 0, since cmdline separates arguments
     * with NUL bytes. For "com.app:push" followed by NUL, the loop stops at index 12 and decodes
     * 12 bytes. Bytes are signed, so a byte of 0x80 or above also ends the name. Any failure
     * leaves "".
     */
    private fun getProcessNameFromProcFile(pid: Int): String {
        var fis: FileInputStream? = null
        var procName = ""

        try {
            fis = FileInputStream("/proc/$pid/cmdline")
            val buffer = ByteArray(128)
            var len = fis.read(buffer)
            if (len > 0) {
                for (i in 0 until len) {
                    if (buffer[i] <= 0) {
                        len = i
                        break
                    }
                }
                procName = String(buffer, 0, len, Charset.forName("UTF-8"))
            }
        } catch (e: Exception) {
            CommonLog.debug(TAG, "getProcessNameFromProcFile failed: ${e.message}")
        } finally {
            StreamUtil.closeQuietly(fis)
        }

        return procName
    }

    /**
     * 网络是否可用
     */
    fun isNetWorkValid(): Boolean = NetWorkUtil.isNetWorkValid()

    /**
     * 获取network status
     */
    fun getNetworkStatus(): String = NetWorkUtil.getNetworkType(DataManager.singleInstance.globalInfo.globalContext)


    /**
     * 获取我的进程pid
     */
    fun myProcessPid(): Int = android.os.Process.myPid()

    /**
     * 获取当前线程id
     */
    fun myProcessTid(): Int = android.os.Process.myTid()

    /**
     * 结束当前进程
     */
    fun exitCurrentProcess() {
        val pid = myProcessPid()
        android.os.Process.killProcess(pid)
        // killProcess on the own pid normally ends the process at once; exitProcess(10) runs only
        // if control comes back from it.
        exitProcess(10)
    }
}
