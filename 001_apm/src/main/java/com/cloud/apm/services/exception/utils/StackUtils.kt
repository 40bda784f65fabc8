/*
 * Builds diagnostic text for crash and hang reports. It formats stack frames as "at ..." lines,
 * runs logcat in a child process, and reads /proc for the cgroup, the process priority and nice
 * value, and open file descriptors. StackBuilder keeps one buffer per section in call order, and
 * build() joins them and can also write the result to a file chosen earlier with logFile. The
 * ThreadStack classes snapshot a thread's stack when they are created and render it through
 * getStack. SimpleDeadLockDetector reads a thread dump one line at a time and then searches the
 * recorded lock waits for a cycle.
 */
package com.cloud.apm.services.exception.utils

import android.os.Build
import android.os.Looper
import android.system.Os
import android.text.TextUtils

import com.cloud.apm.common.ApplicationUtil
import com.cloud.apm.common.DeviceUtil
import com.cloud.apm.common.FileUtil
import com.cloud.apm.common.SystemUtil
import com.cloud.apm.common.exception.AnomalousException
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.services.performance.utils.MethodAssistant

import java.io.File
import java.io.RandomAccessFile
import java.nio.charset.Charset
import java.util.LinkedList
import java.util.regex.Pattern

object StackUtils {

    private const val TAG = "StackUtils"

    /**
     * Traces with fewer than 3 frames render as "". getStack also skips the first 3 frames and
     * ends its range at size - 3, so it drops 3 frames at each end.
     */
    private const val MIN_STACK_TRACE_LINE_NUM = 3

    /**
     * Each entry is compiled with toRegex and must match a whole class name, so ".*" covers every
     * class in that package and its subpackages.
     */
    val networkExcludeList =
        listOf(
            "com.cloud.apm.services.network.http.*"
        )

    fun getWholeStack(trace: Array<StackTraceElement>): String {
        return getWholeStack(trace, "")
    }

    /**
     * Unlike getStack, this keeps every frame from index 0 to the end and excludes nothing.
     */
    fun getWholeStack(trace: Array<StackTraceElement>?, preFixStr: String = ""): String {
        if (trace == null || trace.size < MIN_STACK_TRACE_LINE_NUM) {
            return ""
        }
        return getTraceLinesInfo(trace, preFixStr, 0, trace.size, emptyList())
    }

    fun getMainThreadStack(): String {
        val builder: StringBuilder = StringBuilder().append("\n")
        val threadStack = Looper.getMainLooper().thread.stackTrace
        for (stackTraceElement in threadStack) {
            builder.append("at ").append(stackTraceElement.toString())
                .append("\n")
        }
        // Renders a fresh snapshot of the main thread through getStack, so the first and last
        // three frames are left out.
        return getStack(Looper.getMainLooper().thread.stackTrace)
    }

    fun getStack(): String {
        // The snapshot begins inside this method; the overload below removes the first three
        // frames.
        val trace = Throwable().stackTrace
        return getStack(trace, emptyList())
    }

    fun getStack(trace: Array<StackTraceElement>?, excludeFiles: List<String> = emptyList()): String {
        return getStack(trace, "", Int.MIN_VALUE, excludeFiles)
    }

    /**
     * limit is an end index, not a frame count. For example, with 30 frames and limit 20 the range
     * is 3 until min(27, 20), which gives frames 3..19 (17 lines). Any negative limit, including
     * the Int.MIN_VALUE default, means no cap. A trace of exactly 3 frames gives an empty range
     * and returns "\n".
     */
    fun getStack(
        trace: Array<StackTraceElement>?,
        preFixStr: String = "",
        limit: Int,
        excludeFiles: List<String> = emptyList()
    ): String {
        var varLimit = limit

        if (trace == null || trace.size < MIN_STACK_TRACE_LINE_NUM) {
            return ""
        }

        if (varLimit < 0) {
            varLimit = Int.MAX_VALUE
        }

        return getTraceLinesInfo(
            trace,
            preFixStr,
            MIN_STACK_TRACE_LINE_NUM,
            (trace.size - MIN_STACK_TRACE_LINE_NUM).coerceAtMost(varLimit),
            excludeFiles
        )
    }

    fun readCgroup(): String {
        return FileUtil.readFile("/proc/self/cgroup")
    }

    /**
     * Output always starts with "\n", and each kept frame adds "prefix at frame\n". Exclusion
     * patterns are compiled again for every frame.
     */
    private fun getTraceLinesInfo(
        traces: Array<StackTraceElement>,
        preFixStr: String,
        startIndex: Int,
        endIndex: Int,
        excludeFiles: List<String>
    ): String {
        val builder = StringBuilder()
        builder.append("\n")
        for (index in startIndex until endIndex) {
            val trace: StackTraceElement = traces[index]
            val excluded = excludeFiles.any { it.toRegex().matches(trace.className) }
            if (excluded) {
                continue
            }
            builder.append(preFixStr).append("at ").append(trace.toString())
                .append("\n")
        }
        return builder.toString()
    }

    /**
     * Appends one logcat buffer to builder, headed by a line that shows the full command. That
     * header stays even if the process fails to start.
     */
    fun getLogcatByBufferName(
        pid: Int,
        builder: StringBuilder,
        bufferName: String,
        lines: Int,
        priority: Char
    ) {
        // VERSION_CODES.N is API 24. From that level on, logcat filters by pid itself.
        val withPid = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        val pidString = pid.toString()
        val pidLabel = ' ' + pidString + ' ' // ex. " 0 "
        val command: MutableList<String> = ArrayList()
        command.add("/system/bin/logcat")
        command.add("-b")
        command.add(bufferName)
        command.add("-d")
        command.add("-v")
        command.add("threadtime")
        command.add("-t")
        // Without --pid, 20% more lines are requested because other processes' lines are dropped
        // afterwards. For example, lines = 100 requests 120, and the count kept can be more or
        // less than 100.
        command.add((if (withPid) lines else (lines * 1.2).toInt()).toString())
        if (withPid) {
            command.add("--pid")
            command.add(pidString)
        }
        // "*:W", for example, keeps every tag at warning level or above.
        command.add("*:$priority")
        val commandArray = command.toTypedArray()
        builder.append("--------- log ").append(bufferName)
        builder.append(" (").append(TextUtils.join(" ", commandArray))
            .append(")\n")
        try {
            val process = ProcessBuilder()
                .command(command)
                .start()
            FileUtil.readFile(process.inputStream) { reader ->
                while (true) {
                    val line = reader.readLine() ?: break
                    // Without "--pid", keep only the lines of this process
                    if (!withPid && !line.contains(pidLabel)) {
                        continue
                    }
                    builder.append(line).append("\n")
                }
            }
            // Runs only after the output has been read to its end. If an exception occurs earlier,
            // the process is not destroyed here.
            process.destroy()
        } catch (e: Exception) {
            CommonLog.debug(
                TAG, "get logcat fail: " + e.message
            )
        }
    }

    /**
     * Returns [priority, nice] taken from fields 18 and 19 of /proc/<pid>/stat (indices 17 and 18
     * after splitting on single spaces). If the file is unreadable, has fewer than 19 fields or
     * does not parse, the sentinels Int.MIN_VALUE and Int.MAX_VALUE are returned.
     */
    fun getProcessPriority(pid: Int): IntArray { // priority, nice
        val name = String.format("/proc/%s/stat", pid)
        var priority = Int.MIN_VALUE
        var nice = Int.MAX_VALUE
        try {
            val content =
                FileUtil.readFile(name).trim { it <= ' ' }
            val args =
                " ".toRegex().split(content).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
            if (args.size >= 19) {
                priority = args[17].trim().toInt()
                nice = args[18].trim().toInt()
            }
        } catch (ignored: Exception) {
        }
        return intArrayOf(priority, nice)
    }

    /**
     * The counter is checked after each add, so up to maxCount + 1 entries come back. With 1024
     * that is 1025 entries, which is what fds() relies on to print its "......" marker.
     */
    fun getFds(maxCount: Int = 1024): List<String> {
        return try {
            val dir = File("/proc/self/fd")
            val fds = dir.listFiles { dir: File?, filename: String? ->
                TextUtils.isDigitsOnly(
                    filename
                )
            }
            var count = 0
            val list = ArrayList<String>()

            if (fds != null) {
                for (fd in fds) {
                    var path: String? = null
                    try {
                        // Os.readlink needs API 21 (LOLLIPOP); older devices fall back to
                        // canonicalPath.
                        path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            @Suppress("NewApi")
                            Os.readlink(fd.absolutePath)
                        } else {
                            fd.canonicalPath
                        }
                    } catch (ignored: Exception) {
                    }
                    // An unresolvable or empty link target is shown as "???". Each entry is the fd
                    // number and its path joined by a full-width colon.
                    if (!TextUtils.isEmpty(path)) {
                        path = path!!.trim { it <= ' ' }
                    } else {
                        path = "???"
                    }
                    list.add(fd.name + "：" + path)
                    if (++count > maxCount) {
                        break
                    }
                }
            }
            list
        } catch (ignored: Exception) {
            emptyList()
        }
    }


    /**
     * Because getStacks takes defaultLimit as its default argument, a call without a limit uses
     * each subclass's override. Int.MIN_VALUE is read by getStack as "no cap".
     */
    interface ThreadStack {
        val summary: String

        fun getStacks(limit: Int = defaultLimit): String
        val defaultLimit: Int
            get() = Int.MIN_VALUE

        val defaultPreFix: String
            get() = ""
    }

    abstract class ThreadStackAbstract(val thread: Thread) : ThreadStack {
        /**
         * Captured once at construction, so getStacks and summary both describe the thread as it
         * was then, not at the time of the call.
         */
        private val stackTrace = thread.stackTrace

        override fun getStacks(limit: Int): String {
            return getStack(
                stackTrace,
                defaultPreFix,
                limit,
                emptyList()
            )
        }

        /**
         * Only the top frame, or "" when the thread has no frames.
         */
        override val summary: String
            get() {
                val stackPrinter = StringBuilder()
                for (stackTraceElement in stackTrace) {
                    stackPrinter.append(stackTraceElement.toString())
                    break
                }
                return stackPrinter.toString()
            }
    }

    class MainThreadStack : ThreadStackAbstract(Looper.getMainLooper().thread) {
        override val defaultLimit: Int
            get() = Int.MAX_VALUE
    }

    /**
     * defaultLines is used as getStack's end index. For example, 30 frames give frames 3..19, not
     * 20 lines.
     */
    class OtherThreadStack(thread: Thread, private val defaultLines: Int = 20) : ThreadStackAbstract(thread) {
        override val defaultLimit: Int
            get() = defaultLines
    }


    /**
     * Each section method renders its text immediately into its own buffer and queues it. build()
     * concatenates the queued buffers into printer in the order the methods were called.
     */
    open class StackBuilder {

        private val printer: StringBuilder = StringBuilder()
        private val printers: ArrayList<StringBuilder> = ArrayList()
        /**
         * Read when a section is added, so setPrefix must be called before the sections it should
         * affect.
         */
        private var prefix = ""
        private var file: File? = null

        fun setPrefix(pre: String): StackBuilder {
            prefix = pre
            return this
        }

        /**
         * Resets only the joined output. The queued sections remain, so a later build() produces
         * them again. Without clear, a second build() also keeps the earlier text in front.
         */
        fun clear() {
            printer.clear()
        }

        /**
         * Starts with a blank line. A null head falls back to a line of 74 '=' characters.
         */
        fun header(head: String? = null): StackBuilder {
            val headerPrinter = StringBuilder()
            headerPrinter.append("\n")
                .append(head ?: defaultItem()).append("\n")
            printers.add(headerPrinter)
            return this
        }

        /**
         * Adds no newline before or after the text.
         */
        fun tail(tail: String? = null): StackBuilder {
            val tailPrinter = StringBuilder()
            tailPrinter.append(tail ?: defaultItem())
            printers.add(tailPrinter)
            return this
        }

        fun thread(thread: Thread, threadStack: String): StackBuilder {
            val threadPrinter = StringBuilder()
            // Each value appears in parentheses before the colon, for example "\t\tId(12): ". The
            // stack text follows unchanged.
            threadPrinter.append("$prefix [Thread]").append("\n")
                .append(String.format("$prefix\t\tId(%s): ", thread.id))
                .append("\n")
                .append(String.format("$prefix\t\tName(%s): ", thread.name))
                .append("\n")
                .append(String.format("$prefix\t\tstate(%s): ", thread.state))
                .append("\n")
                .append(threadStack).append("\n")

            printers.add(threadPrinter)
            return this
        }


        /**
         * Runs logcat synchronously once for each parameter, in list order, and blocks until each
         * one's output ends.
         */
        fun logcat(pid: Int, parameters: List<LogcatParameter>): StackBuilder {
            val logcatPrinter = StringBuilder()
            logcatPrinter.append("$prefix [Logcat]").append("\n")
            for (parameter in parameters) {
                getLogcatByBufferName(pid, logcatPrinter, parameter.bufferName, parameter.lines, parameter.priority)
            }
            logcatPrinter.append("\n")
            printers.add(logcatPrinter)
            return this
        }


        fun baseInfo(properties: Map<String, String>): StackBuilder {
            val baseInfoPrinter = StringBuilder()
            baseInfoPrinter.append("$prefix [Info]").append("\n")
            for ((key, value) in properties) {
                baseInfoPrinter.append("$prefix\t\t$key: ")
                    .append(value).append("\n")
            }
            printers.add(baseInfoPrinter)
            return this
        }

        fun status(isForeground: Boolean): StackBuilder {
            // If /proc cannot be read, the sentinels from getProcessPriority are printed.
            val processStat = getProcessPriority(ApplicationUtil.myProcessPid())
            val statusPrinter = StringBuilder()
            statusPrinter.append("$prefix [Status]").append("\n")
            statusPrinter.append("$prefix\t\tForeground: ").append(isForeground).append("\n")
            statusPrinter.append("$prefix\t\tPriority: ").append(processStat[0]).append("\tNice: ")
                .append(processStat[1]).append("\n")
            statusPrinter.append("$prefix\t\tis64BitRuntime: ").append(DeviceUtil.is64BitRuntime())
                .append("\n")
            printers.add(statusPrinter)
            return this
        }

        fun fds(): StackBuilder {
            val defaultMaxCount = 1024
            val fds =
                getFds(defaultMaxCount)
            val fdsPrinter = StringBuilder()
            fdsPrinter.append("$prefix [Fds]").append("\n")
            for (fd in fds) {
                fdsPrinter.append("fd $fd").append("\n")
            }
            // getFds returns at most 1025 entries, so a size above 1024 means the listing was cut
            // short. The count printed below is then 1025, not the real total.
            if (fds.size > defaultMaxCount) {
                fdsPrinter.append("    ......\n")
            }
            fdsPrinter.append("    (number of FDs: ").append(fds.size).append(")\n")

            printers.add(fdsPrinter)
            return this
        }

        fun memory(): StackBuilder {
            val memoryInfo = dumpMemory()
            val memoryPrinter = StringBuilder()
            memoryPrinter.append("$prefix [Memory]").append("\n")
            memoryPrinter.append("$prefix\t\tDalvikHeap: ").append(memoryInfo[0])
                .append("MB\n")
            memoryPrinter.append("$prefix\t\tNativeHeap: ").append(memoryInfo[1])
                .append("MB\n")
            memoryPrinter.append("$prefix\t\tVmSize: ").append(memoryInfo[2])
                .append("MB\n")
            printers.add(memoryPrinter)
            return this
        }

        /**
         * The directory is created now, not in build(). If resolving the file fails, file is null
         * and build() writes nothing.
         */
        fun logFile(dirPath: String, fileName: String): StackBuilder {
            file = getStackLogFile(dirPath, fileName)
            return this
        }

        /**
         * No separator or newline is added between items, so callers must include their own.
         */
        fun append(needPrefix: Boolean, vararg items: String): StackBuilder {
            val appendPrinter = StringBuilder()
            for (item in items) {
                if (needPrefix) {
                    appendPrinter.append("$prefix\t\t$item")
                } else {
                    appendPrinter.append(item)
                }
            }
            printers.add(appendPrinter)
            return this
        }


        fun trace(size: Long, key: String, stacks: String): StackBuilder {
            val tracePrinter = StringBuilder()
            tracePrinter.append("$prefix [Trace]").append("\n")
            // A size of 0 or less prints whether the method beater is not alive, so "close[true]"
            // means it has stopped.
            if (size > 0) {
                tracePrinter.append("$prefix\t\tStackKey: ").append(key)
                    .append("\n")
                tracePrinter.append(stacks)
            } else {
                tracePrinter.append(
                    String.format(
                        "method trace is close[%s].",
                        !MethodAssistant.getMethodBeater().isAlive()
                    )
                )
                    .append("\n")
            }
            printers.add(tracePrinter)
            return this
        }

        fun build(): String {
            for (section in printers) {
                printer.append(section.toString())
            }

            val result = printer.toString()

            file?.also { f ->
                try {
                    // "rws" writes content and metadata to the device on every write. A failure is
                    // only logged, and the text is still returned. A longer old file is cut to the
                    // new text.
                    val raf = RandomAccessFile(f, "rws")
                    val bytes: ByteArray = result.toByteArray(Charset.forName("UTF-8"))
                    // setLength runs after the write, so the file ends up holding exactly the
                    // bytes of result.
                    raf.use { it.write(bytes); it.setLength(bytes.size.toLong()) }
                } catch (e: Exception) {
                    CommonLog.debug(
                        TAG,
                        "write stacks to ${f.path} fail"
                    )
                }
            }
            return result
        }

        private fun dumpMemory(): LongArray {
            return longArrayOf(
                DeviceUtil.getDalvikHeap(),
                DeviceUtil.getNativeHeap(),
                DeviceUtil.getVmSize()
            )
        }


        /**
         * dirPath and fileName are joined with no separator, so dirPath must end with one: "/a/b/"
         * + "x.log" works, while "/a/b" + "x.log" gives "/a/bx.log". An exception while creating
         * the directory is rethrown, caught by the outer catch, and yields null.
         */
        private fun getStackLogFile(dirPath: String, fileName: String): File? {
            var logFile: File? = null
            try {
                val logPath = dirPath + fileName
                CommonLog.debug(
                    TAG, "will open log file :$logPath"
                )

                val dir = File(dirPath)
                try {
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                } catch (mkdirError: Exception) {
                    CommonLog.debug(
                        TAG,
                        "dir :$dir mkdir fail: ${mkdirError.message}"
                    )
                    throw AnomalousException(mkdirError)
                }
                CommonLog.debug(
                    TAG, "dir :$dir exist"
                )
                logFile = File(logPath)
            } catch (e: Exception) {
                CommonLog.debug(
                    TAG, "get log file fail: " + e.message
                )
            }
            return logFile
        }


        private fun defaultItem(): String {
            return "=".repeat(74)
        }

        interface LogcatParameter {
            val bufferName: String
            val lines: Int
            val priority: Char
        }

        companion object {

            /**
             * The three %s placeholders, in order, are crash type, crash time and kernel version,
             * and the caller fills them with String.format. The other values are read each time
             * this function is called.
             */
            fun dumperHeaderFmt(): String {
                return """Crash type: '%s'
 Crash time: '%s'
App ID: '${ApplicationUtil.getPackageName()}'
App version: '${ApplicationUtil.getAppVer()}'
Rooted: '${SystemUtil.isRootPrivilege}'
API level: '${SystemUtil.apiVersion}'
OS version: '${SystemUtil.version}'
Kernel version: '%s'
Manufacturer: '${Build.MANUFACTURER}'
Brand: '${DeviceUtil.deviceBrand}'
Model: '${DeviceUtil.deviceModel}'
Build fingerprint: '${Build.FINGERPRINT}'
ABI: '${DeviceUtil.cpuABI}'
"""
            }
        }
    }

    /**
     * Lines are fed in with parseLine, and hasDeadLock is called once at the end. Threads blocked
     * on a lock held by another thread become edges, from a thread id to the holder's id. A cycle
     * among those edges is reported as a deadlock, and the getters then describe that cycle.
     */
    class SimpleDeadLockDetector {

        companion object {

            private const val TAG = "SimpleDeadLockDetector"
        }

        private val defaultPeerId = Int.MIN_VALUE
        /**
         * Matches a block header such as `"main" prio=5 tid=1 Blocked`: group 1 is the name and
         * group 2 the tid. The line must end with a single word after the tid.
         */
        private val threadPattern: Pattern = Pattern.compile("^\"(.*?)\" .*? tid=(\\d+) \\w+$")
        /**
         * Matches a line such as `  - waiting to lock <0x1> (a java.lang.Object) held by thread
         * 12`: group 1 is the lock class and group 2 the holder's tid.
         */
        private val lockHeldPattern: Pattern = Pattern.compile("^  - .*?\\(a (.*?)\\) held by thread (\\d+)$")
        private val currentStringBuilder = StringBuilder()
        /**
         * Maps a tid to its node, and the node's peerId is the holder's tid. Only blocks that had
         * a "held by" line are stored, and a repeated tid replaces the earlier node.
         */
        private val threadsWaitingForHeldLock: MutableMap<Int, ThreadNode> = HashMap()
        /**
         * Used as the DFS path. After hasDeadLock returns true it holds exactly the cycle, in wait
         * order; otherwise it is empty.
         */
        private val waitingList = LinkedList<ThreadNode>()
        private var currentThreadInfoStarted: Boolean = false
        /**
         * This node is reused for blocks that never set peerId, and replaced by a fresh node only
         * once a block has been stored.
         */
        private var currentThreadInfo = ThreadNode()

        /**
         * visit is 0 before the search reaches the node, 1 while it is on the current DFS path,
         * and 2 once no cycle runs through it.
         */
        inner class ThreadNode {
            var threadId = 0
            var info = ""
            var lockObjCls = ""
            var peerId = defaultPeerId
            var visit = 0
        }

        /**
         * The cycle's start node. The last entry is the thread waiting on it. Both getters return
         * "" before a cycle has been found.
         */
        fun getLockHeldThread1Info(): String {
            if (waitingList.size == 0) {
                return ""
            }
            val threadId = waitingList[0].threadId
            return threadsWaitingForHeldLock[threadId]?.info ?: ""
        }

        fun getLockHeldThread2Info(): String {
            if (waitingList.size == 0) {
                return ""
            }
            val threadId = waitingList[waitingList.size - 1].threadId
            return threadsWaitingForHeldLock[threadId]?.info ?: ""
        }

        /**
         * Set only if the block for tid 1 contained a "held by" line.
         */
        var mainThreadInfo: String = ""
            private set

        /**
         * Returns the tids and lock classes of the cycle in the same order, using the nested Pair,
         * or (null, null) when no cycle was found.
         */
        fun getWaitingThreadsInfo(): Map.Entry<IntArray?, Array<String>?> {

            if (waitingList.size == 0) {
                return Pair(null, null)
            }

            val threadsId = IntArray(waitingList.size)
            var locksType = emptyArray<String>()
            for ((idx, threadNode) in waitingList.withIndex()) {
                threadsId[idx] = threadNode.threadId
                locksType = locksType.plus(threadNode.lockObjCls)
            }
            return Pair(threadsId, locksType)
        }

        /**
         * A blank line closes the current block. Lines before a matching header are ignored. After
         * a header, every non-empty line, including whitespace-only ones, is added to the block.
         */
        fun parseLine(line: String) {
            if (line.isEmpty()) {
                parseEndThreadInfo()
            } else if (!currentThreadInfoStarted) {
                parseNewThreadInfo(line)
            } else {
                parseStartedThreadInfo(line)
            }
        }

        fun hasDeadLock(): Boolean {
            // Feeds a blank line so that a dump without a trailing empty line still closes its
            // last block. visit marks are never reset, so a second call on the same detector
            // starts from the marks the first call left behind.
            parseLine("")
            return checkDeadLock()
        }

        private fun parseStartedThreadInfo(line: String) {
            val m = lockHeldPattern.matcher(line)
            // If a block has several "held by" lines, the last one wins.
            if (m.find()) {
                try {
                    currentThreadInfo.lockObjCls = m.group(1) ?: ""
                    // A tid too large for Int throws here. lockObjCls is then set but peerId keeps
                    // its value.
                    currentThreadInfo.peerId = m.group(2).toInt()
                } catch (e: Exception) {
                    CommonLog.debug(
                        TAG,
                        "parseStartedThreadInfo fail: $e"
                    )
                }
            }
            currentStringBuilder.append(line).append("\n")
        }

        private fun parseNewThreadInfo(line: String) {
            val m = threadPattern.matcher(line)
            if (!m.find()) {
                return
            }
            currentThreadInfoStarted = true
            // Discards the text of the previous block, which was either stored already or dropped
            // without a lock line.
            currentStringBuilder.setLength(0)
            currentStringBuilder.append(line).append("\n")

            try {
                // If parsing fails, the node keeps whatever threadId it held before.
                currentThreadInfo.threadId = m.group(2).toInt()
            } catch (e: Exception) {
                CommonLog.debug(
                    TAG,
                    "parseNewThreadInfo fail: $e"
                )
            }
        }

        private fun parseEndThreadInfo() {
            currentThreadInfoStarted = false
            // Requires peerId >= 0, so only blocks with a parsed "held by" line become nodes.
            if (currentStringBuilder.isNotEmpty() && currentThreadInfo.peerId >= 0) {
                val threadInfo = currentStringBuilder.toString()
                if (currentThreadInfo.threadId == 1) {
                    mainThreadInfo = threadInfo
                }
                currentThreadInfo.info = threadInfo
                threadsWaitingForHeldLock[currentThreadInfo.threadId] = currentThreadInfo
                currentThreadInfo = ThreadNode()
            }
        }

        private class Pair<F, S>(override var key: F, private var pairValue: S) : MutableMap.MutableEntry<F, S> {

            override val value: S
                get() = pairValue

            override fun setValue(newValue: S): S {
                pairValue = newValue
                return newValue
            }

            override fun toString(): String {
                return "Pair{" +
                        "f=" + key +
                        ", s=" + value +
                        '}'
            }
        }

        /**
         * Starts a DFS from every node not yet visited, in HashMap order. For example, A→B→C→B
         * gives the path [A, B, C]. C's peer B has visit 1, so B is returned and A is trimmed,
         * leaving [B, C].
         */
        private fun checkDeadLock(): Boolean {
            waitingList.clear()
            for (entry in threadsWaitingForHeldLock.entries) {
                val node = entry.value
                if (node.visit == 0) {
                    val cycleStart = dfsSearch(node)
                    if (cycleStart != null) {
                        while (waitingList.size > 0 && waitingList.first !== cycleStart) {
                            waitingList.removeFirst()
                        }
                        return true
                    }
                }
            }
            return false
        }

        // waitingList 链接的是闭环
        private fun dfsSearch(node: ThreadNode): ThreadNode? {
            // Each node has at most one outgoing edge, so the search follows a single chain. It
            // ends when the holder is not a stored node or when it reaches a node already seen.
            // Recursion depth equals the chain length.
            waitingList.addLast(node)
            node.visit = 1
            val peerNode = threadsWaitingForHeldLock[node.peerId]
            if (peerNode != null) {
                // visit 1 means the peer is on the current path, so the chain loops back to it. A
                // peer with visit 2 is known to lead to no cycle and is not followed.
                if (peerNode.visit == 1) return peerNode
                if (peerNode.visit == 0) {
                    val cycleStart = dfsSearch(peerNode)
                    if (cycleStart != null) return cycleStart
                }
            }
            // Marking the node done lets later roots skip this chain, and popping it keeps
            // waitingList equal to the current path.
            node.visit = 2
            waitingList.removeLast()
            return null
        }
    }
}
