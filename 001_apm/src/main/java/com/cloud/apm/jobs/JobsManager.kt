package com.cloud.apm.jobs

/**
 * Handed to each service's registerJobs and to UpdateConfigTask; no service registers a job yet.
 */
class JobsManager
