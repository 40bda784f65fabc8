/*
 * A device-resource snapshot that is serialized with Gson under short keys and carries the details
 * of one lag. Creating the Builder reads CPU rate, memory, disk and CPU model straight away. The
 * caller then chains the setters for link id, kind, stack and summary, and calls build().
 */
package com.cloud.apm.services.performance.beans

import com.cloud.apm.DataManager
import com.cloud.apm.common.DeviceUtil
import com.cloud.apm.commonService.recod.RecordContentItem
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CongestionBean : RecordContentItem() {
    @Expose
    @SerializedName("cu")
    var cpuUsed: Double = 0.0
    @Expose
    @SerializedName("mu")
    var memUsed: Long = 0
    @Expose
    @SerializedName("mf")
    var memFree: Long = 0
    @Expose
    @SerializedName("du")
    var diskUsed: Long = 0
    @Expose
    @SerializedName("df")
    var diskFree: Long = 0

    @Expose
    @SerializedName("lid")
    var linkId: String = ""

    @Expose
    @SerializedName("kd")
    var kind: String = ""

    @Expose
    @SerializedName("cpu")
    var cpu: String = ""

    @Expose
    @SerializedName("su")
    var summary: String = ""

    @Expose
    @SerializedName("sk")
    var stack: String = ""

    /**
     * The snapshot is taken when the Builder is constructed, not when build() is called, so a long
     * gap before build() leaves stale resource figures.
     */
    class Builder {
        private val bean: CongestionBean = CongestionBean()

        init {
            bean.cpuUsed = DeviceUtil.getCPURate()
            // Without a global context both memory values fall back to 0, so memUsed and memFree
            // are both 0.
            val totalMem = DataManager.singleInstance.globalInfo.globalContext?.let { DeviceUtil.getTotalMemory(it) } ?: 0L
            val freeMem = DataManager.singleInstance.globalInfo.globalContext?.let { DeviceUtil.getFreeMemory(it) } ?: 0L
            // Used memory is derived as total minus free. For example, a total of 8,000 and free
            // of 3,000 gives memUsed 5,000 and memFree 3,000.
            bean.memUsed = totalMem - freeMem
            bean.memFree = freeMem
            bean.diskFree = DeviceUtil.getAvailableInternalDiskSize()
            // Used disk is total minus available. For example, 64,000 total with 20,000 available
            // gives diskUsed 44,000.
            bean.diskUsed =
                DeviceUtil.getTotalInternalDiskSize() - DeviceUtil.getAvailableInternalDiskSize()
            bean.cpu = DeviceUtil.CPUModel
        }

        fun setLinkId(id: String): Builder {
            bean.linkId = id
            return this
        }

        fun setKind(kind: String): Builder {
            bean.kind = kind
            return this
        }

        fun setStacks(stack: String): Builder {
            bean.stack = stack
            return this
        }

        fun setSummary(summary: String): Builder {
            bean.summary = summary
            return this
        }

        /**
         * Every call returns the same bean instance, so a setter called after build() still
         * changes the bean already handed out.
         */
        fun build(): CongestionBean {
            return bean
        }
    }
}
