/*
 * Reports the device's current connection as a short label such as "WIFI", "4G" or "ETHERNET". An
 * empty string means no usable network. getNetworkType first checks ACCESS_NETWORK_STATE through
 * the runtime grant and, from Android M on, the matching app-op. It then reads
 * ConnectivityManager's active NetworkInfo and passes it to getTypeByInfo. That method maps the
 * transport, and for mobile data it maps the subtype through returnNetType. isNetWorkValid builds
 * on this, using the context held in DataManager's global info.
 */
package com.cloud.apm.common.transport

import android.Manifest
import android.annotation.SuppressLint
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Process
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.cloud.apm.DataManager
import com.cloud.apm.common.log.CommonLog

object NetWorkUtil {
    private const val TAG = "NetWorkUtil"

    // 判断网络是否可用
    fun isNetWorkValid(): Boolean {
        // Validity rests only on the label being non-empty, so any connected type,
        // "OTHER_NETWORK_TYPE" included, counts as available. A null context, a denied permission
        // or a disconnected network all give "" and so false.
        val netType = getNetworkType(DataManager.singleInstance.globalInfo.globalContext)
        if (!TextUtils.isEmpty(netType)) {
            return true
        }
        CommonLog.warning(TAG, "The network is unavailable.")
        return false
    }

    // 获取网络类型
    fun getNetworkType(context: Context?): String {

        if (context == null) {
            CommonLog.warning(TAG, "getNetworkType context is null")
            return ""
        }

        // Checked with this process's own pid and uid, so the result reflects what this app itself
        // may do.
        val permissionState =
            checkPermission(
                context,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Process.myPid(),
                Process.myUid()
            )

        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            CommonLog.warning(TAG, "not have network state phone permission!")
            return ""
        }
        val connManager = context.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        // The permission was verified just above, so the lint check is suppressed.
        // activeNetworkInfo may be null, which getTypeByInfo maps to "".
        @SuppressLint("MissingPermission") val networkInfo = connManager.activeNetworkInfo
        return getTypeByInfo(networkInfo)
    }

    // 根据networkInfo 判断网络类型
    private fun getTypeByInfo(networkInfo: NetworkInfo?): String {
        var strNetworkType: String
        // The network must be connected, so one that exists but is still connecting also maps to
        // "".
        if (networkInfo != null && networkInfo.isConnected) {
            strNetworkType = if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                "WIFI"
            } else if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                val strSubTypeName = networkInfo.subtypeName
                CommonLog.debug(TAG, "Network getSubtypeName : $strSubTypeName")
                // subtype is a TelephonyManager NETWORK_TYPE constant, which returnNetType buckets
                // into a generation label.
                val networkType = networkInfo.subtype
                returnNetType(networkType, strSubTypeName)
            } else if (networkInfo.type == ConnectivityManager.TYPE_PROXY) {
                "COMPANION_PROXY".also { CommonLog.debug(TAG, "type name = $it") }
            } else if (networkInfo.type == ConnectivityManager.TYPE_ETHERNET) {
                "ETHERNET".also { CommonLog.debug(TAG, "type name = $it") }
            } else {
                // Any other transport is logged by its numeric type and collapsed into one label.
                CommonLog.debug(TAG, "type name = ${networkInfo.type}")
                "OTHER_NETWORK_TYPE"
            }
        } else {
            strNetworkType = ""
        }
        return strNetworkType
    }

    /**
     * 检查权限是否开启
     */
    private fun checkPermission(context: Context?, permission: String, pid: Int, uid: Int): Int {
        if (context == null) {
            return PackageManager.PERMISSION_DENIED
        }

        // A runtime denial returns at once. A runtime grant must still pass the app-op check
        // below.
        if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
            return PackageManager.PERMISSION_DENIED
        }
        // A null op name means the runtime grant alone decides. That happens below M, or for a
        // permission that has no app-op.
        val op = permissionToOp(permission) ?: return PackageManager.PERMISSION_GRANTED

        // Without a package name from the context, the first package sharing the uid is used, and
        // a uid with no packages counts as denied. A non-allowed op result returns -2, and
        // getNetworkType treats every non-granted value the same way.
        var packageName: String? = context.packageName
        if (packageName == null) {
            val packages = context.packageManager.getPackagesForUid(uid)
            if (packages == null || packages.isEmpty()) {
                return PackageManager.PERMISSION_DENIED
            }
            // 默认取 index 0
            packageName = packages[0]
        }
        // -2: denied by app op
        return if (noteProxyOpNoThrow(
                context,
                op,
                packageName!!
            ) == AppOpsManager.MODE_ALLOWED
        ) PackageManager.PERMISSION_GRANTED else -2
    }

    // 根据networkType 判断网络类型
    private fun returnNetType(
        networkType: Int,
        strSubTypeName: String
    ): String {
        // For example, HSPAP falls in the 3G group. An unlisted code whose subtype name is "wcdma"
        // also gives "3G", because the comparison ignores case.
        return when (networkType) {
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN -> {
                "2G"
            }
            TelephonyManager.NETWORK_TYPE_LTE -> {
                "4G"
            }
            TelephonyManager.NETWORK_TYPE_NR -> {
                "5G"
            }
            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSUPA -> "3G"
            else -> if (strSubTypeName.equals("TD-SCDMA", ignoreCase = true) ||
                strSubTypeName.equals("WCDMA", ignoreCase = true) ||
                strSubTypeName.equals("CDMA2000", ignoreCase = true)
            ) {
                "3G"
            } else {
                // Any other unlisted code uses the raw subtype name as its label.
                strSubTypeName
            }
        }
    }

    private fun permissionToOp(permission: String): String? {
        // AppOpsManager.permissionToOp exists only from API 23 (M).
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) 
            return AppOpsManager.permissionToOp(permission)
        return null
    }

    private fun noteProxyOpNoThrow(context: Context, op: String, proxiedPackageName: String): Int {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // A missing AppOpsManager service gives -2, the same value the caller returns for an
            // op denial.
            val appOpsManager = context.getSystemService(AppOpsManager::class.java) ?: return -2
            return appOpsManager.noteProxyOpNoThrow(op, proxiedPackageName)
        }
        // Before M there is no app-op check here, so the op is reported as allowed.
        return AppOpsManager.MODE_ALLOWED
    }
}
