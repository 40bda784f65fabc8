/*
 * Collects a main-thread method trace into a fixed ring buffer. Instrumented code calls enter and
 * exit, and the first enter or onStart runs setup. setup allocates the buffer, starts a clock
 * thread, hooks ActivityThreadHandler and listens to LooperInterceptor so that each dispatch is
 * bracketed. status moves DEFAULT, READY, STARTED, STOPPED, and release ends it as EXPIRED_START
 * or OUT_RELEASE; only READY and STARTED record. Other code marks a position with maskIndex and
 * later copies everything written since with copyData.
 */
package com.cloud.apm.services.performance.utils

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.services.performance.config.Const
import com.cloud.apm.services.performance.interceptors.ILooperListener
import com.cloud.apm.services.performance.interceptors.LooperInterceptor

/**
 * Records main-thread method enters and exits, called from plugin bytecode, into a ring buffer.
 * One Long per call: bit 63 set for an enter, bits 62..43 the method id, bits 42..0 the uptime in
 * ms. The buffer is freed when the beater is not started within DEFAULT_RELEASE_BUFFER_DELAY.
 */
object MethodAssistant : IBeatLifecycle {

    private const val TAG = "MethodAssistant"

    internal const val METHOD_ID_SHIFT = 43
    /**
     * (1 shl 43) - 1 keeps the low 43 bits, so the stored time is the uptime in ms modulo 2^43.
     */
    internal const val TIME_MASK = (1L shl METHOD_ID_SHIFT) - 1

    @Volatile
    private var status = Const.METHOD_BEAT_STATUS_DEFAULT

    @Volatile
    private var buffer: LongArray? = null

    /** Next slot to write, and the number of writes so far; both written on the main thread only. */
    private var index = 0
    private var total = 0L

    /**
     * Coarse clock refreshed by the clock thread each cycle and at each dispatch start. record
     * stamps this value instead of calling uptimeMillis every time.
     */
    @Volatile
    private var currentTime = SystemClock.uptimeMillis()

    private val mainThread: Thread = Looper.getMainLooper().thread
    private val listeners = HashSet<MethodAssistantListener>()

    /**
     * Marks each main-looper dispatch with a METHOD_ID_DISPATCH enter and exit.
     */
    private val looperListener = object : ILooperListener {
        // Looper callbacks stop as soon as recording stops, before release unregisters this
        // listener.
        override fun isValid(): Boolean = isRecording()

        override fun onDispatchBegin(log: String?) {
            currentTime = SystemClock.uptimeMillis()
            enter(Const.METHOD_ID_DISPATCH)
        }

        override fun onDispatchEnd(log: String?, beginNs: Long, endNs: Long) {
            exit(Const.METHOD_ID_DISPATCH)
        }
    }

    /**
     * A position in the buffer. It is invalid once released, or once the ring has overwritten its
     * slot; copyData then gives an empty array.
     */
    class IndexRecord internal constructor(index: Int, internal val position: Long) {
        @Volatile
        var index: Int = index
            private set

        /** Idempotent. */
        fun release() {
            index = -1
        }
    }

    fun getMethodBeater(): MethodAssistant = this

    @JvmStatic
    fun enter(methodId: Int) {
        if (status == Const.METHOD_BEAT_STATUS_DEFAULT) {
            setup()
        }
        // Long.MIN_VALUE sets only bit 63, so enters are negative and exits (flag 0) are not.
        // TraceDataUtils tells them apart by sign.
        record(methodId, Long.MIN_VALUE)
    }

    @JvmStatic
    fun exit(methodId: Int) {
        record(methodId, 0L)
    }

    /**
     * Called from onWindowFocusChanged; not gated on status, launch tracing needs it after expiry.
     */
    @JvmStatic
    fun at(activity: Activity, isFocus: Boolean) {
        if (!isFocus) return
        val snapshot = synchronized(listeners) { listeners.toList() }
        for (listener in snapshot) {
            listener.onActivityFocused(activity)
        }
    }

    fun addListener(listener: MethodAssistantListener) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun removeListener(listener: MethodAssistantListener) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    /**
     * A record at the current write index; an invalid one (index -1) when not recording.
     */
    fun maskIndex(source: String): IndexRecord {
        if (!isRecording() || buffer == null) {
            CommonLog.verbose(TAG, "[maskIndex] %s: not recording", source)
            return IndexRecord(-1, 0)
        }
        return IndexRecord(index, total)
    }

    /**
     * What was written from start up to now, oldest first. Runs off the main thread while it
     * writes, so the result is a racy snapshot.
     */
    fun copyData(start: IndexRecord): LongArray {
        val buf = buffer
        val from = start.index
        // Example: with 100 slots, a record taken at index 95 and position 1000, and total now
        // 1010, count is 10 and head is min(10, 5) = 5, so buf[95..99] and then buf[0..4] are
        // copied. A count above the buffer size means the start slot was overwritten.
        val count = total - start.position
        if (buf == null || from < 0 || count <= 0 || count > buf.size) {
            return LongArray(0)
        }
        val data = LongArray(count.toInt())
        val head = minOf(data.size, buf.size - from)
        System.arraycopy(buf, from, data, 0, head)
        System.arraycopy(buf, 0, data, head, data.size - head)
        return data
    }

    @Synchronized
    override fun onStart() {
        if (status == Const.METHOD_BEAT_STATUS_DEFAULT) {
            // An app built without the plugin never calls enter.
            setup()
        }
        if (status == Const.METHOD_BEAT_STATUS_READY) {
            status = Const.METHOD_BEAT_STATUS_STARTED
            CommonLog.info(TAG, "[onStart] started")
        } else {
            CommonLog.warning(TAG, "[onStart] not started, status:$status")
        }
    }

    @Synchronized
    override fun onStop() {
        if (status == Const.METHOD_BEAT_STATUS_STARTED) {
            status = Const.METHOD_BEAT_STATUS_STOPPED
            CommonLog.info(TAG, "[onStop] stopped")
        } else {
            CommonLog.warning(TAG, "[onStop] not started, status:$status")
        }
    }

    @Synchronized
    fun forceStop() {
        // Unlike onStop, sets STOPPED from any status without checking it.
        status = Const.METHOD_BEAT_STATUS_STOPPED
        CommonLog.info(TAG, "[forceStop] stopped")
    }

    override fun isAlive(): Boolean = status == Const.METHOD_BEAT_STATUS_STARTED

    private fun isRecording(): Boolean =
        status == Const.METHOD_BEAT_STATUS_READY || status == Const.METHOD_BEAT_STATUS_STARTED

    private fun record(methodId: Int, flag: Long) {
        // Writes from other threads are dropped, so index and total have a single writer and need
        // no lock.
        if (Thread.currentThread() !== mainThread || methodId >= Const.METHOD_ID_MAX || !isRecording()) return
        val buf = buffer ?: return
        // Example: an enter of method 5 at time 1234 stores Long.MIN_VALUE or (5 shl 43) or 1234.
        buf[index] = flag or (methodId.toLong() shl METHOD_ID_SHIFT) or (currentTime and TIME_MASK)
        total++
        if (++index >= buf.size) index = 0
    }

    /**
     * One-time setup: buffer, clock thread, the ActivityThread hook and the looper listener.
     */
    @Synchronized
    private fun setup() {
        // Checked again under the lock because enter reads status without it.
        if (status != Const.METHOD_BEAT_STATUS_DEFAULT) return
        buffer = LongArray(Const.DEFAULT_BUFFER_SIZE)
        currentTime = SystemClock.uptimeMillis()
        // READY first: the hook takes its first index record right away.
        status = Const.METHOD_BEAT_STATUS_READY
        // A daemon thread, so it does not keep the JVM alive.
        Thread(::updateTime, Const.TIME_UPDATE_THREAD_NAME).apply { isDaemon = true }.start()
        ActivityThreadHandler.install()
        LooperInterceptor.register(looperListener)
        CommonLog.info(TAG, "[setup] ready")
    }

    /**
     * Clock thread body: refreshes currentTime until the buffer is released.
     */
    private fun updateTime() {
        // The deadline counts from setup, not from any onStart call.
        val expireAt = SystemClock.uptimeMillis() + Const.DEFAULT_RELEASE_BUFFER_DELAY
        while (true) {
            currentTime = SystemClock.uptimeMillis()
            // Past the deadline the buffer is freed unless started. While started the loop keeps
            // going, and after onStop it frees on the next cycle. A release that returns false
            // also keeps the loop going.
            if (currentTime >= expireAt && status != Const.METHOD_BEAT_STATUS_STARTED && release()) return
            Thread.sleep(Const.DEFAULT_TIME_UPDATE_CYCLE_MS)
        }
    }

    /**
     * Frees the buffer unless started: EXPIRED_START when never started, OUT_RELEASE after a stop.
     */
    @Synchronized
    private fun release(): Boolean {
        if (status == Const.METHOD_BEAT_STATUS_STARTED) return false
        status = if (status == Const.METHOD_BEAT_STATUS_READY) {
            Const.METHOD_BEAT_STATUS_EXPIRED_START
        } else {
            Const.METHOD_BEAT_STATUS_OUT_RELEASE
        }
        // With the buffer null, record returns early, copyData gives an empty array and maskIndex
        // gives an invalid record.
        buffer = null
        LooperInterceptor.unregister(looperListener)
        CommonLog.info(TAG, "[release] buffer freed, status:$status")
        return true
    }
}
