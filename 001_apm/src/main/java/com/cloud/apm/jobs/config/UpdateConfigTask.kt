/*
 * Each run makes one fetch: a GET with the shared headers to realUrlHost plus CONFIG_PATH. A
 * successful response whose body parses as RemoteConfig is saved in shared preferences and merged
 * over userConfig. The listener is called only afterwards, outside the try, and only when the
 * merged config is not equal to userConfig. getLocalConfigData reads the stored body back from
 * local storage alone. mergeUserConfig is public, so the same merge rules can be applied to that
 * stored copy as well.
 */
package com.cloud.apm.jobs.config

import android.app.Application
import android.content.Context
import com.cloud.apm.APMSDKListener
import com.cloud.apm.APMSDKPolicy.ConfigUtil
import com.cloud.apm.UserConfig
import com.cloud.apm.common.JsonHelper
import com.cloud.apm.common.encrypt.EncryptUtil
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.common.storage.SharedPreUtils
import com.cloud.apm.common.transport.HttpMethodName
import com.cloud.apm.common.transport.Request
import com.cloud.apm.common.transport.TransportUtil
import com.cloud.apm.commonService.report.ConfigHelper
import com.cloud.apm.jobs.JobsManager

/**
 * Fetches the remote config, stores its raw text and hands the merged config to [listener] when
 * it differs from [userConfig]. On any failure the stored config stays and the listener is not
 * called. [jobsManager] is accepted for the caller's signature; nothing is registered there.
 */
class UpdateConfigTask(
    private val context: Application,
    @Suppress("UNUSED_PARAMETER") jobsManager: JobsManager,
    private val userConfig: UserConfig,
    private val listener: APMSDKListener
) : Runnable {

    override fun run() {
        // Written from inside the callback lambda. It stays null on every failure path, and null
        // means the listener is not called.
        var merged: UserConfig? = null
        try {
            // With an empty realUrlHost the url is just "/apm/config". Any exception from building
            // or sending is caught below and ends the run.
            val url = userConfig.realUrlHost.trimEnd('/') + "/" + CONFIG_PATH
            val builder = Request.Builder(url).setMethod(HttpMethodName.GET)
            // Headers are built from userConfig on each run, so a uid or tag changed at run time
            // is sent.
            val request = ConfigHelper.buildHeader(builder, userConfig).build()
            // The callback runs synchronously, before request returns.
            TransportUtil.request(request) { code, body ->
                if (!TransportUtil.isSuccessStatusCode(code)) {
                    CommonLog.warning(TAG, "update config fail, code: $code")
                    // Returns from the lambda only. run then continues with merged still null, so
                    // no listener is called.
                    return@request
                }
                val remote = JsonHelper.jsonToObject(body, RemoteConfig::class.java)
                if (remote == null) {
                    CommonLog.warning(TAG, "remote config can not be parsed: $body")
                    return@request
                }
                // The body is stored only after it parses, so an unparseable body never replaces
                // the previous one. The raw server text is kept, not the merged result.
                SharedPreUtils.putString(context, SP_NAME, configKey, body)
                merged = mergeUserConfig(userConfig, remote)
            }
        } catch (e: Exception) {
            CommonLog.warning(TAG, "update config fail: ${e.message}")
            // An exception thrown anywhere, including inside the callback or after it set merged,
            // lands here. The merged value is then discarded without notifying.
            return
        }
        // Called outside the request, so a failing listener is not counted as a request failure.
        merged?.takeIf { it != userConfig }?.let {
            CommonLog.info(TAG, "config updated: $it")
            listener.onConfigUpdated(it)
        }
    }

    companion object {
        private const val TAG = "UpdateConfigTask"

        /**
         * Path of the config endpoint under realUrlHost.
         */
        private const val CONFIG_PATH = "apm/config"

        private const val SP_NAME = "apm\\_sp"

        /**
         * The preference key is a hash of a fixed string, as for the device id.
         */
        private val configKey: String by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            EncryptUtil.md5("CACHE_REMOTE_CONFIG_KEY")
        }

        /**
         * The last remote config stored; null when none is stored or it does not parse. Reads
         * local storage only.
         */
        fun getLocalConfigData(context: Context): RemoteConfig? {
            val body = SharedPreUtils.getString(context, SP_NAME, configKey, "")
            // Empty text is also the default when nothing is stored, so a missing entry and an
            // empty entry both give null.
            if (body.isEmpty()) return null
            return JsonHelper.jsonToObject(body, RemoteConfig::class.java)
        }

        /**
         * Identity fields and realUrlHost come from [fileConfig]; every other field from [remote]
         * where set, else from [fileConfig]. A remote timeInterval or cacheThreshold out of range
         * is dropped, since the merged config must still pass validation at the next cold start.
         */
        fun mergeUserConfig(fileConfig: UserConfig, remote: RemoteConfig): UserConfig {
            // region and urlHost also come from fileConfig, since RemoteConfig has no such keys.
            // Example: with a file timeInterval of 60, a remote value outside
            // SCHEDULED_TIME_MIN..SCHEDULED_TIME_MAX keeps 60, a value inside replaces it, and a
            // remote null keeps 60. Several names differ between the two sides; for instance,
            // remote enableANR feeds enableFreezeTrace and enableEvent feeds enableCustomReport.
            return UserConfig(
                appId = fileConfig.appId,
                authorization = fileConfig.authorization,
                uid = fileConfig.uid,
                tag = fileConfig.tag,
                samplingRate = remote.samplingRate ?: fileConfig.samplingRate,
                cacheThreshold = remote.cacheThreshold?.takeIf { it in ConfigUtil.CACHE_THRESHOLD_MIN..ConfigUtil.CACHE_THRESHOLD_MAX }
                    ?: fileConfig.cacheThreshold,
                timeInterval = remote.timeInterval?.takeIf { it in ConfigUtil.SCHEDULED_TIME_MIN..ConfigUtil.SCHEDULED_TIME_MAX }
                    ?: fileConfig.timeInterval,
                region = fileConfig.region,
                urlHost = fileConfig.urlHost,
                isReportBackground = remote.reportBackground ?: fileConfig.isReportBackground,
                isReportLaunch = remote.reportLaunch ?: fileConfig.isReportLaunch,
                traceType = remote.traceType ?: fileConfig.traceType,
                enableTrafficCollection = remote.enableNetwork ?: fileConfig.enableTrafficCollection,
                enableJavaCrashCollection = remote.enableCrash ?: fileConfig.enableJavaCrashCollection,
                enableNativeCrashCollection = remote.enableNativeCrashCollection
                    ?: fileConfig.getEnableNativeCrashCollection(),
                enableANRCollection = remote.enableANRCollection ?: fileConfig.getEnableANRCollection(),
                enableLunchTrace = remote.enableLaunch ?: fileConfig.enableLunchTrace,
                enableFreezeTrace = remote.enableANR ?: fileConfig.enableFreezeTrace,
                enableErrorCollection = remote.enableError ?: fileConfig.enableErrorCollection,
                enableDeviceCollection = remote.enableDevice ?: fileConfig.enableDeviceCollection,
                enableCustomReport = remote.enableEvent ?: fileConfig.enableCustomReport,
                networkWhiteList = remote.networkWhiteList ?: fileConfig.networkWhiteList
            ).also {
                // The update callback never validates again, so realUrlHost must be carried over.
                it.realUrlHost = fileConfig.realUrlHost
            }
        }
    }
}
