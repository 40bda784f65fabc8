/*
 * Declares the two read-only strings every job provides: a name and a description.
 */
package com.cloud.apm.jobs

/**
 * A named job with a free-text description.
 */
interface IJobTask {
    val name: String
    val detail: String
}
