/*
 * Base for exception interceptors, holding the pieces they share for building reports. The
 * companion produces report text through StackUtils.StackBuilder. threadStackBuilder pads a header
 * and adds type, network status, extra properties, foreground state, memory and one thread's
 * stack, and traceStackBuilder appends method-trace data to that. Instances fix a link id and a
 * context at construction. The bean builders combine a formatted stack with CPU, memory and disk
 * readings, and makeStackTrace turns raw trace data into a trimmed method list.
 */
package com.cloud.apm.services.exception.interceptors

import android.content.Context
import com.cloud.apm.DataManager
import com.cloud.apm.common.ApplicationUtil
import com.cloud.apm.common.DeviceUtil
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.commonService.interceptor.Interceptor
import com.cloud.apm.services.exception.beans.ExceptionBean
import com.cloud.apm.services.exception.config.Const
import com.cloud.apm.services.exception.utils.StackUtils
import com.cloud.apm.services.performance.beans.MethodItem
import com.cloud.apm.services.performance.utils.TraceDataUtils
import java.util.LinkedList

abstract class ExceptionInterceptor : Interceptor () {
    /**
     * A fresh id for each interceptor instance, set once in init; the bean builders take their
     * link id as a parameter instead.
     */
    val mLinkId: String
    /**
     * Read once from the global info at construction, so a context set later is not seen here; it
     * may be null.
     */
    private val mContext: Context?
    companion object {
        private const val TAG = "ExceptionInterceptor"

        // Centers a title between '>' and '<' runs sized to a 74-character width. For example, a
        // 16-character title gets 29 marks on each side, 74 in total; an odd leftover is dropped,
        // so a 15-character title gives 73.
        private fun createHeader(title: String): String {
            val border = 74
            val left = (border - title.length) / 2
            val right = left
            val leftPart = ">".repeat(left)
            val rightPart = "<".repeat(right)
            // 构建最终的字符串
            val sb = StringBuilder()
            sb.append(leftPart)
            sb.append(title)
            sb.append(rightPart)

            return sb.toString()
        }

        fun traceStackBuilder(header: String?, type: String, isForeground: Boolean, threadInfo: ThreadParameter, traceInfo: TraceParameter, properties: HashMap<String, String> = HashMap(), prefix: String = ""): StackUtils.StackBuilder {
            // A null header defaults to text such as " maybe happens ANR(5200 ms)! " for type ANR
            // and traceCost 5200.
            val realHeader = createHeader(header?:String.format(" maybe happens %s(%s ms)! ", type, traceInfo.traceCost))
            // threadStackBuilder pads this header again, but at 73 or 74 characters that second
            // pass computes a left count of 0 and leaves it unchanged.
            return threadStackBuilder(realHeader, type, isForeground, threadInfo, properties, prefix).trace(traceInfo.traceSize, traceInfo.traceKey, traceInfo.traceStack)
        }

        fun threadStackBuilder(header: String?, type: String, isForeground: Boolean, threadInfo: ThreadParameter, properties: HashMap<String, String> = HashMap(), prefix: String = ""): StackUtils.StackBuilder {
            val realHeader = createHeader(header?:String.format(" happens a %s! ", type))
            val builder = StackUtils.StackBuilder()
            builder.setPrefix(prefix)
            // Map plus puts the caller's properties after the built-in entries, so a property
            // named type or network replaces the built-in value.
            return builder.header(realHeader).baseInfo(hashMapOf(
                "type" to type,
                "network" to ApplicationUtil.getNetworkStatus()
            ) + properties).status(isForeground).memory().thread(threadInfo.thread, threadInfo.threadStack)
        }
    }

    interface TraceParameter {
        val traceKey: String
        val traceStack: String
        val traceCost: Long
        val traceSize: Long
    }

    interface ThreadParameter {
        val thread: Thread
         val threadStack : String
    }

    init {
        mLinkId = DeviceUtil.generateUUIDNoDelimiter()
        mContext =  DataManager.singleInstance.globalInfo.globalContext
    };

    /**
     * Open so subclasses can supply another context; both bean builders read it through this
     * method.
     */
    open fun getContext(): Context? {
        return mContext
    }

    /**
     * kind defaults to a Java crash here and to a network error in buildErrorBean; otherwise the
     * two methods fill the same fields the same way.
     */
    fun buildExceptionBean(linkId: String, stacks: String, summary: String = "", kind: String = Const.CrashType.JAVA_CRASH): ExceptionBean {
        val exceptionBean = ExceptionBean()
        val context = getContext()
        exceptionBean.cpuUsed = DeviceUtil.getCPURate()
        // Without a context, both memory values fall back to 0, so memUsed and memFree are
        // reported as 0.
        val totalMemory: Long = if (context != null) DeviceUtil.getTotalMemory(context) else 0
        val freeMemory: Long = if (context != null) DeviceUtil.getFreeMemory(context) else 0
        // Used memory is total minus free; for example, 8000 total and 3000 free give memUsed
        // 5000.
        exceptionBean.memUsed = totalMemory - freeMemory
        exceptionBean.memFree = freeMemory
        exceptionBean.diskFree = DeviceUtil.getAvailableInternalDiskSize()
        exceptionBean.diskUsed = DeviceUtil.getTotalInternalDiskSize() - DeviceUtil.getAvailableInternalDiskSize()
        exceptionBean.linkId = linkId
        exceptionBean.summary = summary
        exceptionBean.stack = stacks
        exceptionBean.cpu = DeviceUtil.CPUModel
        exceptionBean.kind = kind
        return exceptionBean
    }

    fun buildErrorBean(linkId: String, stacks: String, summary: String = "", kind :String = Const.ErrorType.NETWORK_ERROR ) : ExceptionBean {
        val exceptionBean = ExceptionBean();
        val context = this.getContext();
        exceptionBean.cpuUsed = DeviceUtil.getCPURate();
        val totalMemory = if (context != null)  DeviceUtil.getTotalMemory(context) else 0L;
        val freeMemory = if (context != null) DeviceUtil.getFreeMemory(
            context
        ) else 0L;
        exceptionBean.memUsed = totalMemory - freeMemory;
        exceptionBean.memFree = freeMemory;
        exceptionBean.summary = summary;
        exceptionBean.diskFree = DeviceUtil.getAvailableInternalDiskSize();
        exceptionBean.diskUsed =
            DeviceUtil.getTotalInternalDiskSize() - DeviceUtil.getAvailableInternalDiskSize();
        exceptionBean.linkId = linkId;
        exceptionBean.stack = stacks;
        exceptionBean.cpu = DeviceUtil.CPUModel;
        exceptionBean.kind = kind;
        return exceptionBean;
    }

    /**
     * Returns an empty list for null or empty data. Otherwise TraceDataUtils converts the raw
     * longs into method items using endTime, then trims that list in place toward
     * Const.TARGET_EVIL_METHOD_STACK entries.
     */
    fun makeStackTrace(data: LongArray?, endTime: Long): LinkedList<MethodItem> {
        val stack = LinkedList<MethodItem>()
        if (data != null && data.isNotEmpty()) {
            TraceDataUtils.structuredDataToStack(data, stack, true, endTime)
            TraceDataUtils.filterStack(
                stack,
                Const.TARGET_EVIL_METHOD_STACK,
                object : TraceDataUtils.IStructuredDataFilter {
                    override fun getFilterMaxCount(): Int = Const.FILTER_STACK_MAX_COUNT

                    // An entry is filtered when its duration is below five times filterCount; for
                    // example, with filterCount 4, anything under 20 is filtered.
                    override fun isFilter(during: Long, filterCount: Int): Boolean {
                        return during < filterCount.toLong() * 5
                    }

                    // Only the list passed in is changed, and removals go through the iterator so
                    // the list can be modified while it is walked.
                    override fun fallback(stack: MutableList<MethodItem>, size: Int) {
                        CommonLog.debug(
                            TAG,
                            "[makeStackTrace] [fallback] size:" + size + " targetSize:30 stack:" + stack
                        )
                        // Drop everything past the first min(size, 30) items
                        var iterator = stack.listIterator(size.coerceAtMost(Const.TARGET_EVIL_METHOD_STACK))
                        while (iterator.hasNext()) {
                            iterator.next()
                            iterator.remove()
                        }
                    }
                }
            )
        }
        return stack
    }

    /**
     * Lays out an ANR report. The dumped thread stack fills the thread section, and the collected
     * method trace with its key, size and cost fills the trace section, under the default header
     * from traceStackBuilder.
     */
    fun buildAnrStack(
        thread: Thread,
        stack: StringBuilder,
        isForeground: Boolean,
        stackSize: Long,
        stackKey: String,
        dumpStack: String,
        stackCost: Long
    ):String {
        return traceStackBuilder(null, "ANR", isForeground, object : ThreadParameter {
            override val thread: Thread = thread
            override val threadStack = dumpStack
        }, object : TraceParameter {
            override val traceKey = stackKey
            // The StringBuilder is read into a string when this object is created, so any later
            // appends to it are left out of the report.
            override val traceStack = stack.toString()
            override val traceCost: Long = stackCost
            override val traceSize = stackSize
        }).build()
    }

}
