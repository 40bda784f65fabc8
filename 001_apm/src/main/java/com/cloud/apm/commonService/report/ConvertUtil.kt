/*
 * Turns recorded items into upload payloads. convertDataToRequestList drops items with empty JSON
 * or a zero timestamp. It splits the rest into batches kept within 2 MiB of raw JSON where a
 * single item allows. buildRequestBodyData parses each item into a ReportItem and passes it to the
 * listener. convertReDataToByteArray then encodes a batch as one UTF-8 JSON array, while toHex and
 * compressContent are standalone byte helpers.
 */
package com.cloud.apm.commonService.report

import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.commonService.recod.RecordItem
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPOutputStream
import org.json.JSONObject

object ConvertUtil {

    private const val TAG = "ConvertUtil"

    /**
     * Gives two lowercase hex digits per byte; a byte of 10 yields "a", which is padded to "0a".
     */
    fun toHex(data: ByteArray): String {
        val sb = StringBuilder(data.size * 2)

        for (datum in data) {
            val b = datum.toInt()
            var hex = Integer.toHexString(b)
            if (hex.length == 1) {
                sb.append('0')
            } else if (hex.length == 8) {
                // negative bytes are sign-extended to 8 hex digits; keep the last two
                hex = hex.substring(6)
            }
            sb.append(hex)
        }
        return sb.toString().lowercase()
    }

    /**
     * 将上传的RequestBodyData转换为bytes 这里是json
     */
    fun convertReDataToByteArray(requestBodyData: RequestBodyData): ByteArray {
        val content = requestBodyData.contents
        // Each content is a JSON object string, so this builds one JSON array; an empty batch
        // gives "[]".
        val finalJson = content.joinToString(",", "[", "]")
        CommonLog.debug(TAG, "RequestBodyDataToJson : $finalJson")
        return convertBodyByteArray(finalJson)
    }

    /**
     * 转换body 体为字节数组
     */
    fun convertBodyByteArray(logJson: String): ByteArray {
        CommonLog.debug(TAG, "convertBodyByteArray logJson:  $logJson")
        return logJson.toByteArray(charset("UTF-8"))
    }

    /**
     * 压缩字节数组内容
     *
     * @return 压缩后的字节数组
     * @throws IOException
     */
    @JvmStatic
    fun compressContent(input: ByteArray?): ByteArray {
        val baos = ByteArrayOutputStream(1024)
        try {
            // use closes the stream, which writes the gzip trailer, before toByteArray runs; a
            // null input throws NullPointerException from !!, outside the IOException wrapping.
            GZIPOutputStream(baos).use { gzos -> gzos.write(input!!) }
        } catch (e: IOException) {
            throw IOException("compress error..", e)
        }
        return baos.toByteArray()
    }

    /**
     * 将被处理后的日志集合转为若干个请求体
     *
     * @param logList  日志集合
     * @param listener 数据监听
     * @return 请求体的集合
     */
    fun convertDataToRequestList(
        logList: List<RecordItem>,
        listener: IReporterListener
    ): List<RequestBodyData> {
        CommonLog.debug(TAG, "convert logs to Requests start, logList size :  " + logList.size)
        val batchedLogEvents: MutableList<RequestBodyData> = ArrayList()
        var sumSize = 0
        val orderedEvents: MutableList<RecordItem> = ArrayList()
        for (bean in logList) {
            if (bean.jsonContent.isEmpty() || bean.timestamp == 0L) {
                CommonLog.debug(TAG, "drop this data $bean")
                continue
            }
            val itemSize = bean.jsonContent.toByteArray(charset("UTF-8")).size
            // Flushes the batch before an item would push it past 2 MiB. A 3 MiB item arriving
            // first meets an empty batch, which yields null and adds nothing, so that item forms a
            // batch of its own.
            if (sumSize + itemSize > 1024 * 1024 * 2) {
                val logGroup = buildRequestBodyData(orderedEvents, listener)
                logGroup?.let { batchedLogEvents.add(it) }
                sumSize = 0
                // Clears in place; the built batch already holds new ReportItems, so it is
                // unaffected.
                orderedEvents.removeAll(orderedEvents)
            }
            sumSize += itemSize
            orderedEvents.add(bean)
        }
        if (orderedEvents.isNotEmpty()) {
            val logGroup = buildRequestBodyData(orderedEvents, listener)
            logGroup?.let { batchedLogEvents.add(it) }
        }
        return batchedLogEvents
    }

    /**
     * 生成Request body实体
     */
    private fun buildRequestBodyData(
        events: List<RecordItem>,
        listener: IReporterListener
    ): RequestBodyData? {
        CommonLog.debug(TAG, "buildRequestBodyData: $events")
        if (events.isEmpty()) {
            return null
        }
        return RequestBodyData(events.map { event ->
            val reportItem = ReportItem().apply {
                type = event.type
                timestamp = event.timestamp
                // Malformed JSON becomes an empty object instead of failing the whole batch.
                content = try {
                    JSONObject(event.jsonContent)
                } catch (e: Exception) {
                    CommonLog.debug(TAG, "jsonStr to JSONObject failed: ${e.message}")
                    JSONObject("{}")
                }
            }
            // The listener sees each item in input order before the batch is returned.
            listener.onDetectReportItem(reportItem)
            reportItem
        })
    }
}
