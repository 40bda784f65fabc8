/*
 * Collects device and process facts for the APM layer: brand, model and a summary string, a
 * persisted random device id, CPU model, ABI and core count, memory, disk and heap sizes, and the
 * app's CPU usage. Most values come from Build, ActivityManager, StatFs, Runtime or text under
 * /proc and /sys, parsed line by line. Values that do not change at runtime are cached, either
 * with synchronized lazy delegates or in private fields whose zero or empty value means "not
 * computed yet". getTotalMemory fills totalMemory, lowMemoryThreshold and memoryClass together.
 * CPU usage is measured by the nested CPURate object, which getCPURate picks by API level.
 */
package com.cloud.apm.common

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.Environment
import android.os.StatFs
import com.cloud.apm.DataManager
import com.cloud.apm.common.encrypt.EncryptUtil
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.common.storage.SharedPreUtils
import com.cloud.apm.common.transport.StreamUtil
import java.io.BufferedReader
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.util.UUID
import java.util.regex.Matcher
import java.util.regex.Pattern

object DeviceUtil {
    private const val TAG = "DeviceUtil"
    /**
     * Bytes per megabyte.
     */
    private const val MB = (1024 * 1024).toLong()
    /**
     * Zero marks the cached numeric fields below as not yet computed, so each getter treats a zero
     * value as a cache miss.
     */
    private const val INVALID = 0

    private const val MEMORY_FILE_PATH = "/proc/meminfo"
    private const val CPU_FILE_PATH_0 = "/sys/devices/system/cpu/"
    private const val CPU_FILE_PATH_1 = "/sys/devices/system/cpu/possible"
    private const val CPU_FILE_PATH_2 = "/sys/devices/system/cpu/present"

    /**
     * Set only by getTotalMemory, together with lowMemoryThreshold and memoryClass, all in MB.
     */
    private var totalMemory = INVALID.toLong()
    private var lowMemoryThreshold = INVALID.toLong()
    /**
     * Holds the result of getNumOfCores once it has run; that method never stores less than 1.
     */
    private var CPUCoreNumber = INVALID
    private var memoryClass = INVALID

    const val DEVICE_MACHINE = "machine"
    private const val DEVICE_MEMORY_FREE = "mem_free"
    private const val DEVICE_MEMORY = "mem"
    private const val DEVICE_CPU = "cpu_app"

    /**
     * 设备品牌信息, 如 vivo
     */
    val deviceBrand: String by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { buildDeviceBrand() }
    /**
     * 设备型号信息, 如 vivo x9s plus D
     */
    val deviceModel: String by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { buildDeviceModel() }
    /**
     * 格式: 品牌 型号/系统版本 系统名/应用版本 包名/SDK版本 APMSDK
     */
    val deviceInfo: String by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { buildDeviceInfo() }

    internal fun buildDeviceBrand():String{
        return Build.BRAND ?: "AndroidDevice"
    }
    internal fun buildDeviceModel():String{
        return Build.MODEL ?: ("AndroidDevice" + SystemUtil.version)
    }

    /**
     * Reads deviceBrand and deviceModel, so the first call also initializes those lazies; the four
     * groups are joined with "/" in a fixed order.
     */
    internal fun buildDeviceInfo():String {
        return listOf(
            "$deviceBrand $deviceModel",
            "${SystemUtil.version} ${SystemUtil.name}",
            "${ApplicationUtil.getAppVer()} ${ApplicationUtil.getPackageName()}",
            "${SDKUtil.version} ${SDKUtil.name}"
        ).joinToString("/")
    }

    /**
     * 设备唯一标识符
     */
    val uniqueDeviceIdentifier: String by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { getDeviceIdentify() }



    /**
     * The lazy stores its first result even when it is null, so a context that becomes available
     * later is never picked up here.
     */
    val context: Context? by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        DataManager.singleInstance.globalInfo.globalContext ?: ApplicationUtil.getApplication()
    }

    private fun generateUUID(): String {
        val uuid: String = UUID.randomUUID().toString()
        return uuid.toLowerCase()
    }
    /**
     * A lowercase UUID with its dashes removed, giving 32 hex characters.
     */
    fun generateUUIDNoDelimiter(): String {
        return generateUUID().replace("-", "")
    }
    /**
     * The preference key is the MD5 of a fixed text, so the same key is found on every launch.
     */
    private val cacheIdentifyKey: String by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { EncryptUtil.md5("CACHE_DEVICE_IDENTIFY_KEY") }
    /**
     * 1.如果sharepreference有存储，那么从sharepreference获取
     * 2.如果sharepreference没有存储，那么生成一个，再存储到sharepreference
     *
     */
    internal fun getDeviceIdentify() :String{
        // With no context it returns an empty id without touching storage, and
        // uniqueDeviceIdentifier then caches that empty value.
        val ctx=context?:return ""

        // A stored non-empty id wins, so the id stays stable across launches until the app's
        // preferences are cleared.
        var uuid = readLocalDeviceIdentify(ctx)
        if (uuid.isNotEmpty()) {
            return uuid
        }else {

            uuid = generateDeviceIdentify()
            saveDeviceIdentify(ctx, uuid)

            return uuid

        }


    }

    /**
     * 生成uuid
     *
     * @return
     */
    private fun generateDeviceIdentify(): String {
        // A random UUID is hashed with MD5, so the stored id is a hash of random data and carries
        // no device data.
        var uuid: String = generateUUIDNoDelimiter()
        uuid=EncryptUtil.md5(uuid)
        return uuid
    }

    /**
     * 从SharePreference里面获取uuid值
     *
     * @param context
     * @return
     */
    private fun readLocalDeviceIdentify(context: Context): String {
        return SharedPreUtils.getString(context, "apm\\_sp", cacheIdentifyKey, "")
    }

    /**
     * 把uuid存到SharePreference
     *
     * @param context
     * @param uuid
     * @return
     */
    private fun saveDeviceIdentify(context: Context, uuid: String): Boolean {
        // The return value does not reflect whether the write succeeded; it is true on every call.
        SharedPreUtils.putString(context, "apm\\_sp", cacheIdentifyKey, uuid)
        return true
    }

    fun getCPURate(): Double {
        val start = System.currentTimeMillis()
        // From API 26 (O) usage comes from parsing "top -n 1"; below that it is the ratio of this
        // process's jiffies to the total in /proc/stat.
        val cpuRate: Double = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CPURate.getCPURateForHighVersion()
        } else {
            CPURate.getCPURateForLowVersion()
        }

        CommonLog.debug(TAG, "getAppCpuRate cost: " + (System.currentTimeMillis() - start) + "ms,rate:" + cpuRate)

        return cpuRate
    }


    var CPUModel:String = ""
        get() {
            // After a non-empty value is found, the lookups below do not run again.
            if (field.isNotEmpty()){
                return field
            }else{
                field = getCPUModelFromCPUInfo()
                if (field.isEmpty()){
                    // Fallback chain: the cpuinfo Hardware value, then Build.BOARD, then the ABI
                    // name when the board is empty or "unknown".
                    field = Build.BOARD
                }
                if (field.isEmpty()||field=="unknown"){
                    field = cpuABI
                }
                return field
            }
        }
        private set

     private fun getCPUModelFromCPUInfo():String{
        var cpuModel = ""
        val cpuFilePath = "/proc/cpuinfo"
        try {
            FileUtil.readFile(File(cpuFilePath)) { reader ->
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    if (line!!.isEmpty()) continue
                    // The limit of 2 splits only at the first colon, so a value that contains
                    // colons stays whole in strArr[1].
                    val strArr = line!!.split(":\\s+".toRegex(), 2).toTypedArray()
                    // Only the "Hardware" key is taken, and the first match ends the scan; a
                    // missing key leaves cpuModel empty.
                    if (strArr.size >= 2 && "Hardware" == strArr[0].trim { it <= ' ' }) {
                        cpuModel = strArr[1]
                        break
                    }
                }
            }
        } catch (e: Exception) {
            // Read errors are logged and swallowed, so the caller gets an empty string and moves
            // to its fallbacks.
            CommonLog.debug(TAG, "get CPU model fail: ${e.message} ${e.printStackTrace()}")
        }
         return cpuModel
    }

     var cpuABI:String = ""
        get() {
            if (field.isNotEmpty()){
                return field
            }else{
                try {
                    // The getprop output is matched in order, so any text containing "x86"
                    // (including x86_64) maps to "x86", and anything unmatched maps to "armeabi".
                    field = FileUtil.readFile(Runtime.getRuntime().exec("getprop ro.product.cpu.abi").inputStream).let { abi ->
                        when{
                            abi.contains("x86") ->  "x86"
                            abi.contains("armeabi-v7a") -> "armeabi-v7a"
                            abi.contains("armeabi-v8a") -> "armeabi-v8a"
                            abi.contains("arm64-v8a") -> "arm64-v8a"
                            else -> "armeabi"
                        }
                    }
                }catch (e: java.lang.Exception){
                    // A failure to run getprop also yields "armeabi", so after the first call the
                    // field is never empty.
                    field = "armeabi"
                }
                return field
            }

        }
        private set

    /**
     * @return Total memory of the device in MB
     */
    fun getTotalMemory(context: Context): Long {
        // Below Jelly Bean nothing is ever stored, so every call falls through and returns 0.
        if (totalMemory != INVALID.toLong()) {
            return totalMemory
        }
        val start = System.currentTimeMillis()
        if (SystemUtil.apiVersion>= Build.VERSION_CODES.JELLY_BEAN) {
            val memInfo = ActivityManager.MemoryInfo()
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.getMemoryInfo(memInfo)
            // ActivityManager reports bytes; dividing by MB truncates, so 3,221,225,472 bytes
            // gives 3072.
            totalMemory = memInfo.totalMem / MB
            lowMemoryThreshold = memInfo.threshold / MB
            val maxHeap = Runtime.getRuntime().maxMemory()
            // Runtime reports Long.MAX_VALUE when the heap has no limit; the memory class from
            // ActivityManager is used then.
            if (maxHeap == Long.MAX_VALUE) {
                memoryClass = am.memoryClass
            } else {
                memoryClass = (maxHeap / MB).toInt()
            }
            CommonLog.debug(TAG, "getTotalMemory cost:" + (System.currentTimeMillis() - start) + ", total_mem: " + totalMemory +" LowMemoryThresold:"+lowMemoryThreshold +", Memory Class:" +maxHeap)
            return totalMemory
        }
        return totalMemory
    }

    fun getFreeMemory(context: Context): Long {
        var availMemory = 0L
        if (SystemUtil.apiVersion >= Build.VERSION_CODES.JELLY_BEAN ){
            val memInfo = ActivityManager.MemoryInfo()
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.getMemoryInfo(memInfo)
            // availMem is in bytes, like the /proc value after conversion, so both branches share
            // the final MB division.
            availMemory = memInfo.availMem
        }else{
            var bufferReader: BufferedReader? = null
            try {
                bufferReader = BufferedReader(
                    InputStreamReader(FileInputStream(MEMORY_FILE_PATH), "UTF-8"))
                var line: String? = bufferReader.readLine()
                while (line != null) {
                    val args: Array<String> = line.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // whitespace split drops the trailing space of the label
                    if (MEM_AVAILABLE.trim() == args[0]) {
                        // /proc/meminfo gives kB; "MemAvailable: 2048000 kB" becomes 2,097,152,000
                        // bytes and then 2000 MB on return.
                        availMemory = args[1].toInt() * 1024.toLong()
                        break
                    }
                    line = bufferReader.readLine()
                }
            } catch (e: java.lang.Exception) {
                // A read or parse error leaves availMemory at 0, so the caller sees 0 MB.
                CommonLog.debug(TAG, "[getAvailMemory] error! $e")
            } finally {
                StreamUtil.closeQuietly(bufferReader)
            }
        }
        return availMemory / MB
    }
    private const val MEM_AVAILABLE = "MemAvailable: "

    fun getTotalInternalDiskSize(): Long {
        val path = Environment.getDataDirectory()
        val stat = StatFs(path.path)
        // StatFs sizes are in bytes per block; 1,000,000 blocks of 4096 bytes give 4,096,000,000
        // bytes, or 3906 MB after truncation.
        val blockSize = stat.blockSizeLong
        val totalBlocks = stat.blockCountLong
        return totalBlocks * blockSize / MB
    }

    fun getAvailableInternalDiskSize(): Long {
        val path = Environment.getDataDirectory()
        val stat = StatFs(path.path)
        val blockSize = stat.blockSizeLong
        // Uses the blocks available to the app, which StatFs reports separately from the total
        // block count used above.
        val availableBlocks = stat.availableBlocksLong
        return availableBlocks * blockSize / MB
    }

    /**
     * 获取CPU核心数
     *
     * @return
     */
    fun getNumOfCores(): Int {
        // Only a positive cached count is reused, so a zero means the files are read again.
        if (CPUCoreNumber > 0) {
            return CPUCoreNumber
        }
        var coreNum = try {
            // Sources are tried in order, "possible", then "present", then counting cpuN
            // directories; each returns 0 when it gives nothing.
            var cores = getCoreNumsFromFile(CPU_FILE_PATH_1)
            if (cores == 0) {
                cores = getCoreNumsFromFile(CPU_FILE_PATH_2)
            }
            if (cores == 0) {
                cores = getCoreNumsFromCPUFiles(CPU_FILE_PATH_0)
            }
            cores
        } catch (e: Exception) {
            0
        }
        if (coreNum == 0) {
            // At least one core is always reported, even when every source fails.
            coreNum = 1
        }
        CPUCoreNumber = coreNum
        return coreNum
    }

    private fun getCoreNumsFromCPUFiles(path: String): Int {
        // A null from listFiles, such as for an unreadable directory, counts as 0.
        val cpus = File(path).listFiles(CPU_FILTER)
        return cpus?.size ?: 0
    }
    private val CPU_FILTER: FileFilter = FileFilter { pathname ->
        Pattern.matches("cpu[0-9]", pathname.name)
    }
    private fun getCoreNumsFromFile(file: String): Int {
        return try {
            val fileContents = FileUtil.readFile(file).trim()
            // Only a range starting at 0 is accepted: "0-7" gives substring "7" and 8 cores, while
            // a lone "0" or a list like "0-3,5" gives 0.
            if (fileContents.isNotEmpty() && Regex("0-[\\d]+$")
                    .matches(fileContents)
            ) {
                val num = fileContents.substring(2)
                num.toInt() + 1
            } else {
                0
            }
        } catch (e: IOException) {
            CommonLog.debug(TAG, "[getCoresFromFile] error! $e")
            0
        }
    }


    /**
     * 从内存中获取Dalvik使用了多大内存
     *
     * @return
     */
    fun getDalvikHeap(): Long {
        // Get memory used by dalvik
        val runtime = Runtime.getRuntime() // get Runtime instance
        // Used heap is the allocated Java heap minus its free part, truncated to whole MB.
        val used = runtime.totalMemory() - runtime.freeMemory()
        return used / MB
    }


    /**
     * 获取Native堆使用内存的大小
     */
    fun getNativeHeap(): Long {
        // Native allocations are read through Debug and reported in whole MB.
        return Debug.getNativeHeapAllocatedSize() / MB
    }


    fun getVmSize(): Long {
        val pid = ApplicationUtil.myProcessPid().toString()
        val statusStr = String.format("/proc/%s/status", pid )
        // -1 is returned when no VmSize value can be read, including when the file cannot be read
        // at all.
        var vmSize: Long = -1
        try {
            val fileContents = FileUtil.readFile(statusStr).trim()
            val statusSections: List<String> = fileContents.split("\n").dropLastWhile {
                it.isEmpty()
            }
            for (str in statusSections){
                if (str.startsWith("VmSize")) {
                    val p = Pattern.compile("\\d+")
                    val m = p.matcher(str)
                    if (m.find()) {
                        val memory = m.group()
                        // The status file gives kB, so "VmSize: 2097152 kB" yields 2048 MB.
                        vmSize = memory.toLong() / 1024
                        break
                    }
                }
            }
            // When no line starts with "VmSize", the first number on the thirteenth line is used
            // as the value.
            if (vmSize == -1L && statusSections.size > 12) {
                val p = Pattern.compile("\\d+")
                val m: Matcher = p.matcher(statusSections[12])
                if (m.find()) {
                    val memory = m.group()
                    vmSize = memory.toLong() / 1024
                }
            }
        } catch (e: java.lang.Exception) {
        }
        return vmSize
    }

    fun is64BitRuntime(): Boolean {
        // Build.CPU_ABI is the primary ABI of the build, so only three 64-bit names count as a
        // 64-bit runtime.
        val currentRuntimeABI: String? = Build.CPU_ABI
        return ("arm64-v8a".equals(currentRuntimeABI, ignoreCase = true)
                || "x86_64".equals(currentRuntimeABI, ignoreCase = true)
                || "mips64".equals(currentRuntimeABI, ignoreCase = true))
    }
    /**
     * 获取CPU使用率
     */
    object CPURate {
        fun getCPURateForHighVersion(): Double {
            return getCPURateTopN1()
        }

        fun getCPURateForLowVersion(): Double {
            var cpuRate = 0.0
            val cpuTime = getProcStatCPUTime()
            val appTime = getMyProcStatAPPTime()
            if (cpuTime != 0L) {
                // With 500 app jiffies out of 20,000 total the result is 2.5, a percent of all CPU
                // time since boot.
                cpuRate = appTime.toDouble() / cpuTime.toDouble() * 100f
            }
            return cpuRate
        }
        private fun getCPURateTopN1(): Double {
            return try {
                FileUtil.readFile(Runtime.getRuntime().exec("top -n 1").inputStream, "UTF-8") { reader ->
                    var useIndex = Int.MIN_VALUE
                    while (true) {
                        val line = reader.readLine() ?: break
                        val readline = line.trim { it <= ' ' }
                        if (readline.isEmpty()) {
                            continue
                        }
                        val tempIndex = getCPUIndex(readline)
                        if (tempIndex != Int.MIN_VALUE) {
                            useIndex = tempIndex
                            continue
                        }
                        // A row counts as this process's when it begins with the pid text; the
                        // trimming above lets a right-aligned pid match.
                        if (readline.startsWith(ApplicationUtil.myProcessPid().toString())) {
                            if (Int.MIN_VALUE == useIndex) {
                                continue
                            }
                            // The column index from the header must fall within the row's fields,
                            // otherwise the row is ignored and scanning goes on.
                            if(useIndex < cpuLineSplit(readline).size){
                                val params = cpuLineSplit(readline)
                                var cpu = params[useIndex]
                                if (cpu.endsWith("%")) {
                                    cpu = cpu.substring(0, cpu.lastIndexOf("%"))
                                }
                                // top reports usage over all cores, so "12%" on an 8-core device
                                // returns 1.5.
                                return@readFile cpu.toDouble() /  Runtime.getRuntime().availableProcessors()
                            }
                        }
                    }
                    // Reaching the end of output without a matching row yields 0.0, and a null
                    // result from readFile also becomes 0.0.
                    0.0
                } ?: 0.0
            } catch (e: java.lang.Exception) {
                CommonLog.debug(TAG, "get cpu Rate fail, error: $e")
                // Any failure to run or parse top falls back to the ratio of app jiffies to summed
                // core time.
                getIdleTimeCPURate()
            }
        }
        private fun getIdleTimeCPURate(): Double {

            var cpuRate = 0.0
            val cpuTime = getProcessPidCPUTime()
            val appTime = getMyProcStatAPPTime()
            if (cpuTime != 0.0) {
                // Divides this process's utime plus stime by the summed time_in_state values of
                // every core, as a percentage.
                cpuRate = appTime / cpuTime * 100.0
            }
            return cpuRate
        }

        private fun isCPUUsage(line: String): Boolean {
            return line.contains("CPU")
        }

        internal fun cpuLineSplit(line: String): Array<String> {
            return split(line, "\\s+")
        }
        private fun split(str: String?, rex: String?): Array<String> {
            return str!!.split(rex!!.toRegex()).toTypedArray()
        }
        /**
         * 取用CPU使用率索引
         *
         * @param line
         * @return
         */
        internal fun getCPUIndex(line: String): Int {
            // Lines without "CPU" are not headers, which lets the caller tell header lines from
            // process rows.
            if (!isCPUUsage(line)) {
                return Int.MIN_VALUE
            }
            val params = cpuLineSplit(line)
            // Returns the position of the first field containing "CPU", which is the column read
            // from the process rows.
            for (i in params.indices) {
                if (isCPUUsage(params[i])) {
                    return i
                }
            }
            return Int.MIN_VALUE
        }


        private fun getProcessPidCPUTime(): Double {

            /**
             * time_in_state就记录了每个频率下运行的时间，这里累加每个核心各频率下的运行时间。
             */
            var cpuTime = 0.0

            val coreNum = getNumOfCores()
            // Core files are visited from 0 to the core count minus 1; a core whose file cannot be
            // read is logged and contributes nothing.
            for (i in 0 until coreNum) {
                try {
                    val corePath =  "/sys/devices/system/cpu/cpu$i/cpufreq/stats/time_in_state"
                    FileUtil.readFile(File(corePath)){ reader ->
                        reader.readLines().forEach { line ->
                            if (line.isNotEmpty() ){
                                val cpuStats =line.split(" ").dropLastWhile { it.isEmpty() }
                                // Each time_in_state line holds a frequency and a time; only the
                                // second field, the time, is added.
                                cpuTime += cpuStats[1].toLong()
                            }
                        }
                    }
                } catch (e: java.lang.Exception) {
                    CommonLog.debug(TAG, "RandomAccessFile(cpu Stat) reader fail, error: $e")
                }
            }
            return cpuTime
        }


        private fun getMyProcStatAPPTime(): Long {
            var appStatFile: RandomAccessFile? = null
            var appStatString = ""
            var appTime: Long = 0
            try {
                appStatFile = RandomAccessFile("/proc/" + ApplicationUtil.myProcessPid() + "/stat", "r")
                appStatString = appStatFile.readLine()
                val appStats = appStatString.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
                // Zero-based fields 13 and 14 of /proc/<pid>/stat are the process's user and
                // system times in clock ticks.
                appTime = appStats[13].toLong() + appStats[14].toLong()
            } catch (e: java.lang.Exception) {
                CommonLog.debug(TAG, "RandomAccessFile(App Stat) reader fail, error: $e")
            } finally {
                StreamUtil.closeQuietly(appStatFile)
            }
            return appTime
        }

        private fun getProcStatCPUTime(): Long {
            var procStatFile: RandomAccessFile? = null
            var procStatString = ""
            var cpuTime: Long = 0
            try {
                procStatFile = RandomAccessFile("/proc/stat", "r")
                procStatString = procStatFile.readLine()
                val procStats = procStatString.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
                // The kernel pads the "cpu" label with two spaces, so a single-space split leaves
                // an empty field 1 and indices 2 to 8 are the first seven counters, from user to
                // softirq.
                cpuTime = procStats.filterIndexed { index, _ -> index in 2..8 }.map { it.toLong() }.reduce { acc, l -> acc + l }
            } catch (e: java.lang.Exception) {
                CommonLog.debug(TAG, "RandomAccessFile(Process Stat) reader fail, error: $e")
            } finally {
                StreamUtil.closeQuietly(procStatFile)
            }
            return cpuTime
        }
    }

}
