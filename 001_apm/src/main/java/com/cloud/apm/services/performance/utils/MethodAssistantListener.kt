/*
 * Called over a copy of the set, so listeners may remove themselves.
 */
package com.cloud.apm.services.performance.utils

import android.app.Activity

/**
 * Notified by MethodAssistant when an activity window gains focus.
 */
interface MethodAssistantListener {
    fun onActivityFocused(activity: Activity)
}
