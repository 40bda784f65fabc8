/*
 * Holds the on/off switches and thresholds for performance tracing, plus an optional ';'-separated
 * list of splash activity names that is parsed into a set on first request. The nested Builder
 * fills one instance through chained setters and returns that same instance from build.
 */
package com.cloud.apm.services.performance

import com.cloud.apm.services.performance.config.Const

class PerformanceTraceConfig {

    var isAppMethodBeatEnable = true

    var isAnrEnable = false

    var isLunchTraceEnable = false

    var isCongestionTraceEnable = false // freeze

    val coldLunchThresholdMs = Const.DEFAULT_COLD_LUNCH_THRESHOLD_MS

    val warmLunchThresholdMs = Const.DEFAULT_WARM_LUNCH_THRESHOLD_MS

    var idleHandlerLagThreshold = Const.DEFAULT_IDLE_HANDLER_THRESHOLD_MS

    var splashActivities: String? = null

    /**
     * True for any non-null, non-empty string, so a value such as ";" counts as present even
     * though it yields no names.
     */
    fun hasSplashActivities() = !splashActivities.isNullOrEmpty()

    var splashActivitiesSet: MutableSet<String>? = null

    // Lazily parses the ';'-separated splash activity names into a set
    fun getSplashActivityNames(): MutableSet<String> {
        // The set is built only once, so later assignments to splashActivities are not seen unless
        // splashActivitiesSet is reset to null. Example: "A;B;" splits to [A, B, ""], the trailing
        // empty entry is dropped, and the result is {A, B}; "" gives an empty set.
        if (splashActivitiesSet == null) {
            splashActivitiesSet = mutableSetOf()
            if (splashActivities == null) return splashActivitiesSet!!
            splashActivitiesSet!!.addAll(
                splashActivities!!.split(";".toRegex()).dropLastWhile { it.isEmpty() }
            )
        }
        return splashActivitiesSet!!
    }

    class Builder {
        private val config = PerformanceTraceConfig()

        fun enableAppMethodBeat(enable: Boolean): Builder {
            config.isAppMethodBeatEnable = enable
            return this
        }

        fun enableAnrTrace(enable: Boolean): Builder {
            config.isAnrEnable = enable
            return this
        }

        fun enableLunchTrace(enable: Boolean): Builder {
            config.isLunchTraceEnable = enable
            return this
        }

        fun enableCongestionTrace(enable: Boolean): Builder {
            config.isCongestionTraceEnable = enable
            return this
        }

        fun setIdleHandlerThreshold(threshold: Long): Builder {
            config.idleHandlerLagThreshold = threshold
            return this
        }

        fun setSplashActivities(activities: String): Builder {
            config.splashActivities = activities
            return this
        }

        fun build(): PerformanceTraceConfig {
            return config
        }
    }
}
