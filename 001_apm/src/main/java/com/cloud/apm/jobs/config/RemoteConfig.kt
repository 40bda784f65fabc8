/*
 * Gson model of the server's config JSON. @Keep stops code shrinking from removing or renaming the
 * fields, so the SerializedName mappings still bind. mergeUserConfig reads it field by field.
 */
package com.cloud.apm.jobs.config

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Config sent by the server, with the keys of UserConfig. Every field is nullable, so an absent
 * key keeps the local value. Identity keys (appId, authorization, url, region, uid, tag) are
 * never taken from the server.
 */
@Keep
class RemoteConfig {
    @SerializedName("samplingRate")
    var samplingRate: Double? = null

    @SerializedName("cacheThreshold")
    var cacheThreshold: Long? = null

    @SerializedName("timeInterval")
    var timeInterval: Long? = null

    @SerializedName("reportBackground")
    var reportBackground: Boolean? = null

    @SerializedName("reportLaunch")
    var reportLaunch: Boolean? = null

    @SerializedName("traceType")
    var traceType: String? = null

    /**
     * A list that is present replaces the local list entirely, even when it is empty.
     */
    @SerializedName("networkWhiteList")
    var networkWhiteList: List<String>? = null

    /**
     * Feeds enableTrafficCollection in mergeUserConfig; the server key and the local name differ.
     */
    @SerializedName("enableNetwork")
    var enableNetwork: Boolean? = null

    /**
     * Feeds enableJavaCrashCollection in mergeUserConfig.
     */
    @SerializedName("enableCrash")
    var enableCrash: Boolean? = null

    @SerializedName("enableNativeCrashCollection")
    var enableNativeCrashCollection: Boolean? = null

    @SerializedName("enableANRCollection")
    var enableANRCollection: Boolean? = null

    /**
     * Feeds enableLunchTrace in mergeUserConfig.
     */
    @SerializedName("enableLaunch")
    var enableLaunch: Boolean? = null

    /**
     * The freeze flag.
     */
    @SerializedName("enableANR")
    var enableANR: Boolean? = null

    @SerializedName("enableError")
    var enableError: Boolean? = null

    @SerializedName("enableDevice")
    var enableDevice: Boolean? = null

    /**
     * Feeds enableCustomReport in mergeUserConfig.
     */
    @SerializedName("enableEvent")
    var enableEvent: Boolean? = null
}
