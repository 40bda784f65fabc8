/*
 * Makes the build fail early when the SDK's configuration file is missing from the app's main
 * assets or has the wrong shape. inject adds a task that runs check at execution time and makes
 * the task named by Const.getTaskName("true", "release") depend on it. check throws
 * APMPluginErrorException, which fails the build with a message.
 */
package com.cloud.apm.plugin.tasks.construct

import com.android.build.gradle.AppExtension
import com.cloud.apm.plugin.Const
import com.cloud.apm.plugin.utils.APMPluginErrorException
import groovy.json.JsonSlurper
import org.gradle.api.Project
import java.io.File

/**
 * The SDK starts only with [Const.APM_CONFIGURATION_FILE] in the app's assets: the task that
 * [Const.getTaskName] names depends on a check of that file.
 */
class ConstructService {

    companion object {
        const val TAG = "APM-Construct"

        /**
         * 配置文件检查任务
         */
        const val CHECK_TASK_NAME = "apmCheckConfiguration"

        /**
         * Checks that [Const.APM_CONFIGURATION_FILE] sits in one of [assetDirs] and reads as
         * `{"logLevel": "...", "config": {...}}`; throws [APMPluginErrorException] otherwise.
         */
        fun check(assetDirs: Collection<File>) {
            // The asset dirs are tried in order and the first one holding the file wins; if none
            // has it, the error lists them all.
            val file = assetDirs.map { File(it, Const.APM_CONFIGURATION_FILE) }.firstOrNull { it.isFile }
                ?: throw APMPluginErrorException("$TAG: ${Const.APM_CONFIGURATION_FILE} is missing from the app's assets $assetDirs; the SDK cannot start without it.")
            val json = try {
                JsonSlurper().parse(file)
            } catch (e: Exception) {
                throw APMPluginErrorException("$TAG: $file is not valid JSON: ${e.message}")
            }
            if (json !is Map<*, *> || json["logLevel"] !is String || json["config"] !is Map<*, *>) {
                throw APMPluginErrorException("$TAG: $file must be an object with a string \"logLevel\" and an object \"config\".")
            }
        }
    }

    fun inject(android: AppExtension, project: Project) {
        val checkTask = project.tasks.create(CHECK_TASK_NAME)
        // doLast reads the source sets when the task runs, after the build script has configured
        // them.
        checkTask.doLast { check(android.sourceSets.getByName("main").assets.srcDirs) }
        val taskName = Const.getTaskName("true", "release")
        // matching(...).all also applies to a task added later, so the dependency holds whatever
        // order the tasks are created in.
        project.tasks.matching { it.name == taskName }.all { it.dependsOn(checkTask) }
    }
}
