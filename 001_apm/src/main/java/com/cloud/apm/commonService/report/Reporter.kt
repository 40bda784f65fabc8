/*
 * Sends one batch to the report endpoint. uploadRequestData builds the URL from the user config
 * through ConfigHelper and rejects a null or empty result before any network work. postRequestData
 * then encodes the batch as a JSON array, lets ConfigHelper add headers to a POST request, and
 * hands it to TransportUtil. The response callback is passed through untouched, so its arguments
 * come from TransportUtil.
 */
package com.cloud.apm.commonService.report

import com.cloud.apm.UserConfig
import com.cloud.apm.common.exception.ClientException
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.common.transport.HttpMethodName
import com.cloud.apm.common.transport.Request
import com.cloud.apm.common.transport.TransportUtil

object Reporter {
    private const val TAG = "Reporter"

    /**
     * 上传一个logGroup的数据到服务
     */
    fun uploadRequestData(
        requestBodyData: RequestBodyData,
        userConfig: UserConfig,
        response: (Int?, String) -> Unit
    ) {
        CommonLog.info(TAG, "upload request start")
        val urlStr = ConfigHelper.createReportUrl(userConfig)
        CommonLog.debug(TAG, "upload request url is $urlStr")
        // Throws ClientException instead of invoking response, so callers must catch it; a null
        // URL gives the message "null is not a legal URL".
        if (urlStr.isNullOrEmpty()) {
            val errorMsg = urlStr + " is not a legal URL"
            CommonLog.warning(TAG, errorMsg)
            throw ClientException(errorMsg)
        }
        postRequestData(requestBodyData, userConfig, urlStr, response)
    }

    /**
     * 将日志分组数据转为json并以POST请求发送
     *
     * @param requestData 日志分组数据
     */
    private fun postRequestData(
        requestData: RequestBodyData,
        userConfig: UserConfig,
        urlStr: String,
        netResponse: (Int?, String) -> Unit
    ) {

        val postDataByteArray = ConvertUtil.convertReDataToByteArray(requestData)

        // 处理header头
        val request = ConfigHelper.buildHeader(
            Request.Builder().setURL(urlStr).setMethod(
                HttpMethodName.POST
            ).setBody(postDataByteArray), userConfig
        ).build()
        //net
        TransportUtil.request(request,netResponse)
    }

}
