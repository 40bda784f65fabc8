/*
 * Pairs a java.util.TimerTask with its own Timer so the task can schedule itself. start runs block
 * again and again at a fixed interval. stop cancels and drops the Timer, and any later start then
 * does nothing.
 */
package com.cloud.apm.common.tasks

import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.jobs.IJobTask
import java.util.Timer

/**
 * 定时器任务封装，使用系统Timer进行执行
 *  [timeInterval]: 定时时间,以秒为单位
 *  [block]: Timer每次执行时的回调，也就是任务内容
 */
class TimerTask(private val timeInterval: Long,
                override val name: String,
                override val detail: String = "",
                private val block: () -> Unit = {}): java.util.TimerTask(), IJobTask {
    companion object {
        private const val TAG = "TimerTask"
    }
    private var timer: Timer? = Timer()

    override fun run() {
        CommonLog.info(TAG,"$name timer is triggering")
        block()
    }

    fun start() {
        // Seconds become milliseconds and serve as both first delay and period, e.g. 30 gives
        // 30000; the interval must be positive, since Timer rejects a non-positive period.
        val scheduleTime = timeInterval * 1000L
        timer?.schedule(this, scheduleTime, scheduleTime)
        CommonLog.info(TAG,"$name timer did schedule a time")
        CommonLog.debug(TAG,"schedule time is $scheduleTime")
    }

    fun isNeedRefresh(scheduledTime: Long): Boolean {
        // True when the new value differs from the current interval, unless the current one is -1,
        // e.g. current 30 and new 60 gives true.
        return timeInterval != -1L && timeInterval != scheduledTime
    }

    fun stop() {
        timer?.cancel()
        timer?.purge()
        timer = null
        CommonLog.info(TAG,"$name timer was already stop")
    }
}
