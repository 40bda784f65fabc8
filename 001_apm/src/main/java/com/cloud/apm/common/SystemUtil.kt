/*
 * Reports device and OS facts: clock readings, platform and release strings, API level, a vendor
 * ROM name and a root flag. The root flag is computed once, when the object initialises, by three
 * checks that stop at the first hit; one of them launches a process. The ROM name is resolved
 * lazily on first read by probing system properties, manufacturer strings and vendor classes in a
 * fixed order.
 */
package com.cloud.apm.common

import android.os.Build
import android.text.TextUtils

import com.cloud.apm.common.log.CommonLog

import java.io.File
import java.io.IOException

/** 获取OS相关信息 */
object SystemUtil {

    private const val TAG = "SystemUtil"

    /** 当前时间毫秒 */
    fun currentMillis() = System.currentTimeMillis()

    /** 当前时间秒 */
    fun currentSeconds() = System.currentTimeMillis() / 1000

    const val platformName = "Android"
    val version: String = Build.VERSION.RELEASE

    /**
     * Computed once under a lock on first access, and later reads return the cached name.
     */
    val name by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SystemName.systemName }

    /** api版本号 */
    val apiVersion: Int get() = Build.VERSION.SDK_INT

    /** 是否root */
    val isRootPrivilege = checkRootPrivilege1() || checkRootPrivilege2() || checkRootPrivilege3()

    /**
     * 使用Build的相关属性，来判断是不是使用userdebug、test-keys方法来编译的系统，程序中判断这个属性是不是包含test-keys即可判断是不是Root了
     */
    private fun checkRootPrivilege1(): Boolean{
        val tag = Build.TAGS
        // Build.TAGS may be null, so emptiness is checked before the substring search.
        return tag.isNullOrEmpty().not() && tag.contains("test-keys")
    }

    /**
     * Root了一般是要在/system/bin等目录下添加su 可执行程序和命令
     */
    private fun checkRootPrivilege2(): Boolean{
        val paths = listOf(
            "/system/app/Superuser.apk", "/system/bin/su",
            "/system/xbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/xbin/su",
            "/data/local/bin/su", "/data/local/su",
            "/su/bin/su", "/sbin/su"
        )

        // True as soon as any listed path exists, and the remaining paths are not probed.
        return paths.any { File(it).exists() }
    }

    /** 最后一招了，调用 which su，查询是否有su程序 */
    private fun checkRootPrivilege3(): Boolean {
        var process: Process? = null
        var isRoot = false
        try {
            process = Runtime.getRuntime()
                .exec(arrayOf("/system/xbin/which", "su"))
            FileUtil.readFile(process.inputStream) { bufferReader ->
                val line = bufferReader.readLine()
                // Any first line of output counts as root, since which prints a path only when it
                // finds the binary.
                if (line != null) {
                    isRoot = true
                }
            }

        } catch (e: Exception) {
            // Any failure, such as the which binary being absent, reports not rooted.
            isRoot = false
        } finally {
            process?.destroy()
        }
        return isRoot
    }

    private object SystemName {
        private const val MIUI_OS = "MiUI"
        private const val ORIGIN_OS = "Origin"
        private const val MAGIC_OS = "Magic"
        private const val COLOR_OS = "Color"
        private const val EMUI_OS = "EMUI"
        private const val HARMONY_OS = "harmony"

        /**
         * The first matching check wins, so a device matching several probes reports the earliest
         * one; with no match the result is Android.
         */
        val systemName: String get() = when{
            isHarmonyOS() -> HARMONY_OS
            isMiuiOS() -> MIUI_OS
            isOriginOS() -> ORIGIN_OS
            isColorOS() -> COLOR_OS
            isEmuiOS() -> EMUI_OS
            isMagicOS() -> MAGIC_OS
            else -> platformName
        }

        private fun isMiuiOS() = !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"))
        private fun isOriginOS() = !TextUtils.isEmpty(getSystemProperty("ro.vivo.os.version"))
        private fun isEmuiOS() = !TextUtils.isEmpty(getSystemProperty("ro.build.version.emui"))
        /**
         * Exact, case-sensitive comparison against lowercase manufacturer strings.
         */
        private fun isColorOS() = Build.MANUFACTURER == "oneplus" || Build.MANUFACTURER == "oppo" || Build.MANUFACTURER == "realme"

        private fun isHarmonyOS() = try {
            val cls = Class.forName("com.huawei.system.BuildEx")
            // Static method invoked reflectively; the class object passed as receiver is ignored
            // for static calls.
            val osBrand = cls.getMethod("getOsBrand").invoke(cls)
            HARMONY_OS == osBrand
        } catch (e: Exception) {
            CommonLog.debug(TAG, "is not HarmonyOS")
            false
        }

        /** 通过类 com.hihonor.android.os.Build 是否存在判定 MagicOS（API 31 及以上） */
        private fun isMagicOS() = if (apiVersion >= Build.VERSION_CODES.S) try {
            Class.forName("com.hihonor.android.os.Build")
            true
        } catch (e: Exception) {
            CommonLog.debug(TAG, "is not MagicOS")
            false
        } else false

        private fun getSystemProperty(propName: String): String? {
            var line: String? = null
            try {
                val p = Runtime.getRuntime().exec("getprop $propName")
                FileUtil.readFile(p.inputStream) { bufferReader ->
                    bufferReader.readLine()?.also {
                        line = it
                    }
                }
                p.destroy()

            } catch (ex: IOException) {
                CommonLog.debug(TAG, "Unable to read sysprop $propName", ex)
                return null
            }
            return line
        }
    }

}
