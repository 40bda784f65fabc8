/*
 * Runs Runnables on background ThreadPoolExecutors. Three single-thread queues (record, active,
 * report) are created lazily on first use. Other queues are registered by key through
 * addThreadQueue, and runTask reaches them by that key. runTask returns false when no queue has
 * been registered under the key. Every submission goes through prepareExecute, which turns an
 * executor exception into a false result.
 */
package com.cloud.apm.common.thread

import com.cloud.apm.common.log.CommonLog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ThreadQueue {
    private val executor: ThreadPoolExecutor

    companion object {
        private const val TAG = "APMThreadQueue"

        // save thread queue
        private val threadQueueMap = ConcurrentHashMap<String, ThreadQueue>()

        // thread queue for record thread
        private val recordThreadQueue by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ThreadQueue(1) }

        // thread queue for active thread
        private val activeThreadQueue by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ThreadQueue(1) }

        // thread queue for report thread
        private val reportThreadQueue by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ThreadQueue(1) }

        // add ThreadQueue
        @Synchronized
        fun addThreadQueue(key: String, size: Int = 1): ThreadQueue {
            // Synchronized so that two callers cannot both miss the lookup and create two queues
            // for one key. An existing key returns its old queue, and the new size is ignored.
            var threadQueue = getThreadQueue(key)
            if (threadQueue == null) {
                threadQueue = ThreadQueue(size)
                threadQueueMap[key] = threadQueue
            }
            return threadQueue
        }

        // get ThreadQueue
        private fun getThreadQueue(key: String): ThreadQueue? {
            return threadQueueMap[key]
        }

        // run task by key
        fun runTask(key: String, runnable: Runnable): Boolean {
            val threadQueue = getThreadQueue(key)
            return threadQueue?.prepareExecute(runnable) ?: false
        }

        // run active task
        fun runActiveTask(runnable: Runnable) {
            activeThreadQueue.prepareExecute(runnable)
        }

        // run record task
        fun runRecordTask(runnable: Runnable) {
            recordThreadQueue.prepareExecute(runnable)
        }

        // run report task
        fun runReportTask(runnable: Runnable) {
            reportThreadQueue.prepareExecute(runnable)
        }
    }

    private constructor(maxSize: Int) {
        // With a core size of 0, a worker thread starts when a task is queued and none is running.
        // Idle workers exit after 10000 ms, so an unused queue holds no threads.
        executor = ThreadPoolExecutor(
            0, maxSize, 10000, TimeUnit.MILLISECONDS,
            LinkedBlockingQueue<Runnable>(Int.MAX_VALUE)
        )
    }

    fun prepareExecute(runnable: Runnable): Boolean {
        var result = true
        try {
            // execute throws RejectedExecutionException when the executor is shut down or
            // saturated. That exception is caught below.
            executor.execute(runnable)
        } catch (exception: Exception) {
            result = false
            CommonLog.debug(TAG, "execute runnable Exception has happened!: $exception")
        }
        return result
    }
}
