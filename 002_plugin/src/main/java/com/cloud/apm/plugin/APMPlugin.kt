/*
 * Gradle plugin entry point: on apply it checks for the Android application plugin, then passes
 * the android extension and project to the construct, traffic and trace services in that order.
 */
package com.cloud.apm.plugin

import com.android.build.gradle.AppExtension
import com.cloud.apm.plugin.tasks.construct.ConstructService
import com.cloud.apm.plugin.tasks.trace.TraceService
import com.cloud.apm.plugin.tasks.traffic.TrafficService
import com.cloud.apm.plugin.utils.APMPluginErrorException
import org.gradle.api.Plugin
import org.gradle.api.Project

class APMPlugin : Plugin<Project> {

    companion object {
        const val TAG = "APM-Plugin"
    }

    override fun apply(project: Project) {
        println("APMPlugin-${Const.PLUGIN_VERSION_NAME}-${Const.PLUGIN_VERSION_CODE} apply start!")
        // Checked first because the cast of the android extension below assumes an application
        // module.
        if (!project.plugins.hasPlugin(Const.ANDROID_APP_PLUGIN_NAME)) {
            throw APMPluginErrorException("Android Application plugin is required.")
        }
        val android = project.extensions.getByName("android") as AppExtension
        ConstructService().inject(android,project)
        TrafficService().inject(android, project)
        TraceService().inject(android, project)
    }
}
