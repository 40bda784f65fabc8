/*
 * Declares the contract a monitoring service exposes: configuration, the start, stop and destroy
 * lifecycle, foreground notification, access to the Application, and registration with job and
 * timer managers.
 */
package com.cloud.apm.commonService

import android.app.Application
import com.cloud.apm.UserConfig
import com.cloud.apm.jobs.JobsManager
import com.cloud.apm.jobs.TimersManager

interface IService {
    fun setConfig(userConfig: UserConfig)

    fun start()

    fun stop()

    fun destroy()

    fun getTag(): String?

    fun onForeground(isForeground: Boolean)

    fun getApplication(): Application?

    fun registerTimers(timersManager: TimersManager)

    fun registerJobs(jobsManager: JobsManager)
}
