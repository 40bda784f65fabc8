/*
 * Holds the monitoring settings: application id and authorization, upload host and region, cache
 * and heartbeat limits, a sampling rate and one flag per collector, each with its Gson name.
 * Values enter through the constructor, whose init block copies each argument into a property with
 * a private setter, or through Builder, which starts from its own defaults or from an existing
 * config and calls that constructor in build(). Crash collection is kept as three flags, where
 * Java crash implies native crash and ANR; both init and the two getters apply that rule. The
 * enable*Service methods combine these flags into per-service switches, and equals, hashCode and
 * toString each cover a chosen set of fields.
 */
package com.cloud.apm

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Objects

/**
 * 描述： 自定义配置
 */
@Keep
class UserConfig(
    appId: String = "",
    authorization: String = "",
    uid: String = "",
    tag: String = "",
    samplingRate: Double = 1.0,
    cacheThreshold: Long = 200L,
    timeInterval: Long = 60L,
    region: String = "",
    urlHost: String = "",
    isReportBackground: Boolean = true,
    isReportLaunch: Boolean = false,
    traceType: String = "",
    enableTrafficCollection: Boolean = false,
    enableJavaCrashCollection: Boolean = false,
    enableNativeCrashCollection: Boolean = false,
    enableANRCollection: Boolean = false,
    enableLunchTrace: Boolean = false,
    enableFreezeTrace: Boolean = false,
    enableErrorCollection: Boolean = false,
    enableDeviceCollection: Boolean = false,
    enableCustomReport: Boolean = false,
    networkWhiteList: List<String> = listOf()
) {
    /**
     * 应用id
     */
    @Expose
    @SerializedName("appId")
    var appId: String = ""
        /**
         * Outside code can read this but not assign it; init is the only place in the class that
         * writes it, and the private setters below follow the same pattern.
         */
        private set

    /**
     * 权限认证
     */
    @Expose
    @SerializedName("authorization")
    var authorization: String = ""
        private set
    /**
     * 缓存大小阈值
     */
    @Expose
    @SerializedName("cacheThreshold")
    var cacheThreshold: Long = 200L
        /**
         * No range check is applied, unlike samplingRate, so any Long, including zero or a
         * negative value, is stored as given.
         */
        private set

    /**
     * 心跳间隔
     */
    @Expose
    @SerializedName("timeInterval")
    var timeInterval: Long = 60L
        private set

    /**
     * 国家区域
     */
    @Expose
    @SerializedName("region")
    var region: String = ""
        private set

    /**
     * 原始地址
     */
    @Expose
    @SerializedName("url")
    var urlHost: String = ""
        /**
         * init also copies this value into realUrlHost, which has a public setter and can later
         * differ from it.
         */
        private set

    /**
     * 是否上报，在退到后台时
     */
    @Expose
    @SerializedName("reportBackground")
    var isReportBackground: Boolean = false
        /**
         * init replaces this false initializer with the constructor argument, whose default is
         * true; Builder also defaults it to true.
         */
        private set

    /**
     * 是否上报，在启动时上报
     */
    @Expose
    @SerializedName("reportLaunch")
    var isReportLaunch: Boolean = false
        private set

    /**
     * 链路追踪类型
     */
    @Expose
    @SerializedName("traceType")
    var traceType: String = ""
        private set

    /**
     * 启动耗时
     */
    @Expose
    @SerializedName("enableLaunch")
    var enableLunchTrace: Boolean = false
        /**
         * Serialized as "enableLaunch", the key setEnableLaunch and toString also use.
         */
        private set

    /**
     * 卡顿
     */
    @Expose
    @SerializedName("enableANR")
    var enableFreezeTrace: Boolean = false
        /**
         * Serialized as "enableANR", a different key from enableANRCollection; this flag alone
         * drives enableLagService.
         */
        private set

    /**
     * JavaCrash
     */
    @Expose
    @SerializedName("enableCrash")
    var enableJavaCrashCollection: Boolean = false
        /**
         * Serialized as "enableCrash"; when true it also switches on native crash and ANR
         * collection, both in init and in the getters below.
         */
        private set

    /**
     * NativeCrash
     */
    @Expose
    @SerializedName("enableNativeCrashCollection")
    private var enableNativeCrashCollection: Boolean = false

    /**
     * ANR
     */
    @Expose
    @SerializedName("enableANRCollection")
    private var enableANRCollection: Boolean = false

    /**
     * 上报日志
     */
    @Expose
    @SerializedName("enableError")
    var enableErrorCollection: Boolean = false
        private set

    /**
     * 设备信息收集
     */
    @Expose
    @SerializedName("enableDevice")
    var enableDeviceCollection: Boolean = false
        private set

    /**
     * 网络请求
     */
    @Expose
    @SerializedName("enableNetwork")
    var enableTrafficCollection: Boolean = false
        private set

    /**
     * 自定义上报
     */
    @Expose
    @SerializedName("enableEvent")
    var enableCustomReport: Boolean = false
        private set

    /**
     * 允许域名
     */
    @Expose
    @SerializedName("networkWhiteList")
    var networkWhiteList: List<String> = emptyList()
        /**
         * The list reference is stored as passed; equals compares it by content, but hashCode
         * leaves it out.
         */
        private set

    /**
     * uid
     */
    @Expose
    @SerializedName("uid")
    var uid: String = ""

    /**
     * tag 标签
     */
    @Expose
    @SerializedName("tag")
    var tag: String = ""

    /**
     * 采样率
     */
    @Expose
    @SerializedName("samplingRate")
    var samplingRate: Double = 1.0
        /**
         * The assignment in init passes through this setter, so an out-of-range rate is clamped,
         * e.g. 1.5 becomes 1.0 and -0.2 becomes 0.0.
         */
        private set(value) {
            field = value.coerceIn(0.0, 1.0)
        }

    /**
     * 真实地址
     */
    var realUrlHost: String = ""

    /**
     * Native Crash 是否启用
     */
    fun getEnableNativeCrashCollection(): Boolean {
        // Java crash collection implies native crash collection; the OR repeats the one in init,
        // so the answer does not rest on the stored field alone.
        return enableNativeCrashCollection || enableJavaCrashCollection
    }

    /**
     * ANR 是否启用
     */
    fun getEnableANRCollection(): Boolean {
        // Same rule as the native getter: Java crash collection turns ANR collection on.
        return enableANRCollection || enableJavaCrashCollection
    }

    /**
     * 是否启用性能服务
     */
    fun enablePerformanceService(): Boolean {
        // True when lag tracing or launch timing is on; with both off the performance service is
        // disabled.
        return enableLagService() || enableLunchTrace
    }

    /**
     * 是否启用卡顿监测服务
     */
    fun enableLagService(): Boolean {
        // Reads enableFreezeTrace, the field serialized as "enableANR", not enableANRCollection.
        return enableFreezeTrace
    }

    /**
     * 是否启用异常服务
     */
    fun enableExceptionService(): Boolean {
        // Freeze tracing counts toward both this and enablePerformanceService, so turning on only
        // freeze tracing enables both services.
        return enableLagService() || enableCrashService() || enableErrorService()
    }

    /**
     * 是否启用崩溃服务
     */
    fun enableCrashService(): Boolean {
        // Both getters already OR in enableJavaCrashCollection, so this is true exactly when any
        // of the three crash flags is set.
        return enableJavaCrashCollection || getEnableNativeCrashCollection() || getEnableANRCollection()
    }

    /**
     * 是否启用自定义服务
     */
    fun enableCustomService(): Boolean {
        return enableCustomReport
    }

    /**
     * 是否启用错误日志服务
     */
    fun enableErrorService(): Boolean {
        return enableErrorCollection
    }

    /**
     * 是否启用网络埋点服务
     */
    fun enableNetworkService(): Boolean {
        return enableTrafficCollection
    }

    /**
     * 是否启用设备信息服务
     */
    fun enableDeviceService(): Boolean {
        return enableDeviceCollection
    }

    /**
     * Kotlin runs initializers and init blocks in text order; because this block comes after every
     * property initializer, the constructor arguments overwrite those defaults.
     */
    init {
        this.appId = appId
        this.authorization = authorization
        this.uid = uid
        this.tag = tag
        // Goes through the clamping setter, e.g. samplingRate = 2.0 is stored as 1.0.
        this.samplingRate = samplingRate
        this.cacheThreshold = cacheThreshold
        this.timeInterval = timeInterval
        this.region = region
        this.urlHost = urlHost
        this.isReportBackground = isReportBackground
        this.isReportLaunch = isReportLaunch
        this.traceType = traceType
        this.enableLunchTrace = enableLunchTrace
        this.enableFreezeTrace = enableFreezeTrace
        this.enableJavaCrashCollection = enableJavaCrashCollection
        // Example: enableJavaCrashCollection = true with enableNativeCrashCollection = false
        // stores true here, so asking for Java crash capture also turns native capture on.
        this.enableNativeCrashCollection = enableNativeCrashCollection || enableJavaCrashCollection
        this.enableANRCollection = enableANRCollection || enableJavaCrashCollection
        this.enableErrorCollection = enableErrorCollection
        this.enableTrafficCollection = enableTrafficCollection
        this.enableCustomReport = enableCustomReport
        this.enableDeviceCollection = enableDeviceCollection
        this.networkWhiteList = networkWhiteList
        // realUrlHost starts equal to urlHost; afterwards only realUrlHost can be changed from
        // outside.
        this.realUrlHost = urlHost
    }

    /**
     * Leaves out enableErrorCollection, networkWhiteList and realUrlHost; the native and ANR
     * entries use the getters, so they hash the effective values that equals compares.
     */
    override fun hashCode(): Int {
        return Objects.hash(
            appId,
            authorization,
            urlHost,
            region,
            cacheThreshold,
            timeInterval,
            isReportLaunch,
            isReportBackground,
            traceType,
            enableTrafficCollection,
            enableJavaCrashCollection,
            getEnableNativeCrashCollection(),
            getEnableANRCollection(),
            enableLunchTrace,
            enableFreezeTrace,
            enableDeviceCollection,
            enableCustomReport,
            uid,
            tag,
            samplingRate,
        )
    }

    /**
     * super.toString() yields Object's ClassName@hex form, where the hex comes from the overridden
     * hashCode above; appId, authorization, uid, tag, the native and ANR flags and the whitelist
     * are not printed.
     */
    override fun toString(): String {
        return super.toString() +
                ": \nurl=$urlHost" +
                "\nrealUrl=$realUrlHost" +
                "\nregion=$region" +
                "\nthreshold=$cacheThreshold" +
                "\ntimeInterval=$timeInterval" +
                "\ntraceType=$traceType" +
                "\nreportLaunch=$isReportLaunch" +
                "\nreportBackground=$isReportBackground" +
                "\nenableNetwork=$enableTrafficCollection" +
                "\nenableCrash=$enableJavaCrashCollection" +
                "\nenableLaunch=$enableLunchTrace" +
                "\nenableANR=$enableFreezeTrace" +
                "\nenableError=$enableErrorCollection" +
                "\nenableDevice=$enableDeviceCollection" +
                "\nenableEvent=$enableCustomReport" +
                "\nsamplingRate=$samplingRate"
    }

    /**
     * Native and ANR are compared through the getters, so two configs whose stored flags differ
     * only where enableJavaCrashCollection is true still count as equal; realUrlHost is not
     * compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null other has a null javaClass, which never matches, so null returns false here.
        if (javaClass != other?.javaClass) return false

        other as UserConfig

        if (appId != other.appId) return false
        if (authorization != other.authorization) return false
        if (cacheThreshold != other.cacheThreshold) return false
        if (region != other.region) return false
        if (timeInterval != other.timeInterval) return false
        if (urlHost != other.urlHost) return false
        if (enableTrafficCollection != other.enableTrafficCollection) return false
        if (enableCustomReport != other.enableCustomReport) return false
        if (enableJavaCrashCollection != other.enableJavaCrashCollection) return false
        if (getEnableNativeCrashCollection() != other.getEnableNativeCrashCollection()) return false
        if (getEnableANRCollection() != other.getEnableANRCollection()) return false
        if (enableFreezeTrace != other.enableFreezeTrace) return false
        if (enableLunchTrace != other.enableLunchTrace) return false
        if (enableErrorCollection != other.enableErrorCollection) return false
        if (enableDeviceCollection != other.enableDeviceCollection) return false
        if (enableCustomReport != other.enableCustomReport) return false
        if (isReportBackground != other.isReportBackground) return false
        if (isReportLaunch != other.isReportLaunch) return false
        if (traceType != other.traceType) return false
        if (uid != other.uid) return false
        if (tag != other.tag) return false
        // Rates within 1e-10 of each other count as equal, e.g. 0.1 + 0.2 against 0.3.
        if (!samplingRate.apm_nearlyEquals(other.samplingRate)) return false
        // List equality is element by element and depends on order.
        if (networkWhiteList != other.networkWhiteList) return false
        return true
    }

    /**
     * Mutable staging object for a UserConfig: every setter returns this for chaining, and apart
     * from the sampling-rate clamp nothing is checked before build(). Unlike the UserConfig
     * constructor, every collector flag here defaults to true.
     */
    open class Builder() {
        /**
         * Copies every setting except realUrlHost, so building an untouched copy gives a config
         * that equals the source, with its realUrlHost reset to urlHost.
         */
        constructor(userConfig: UserConfig) : this() {
            // this() has already run all field initializers, including those declared further
            // down, so these assignments overwrite the defaults.
            this.appId = userConfig.appId
            this.authorization = userConfig.authorization
            this.uid = userConfig.uid
            this.tag = userConfig.tag
            this.samplingRate = userConfig.samplingRate
            this.region = userConfig.region
            this.urlHost = userConfig.urlHost
            this.cacheThreshold = userConfig.cacheThreshold
            this.timeInterval = userConfig.timeInterval
            this.isReportBackground = userConfig.isReportBackground
            this.isReportLaunch = userConfig.isReportLaunch
            this.traceType = userConfig.traceType
            this.enableTrafficCollection = userConfig.enableTrafficCollection
            this.enableJavaCrashCollection = userConfig.enableJavaCrashCollection
            // Takes the effective values from the getters, so a source with Java crash on yields
            // native and ANR on here too.
            this.enableNativeCrashCollection = userConfig.getEnableNativeCrashCollection()
            this.enableANRCollection = userConfig.getEnableANRCollection()
            this.enableLunchTrace = userConfig.enableLunchTrace
            this.enableFreezeTrace = userConfig.enableFreezeTrace
            this.enableErrorCollection = userConfig.enableErrorCollection
            this.enableDeviceCollection = userConfig.enableDeviceCollection
            this.enableCustomReport = userConfig.enableCustomReport
            // The source config and this builder share the same list instance.
            this.networkWhiteList = userConfig.networkWhiteList
        }

        /**
         * 应用id
         */
        private var appId: String = ""

        /**
         * 应用id
         */
        open fun setAppId(appId: String): Builder {
            this.appId = appId
            return this
        }

        /**
         * 权限认证
         */
        private var authorization: String = ""

        /**
         * 权限认证
         */
        open fun setAuthorization(auth: String): Builder {
            this.authorization = auth
            return this
        }

        /**
         * 国家区域
         */
        private var region: String = ""

        /**
         * 国家区域
         */
        open fun setRegion(region: String): Builder {
            this.region = region
            return this
        }

        /**
         * 原始地址
         */
        private var urlHost: String = ""

        /**
         * 原始地址
         */
        open fun setUrlHost(urlHost: String): Builder {
            this.urlHost = urlHost
            return this
        }

        /**
         * uid
         */
        private var uid: String = ""

        /**
         * uid
         */
        open fun setUid(uid: String): Builder {
            this.uid = uid
            return this
        }

        /**
         * tag 标签
         */
        private var tag: String = ""

        /**
         * tag 标签
         */
        open fun setTag(tag: String): Builder {
            this.tag = tag
            return this
        }

        /**
         * 采样率
         */
        private var samplingRate: Double = 1.0
            set(value) {
                // Clamps on every write, so setSamplingRate(-1.0) stores 0.0; UserConfig clamps
                // again in its own setter.
                field = value.coerceIn(0.0, 1.0)
            }

        /**
         * 采样率
         */
        open fun setSamplingRate(samplingRate: Double): Builder {
            this.samplingRate = samplingRate
            return this
        }

        /**
         * 缓存大小阈值
         */
        private var cacheThreshold: Long = 200L
        /**
         * 缓存大小阈值
         */
        open fun setCacheThreshold(cacheThreshold: Long): Builder {
            this.cacheThreshold = cacheThreshold
            return this
        }

        /**
         * 心跳间隔
         */
        private var timeInterval: Long = 60L

        /**
         * 心跳间隔
         */
        open fun setTimeInterval(timeInterval: Long): Builder {
            this.timeInterval = timeInterval
            return this
        }

        /**
         * 是否上报，在退到后台时
         */
        private var isReportBackground: Boolean = true

        /**
         * 是否上报，在退到后台时
         */
        open fun setIsReportBackground(isReportBackground: Boolean): Builder {
            this.isReportBackground = isReportBackground
            return this
        }

        /**
         * 是否上报，在启动时上报
         */
        private var isReportLaunch: Boolean = false

        /**
         * 是否上报，在启动时上报
         */
        open fun setIsReportLaunch(isReportLaunch: Boolean): Builder {
            this.isReportLaunch = isReportLaunch
            return this
        }

        /**
         * 链路追踪类型
         */
        private var traceType: String = ""

        /**
         * 链路追踪类型
         */
        open fun setTraceType(traceType: String): Builder {
            this.traceType = traceType
            return this
        }

        /**
         * 网络请求
         */
        private var enableTrafficCollection: Boolean = true

        /**
         * 网络请求
         */
        open fun setEnableNetwork(enableNetwork: Boolean): Builder {
            this.enableTrafficCollection = enableNetwork
            return this
        }

        /**
         * JavaCrash
         */
        private var enableJavaCrashCollection: Boolean = true

        /**
         * NativeCrash
         */
        private var enableNativeCrashCollection: Boolean = true

        /**
         * ANR
         */
        private var enableANRCollection: Boolean = true

        /**
         * 崩溃
         */
        open fun setEnableCrash(enableCrash: Boolean): Builder {
            // Sets all three crash flags together; no setter changes native or ANR alone, so they
            // can differ from the Java flag only after copying from a config where they differ.
            this.enableJavaCrashCollection = enableCrash
            this.enableNativeCrashCollection = enableCrash
            this.enableANRCollection = enableCrash
            return this
        }

        /**
         * 启动耗时
         */
        private var enableLunchTrace: Boolean = true

        /**
         * 启动耗时
         */
        open fun setEnableLaunch(enableLaunch: Boolean): Builder {
            this.enableLunchTrace = enableLaunch
            return this
        }

        /**
         * ANR卡顿
         */
        private var enableFreezeTrace: Boolean = true

        /**
         * ANR卡顿
         */
        open fun setEnableANR(enableANR: Boolean): Builder {
            // Sets enableFreezeTrace, the lag-tracing flag serialized as "enableANR"; the separate
            // ANR collection flag changes only through setEnableCrash.
            this.enableFreezeTrace = enableANR
            return this
        }

        /**
         * 上报日志
         */
        private var enableErrorCollection: Boolean = true

        /**
         * 上报日志
         */
        open fun setEnableError(enableError: Boolean): Builder {
            this.enableErrorCollection = enableError
            return this
        }

        /**
         * 设备信息收集
         */
        private var enableDeviceCollection: Boolean = true

        /**
         * 设备信息收集
         */
        open fun setEnableDevice(enableDevice: Boolean): Builder {
            this.enableDeviceCollection = enableDevice
            return this
        }

        /**
         * 自定义上报
         */
        private var enableCustomReport: Boolean = true
        /**
         * 自定义上报
         */
        open fun setEnableEventReport(enableEventReport: Boolean): Builder {
            this.enableCustomReport = enableEventReport
            return this
        }

        /**
         * 地址
         */
        private var host: String = ""

        /**
         * 网络请求白名单
         */
        private var networkWhiteList: List<String> = emptyList()

        /**
         * 网络请求白名单
         */
        open fun setNetworkWhiteList(whiteList: List<String>): Builder {
            this.networkWhiteList = whiteList
            return this
        }

        /**
         * Hands every staged value to the constructor, whose init applies the Java-crash rule and
         * the sampling clamp again; the builder is not reset, and each config it builds gets the
         * same whitelist instance.
         */
        open fun build(): UserConfig {
            return UserConfig(
                appId = appId,
                authorization = authorization,
                uid = uid,
                tag = tag,
                samplingRate = samplingRate,
                cacheThreshold = cacheThreshold,
                timeInterval = timeInterval,
                region = region,
                urlHost = urlHost,
                isReportBackground = isReportBackground,
                isReportLaunch = isReportLaunch,
                traceType = traceType,
                enableTrafficCollection = enableTrafficCollection,
                enableJavaCrashCollection = enableJavaCrashCollection,
                enableNativeCrashCollection = enableNativeCrashCollection,
                enableANRCollection = enableANRCollection,
                enableLunchTrace = enableLunchTrace,
                enableFreezeTrace = enableFreezeTrace,
                enableErrorCollection = enableErrorCollection,
                enableDeviceCollection = enableDeviceCollection,
                enableCustomReport = enableCustomReport,
                networkWhiteList = networkWhiteList
            )
        }
    }

}
