package com.cloud.apm.jobs

import java.util.concurrent.ConcurrentHashMap

/**
 * Jobs registered by the services, by name.
 */
class JobsManager {
    private val jobs = ConcurrentHashMap<String, IJobTask>()

    fun addJob(job: IJobTask) {
        jobs[job.name] = job
    }

    fun getJob(name: String): IJobTask? = jobs[name]

    fun removeJob(name: String): IJobTask? = jobs.remove(name)
}
