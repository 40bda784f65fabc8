package com.cloud.apm.plugin.utils

import org.gradle.api.GradleException

/**
 * 插件错误: fails the build or the task with a message for the app developer.
 */
class APMPluginErrorException(message: String) : GradleException(message)
