/*
 * Keeps at most one TimerTask per name in a concurrent map. updateTask replaces a stored task and
 * stops the older one, and stopTasks tears everything down. Starting a task is left to the caller.
 */
package com.cloud.apm.jobs

import com.cloud.apm.common.tasks.TimerTask
import java.util.concurrent.ConcurrentHashMap

/**
 * Timer tasks by name.
 */
class TimersManager {
    private val tasks = ConcurrentHashMap<String, TimerTask>()

    fun getTask(name: String): TimerTask? = tasks[name]

    /**
     * Stores [task] under its name and stops a different task stored there before. The new task
     * is not started here.
     */
    fun updateTask(task: TimerTask) {
        val old = tasks.put(task.name, task)
        // The identity check means that storing the same instance again does not stop it.
        if (old != null && old !== task) {
            old.stop()
        }
    }

    /**
     * Stops and removes every task: a stopped TimerTask cannot be scheduled again, so getTask
     * then returns null and the caller builds a new one.
     */
    fun stopTasks() {
        for (name in tasks.keys) {
            tasks.remove(name)?.stop()
        }
    }
}
