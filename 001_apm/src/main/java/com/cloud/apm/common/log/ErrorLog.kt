/*
 * Builds coded diagnostic messages for an APM SDK and hands them to HiLog, one public function per
 * failure kind. Each function pairs an ErrorCode constant with the matching ErrorDesc text, joins
 * them through errorMessageFormat into "code|description", and sends the result through
 * sendWarningMessage or sendErrorMessage. Parameter, configuration, SDK-state and database
 * problems are sent at warning level. Signature, file and network failures are sent at error
 * level. The functions keep no state and need no call order, so any caller can use them at any
 * time.
 */
package com.cloud.apm.common.log

import android.os.Build

object ErrorLog {
    /**
     * Used as the log tag whenever a caller omits the tag argument, so messages from different
     * callers share one tag unless each passes its own.
     */
    private const val TAG = "ErrorLog"
    /**
     * Used as the errorCode for every database function when the caller has no driver-specific
     * code, so such messages read "code=-100".
     */
    private const val DefaultDBErrorCode = -100
    /**
     * Prefix shared by every ErrorCode; because it is a compile-time constant, the nested
     * ErrorCode values can also stay const.
     */
    private const val errorKey = "APM"

    /**
     * 参数为空
     */
    fun nullError(param: String, tag: String = TAG) {
        // For example, nullError("appId") yields "APM.0001|appId is null." and sends it through
        // HiLog.w under the tag "ErrorLog".
        sendWarningMessage(tag, errorMessageFormat(ErrorCode.ERO0001, ErrorDesc.ERO0001(param)))
    }

    /**
     * 参数无效
     */
    fun invalidError(param: String, tag: String = TAG) {
        sendWarningMessage(tag, errorMessageFormat(ErrorCode.ERO0002, ErrorDesc.ERO0002(param)))
    }

    /**
     * 超过最大长度
     */
    fun lengthExceededError(param: String, maxValue: Number, tag: String = TAG) {
        sendWarningMessage(tag, errorMessageFormat(ErrorCode.ERO0003, ErrorDesc.ERO0003(param, maxValue)))
    }

    /**
     * 超过范围
     */
    fun valueRangeError(
        param: String,
        minValue: Number,
        maxValue: Number,
        tag: String = TAG
    ) {
        // The bounds are only written into the text, and nothing here compares them:
        // valueRangeError("rate", 0, 1) gives "APM.0004|The value of rate must be between 0 and
        // 1".
        sendWarningMessage(tag, errorMessageFormat(ErrorCode.ERO0004, ErrorDesc.ERO0004(param, minValue, maxValue)))
    }

    /**
     * 格式错误
     */
    fun patternMatchError(param: String, tag: String = TAG) {
        sendWarningMessage(tag, errorMessageFormat(ErrorCode.ERO0006, ErrorDesc.ERO0006(param)))
    }

    /**
     * 配置错误
     */
    fun configError(tag: String = TAG) {
        sendWarningMessage(tag, errorMessageFormat(ErrorCode.ERO0007, ErrorDesc.ERO0007))
    }

    /**
     * 不支持的区域
     */
    fun regionError(tag: String = TAG) {
        sendWarningMessage(tag, errorMessageFormat(ErrorCode.ERO0009, ErrorDesc.ERO0009))
    }

    /**
     * JSON转换错误
     */
    fun jsonConvertError(param: String, tag: String = TAG) {
        sendWarningMessage(tag, errorMessageFormat(ErrorCode.ERO0010, ErrorDesc.ERO0010(param)))
    }

    /**
     * TraceType错误
     */
    fun traceTypeError(tag: String = TAG) {
        sendWarningMessage(tag, errorMessageFormat(ErrorCode.ERO0011, ErrorDesc.ERO0011))
    }

    /**
     * SDK没有初始化
     */
    fun sdkUninitError(tag: String = TAG) {
        sendWarningMessage(tag, errorMessageFormat(ErrorCode.ERO0100, ErrorDesc.ERO0100))
    }

    /**
     * SDK被禁用
     */
    fun sdkDisabledError(tag: String = TAG) {
        sendWarningMessage(tag, errorMessageFormat(ErrorCode.ERO0101, ErrorDesc.ERO0101))
    }

    /**
     * SDK系统版本错误
     */
    fun systemVersionError(tag: String = TAG) {
        // The required level comes from the platform constant Build.VERSION_CODES.LOLLIPOP (21)
        // and not from the caller, so the message always states API 21.
        sendWarningMessage(tag, errorMessageFormat(ErrorCode.ERO0102, ErrorDesc.ERO0102(Build.VERSION_CODES.LOLLIPOP)))
    }

    /**
     * 打开数据错误
     */
    fun openDBError(error: String, errorCode: Number = DefaultDBErrorCode, tag: String = TAG) {
        // The database functions from here through commitTransactionDBError share one shape: the
        // caller's error text plus a code, for example openDBError("locked") gives "APM.0103|Open
        // database failed, code=-100 error=locked".
        sendWarningMessage(tag, errorMessageFormat(ErrorCode.ERO0103, ErrorDesc.ERO0103(error, errorCode)))
    }

    /**
     * 创建表错误
     */
    fun createTableDBError(error: String, errorCode: Number = DefaultDBErrorCode, tag: String = TAG) {
        sendWarningMessage(tag, errorMessageFormat(ErrorCode.ERO0104, ErrorDesc.ERO0104(error, errorCode)))
    }

    /**
     * 插入数据错误
     */
    fun insertDBError(error: String, errorCode: Number = DefaultDBErrorCode, tag: String = TAG) {
        sendWarningMessage(tag, errorMessageFormat(ErrorCode.ERO0105, ErrorDesc.ERO0105(error, errorCode)))
    }

    /**
     * 删除数据错误
     */
    fun deleteDBError(error: String, errorCode: Number = DefaultDBErrorCode, tag: String = TAG) {
        sendWarningMessage(tag, errorMessageFormat(ErrorCode.ERO0106, ErrorDesc.ERO0106(error, errorCode)))
    }

    /**
     * 查询数据错误
     */
    fun selectDBError(error: String, errorCode: Number = DefaultDBErrorCode, tag: String = TAG) {
        sendWarningMessage(tag, errorMessageFormat(ErrorCode.ERO0107, ErrorDesc.ERO0107(error, errorCode)))
    }

    /**
     * 关闭数据错误
     */
    fun closeDBError(error: String, errorCode: Number = DefaultDBErrorCode, tag: String = TAG) {
        sendWarningMessage(tag, errorMessageFormat(ErrorCode.ERO0108, ErrorDesc.ERO0108(error, errorCode)))
    }

    /**
     * 缩减数据库错误
     */
    fun reduceDBError(error: String, errorCode: Number = DefaultDBErrorCode, tag: String = TAG) {
        sendWarningMessage(tag, errorMessageFormat(ErrorCode.ERO0109, ErrorDesc.ERO0109(error, errorCode)))
    }

    /**
     * 开始事务错误
     */
    fun beginTransactionDBError(error: String, errorCode: Number = DefaultDBErrorCode, tag: String = TAG) {
        sendWarningMessage(tag, errorMessageFormat(ErrorCode.ERO0110, ErrorDesc.ERO0110(error, errorCode)))
    }

    /**
     * 提交事务错误
     */
    fun commitTransactionDBError(error: String, errorCode: Number = DefaultDBErrorCode, tag: String = TAG) {
        sendWarningMessage(tag, errorMessageFormat(ErrorCode.ERO0111, ErrorDesc.ERO0111(error, errorCode)))
    }

    /**
     * 数据库超出最大长度
     * @param maxValue 数据库最大限制
     * @param limit 准备删除的数据
     * @param tag 日志标签
     */
    fun lengthExceededDBError(maxValue: Number, limit: Number = 0, tag: String = TAG) {
        // limit defaults to 0, so lengthExceededDBError(1000) reports "will delete 0 records"; a
        // caller must pass the count it really removes, as in (1000, 50) giving "will delete 50
        // records before inserting."
        sendWarningMessage(tag, errorMessageFormat(ErrorCode.ERO0112, ErrorDesc.ERO0112(maxValue, limit)))
    }

    /**
     * 请求签名失败
     */
    fun signatureError(tag: String = TAG) {
        // From this function on, messages go through sendErrorMessage and not sendWarningMessage,
        // which separates request, file and network failures from the warning-level cases above.
        sendErrorMessage(tag, errorMessageFormat(ErrorCode.ERO0201, ErrorDesc.ERO0201))
    }

    /**
     * 文件写入错误
     */
    fun writeFileError(tag: String = TAG, desc: String) {
        // tag comes before desc and has a default, so a caller who wants the default tag must name
        // the argument, as in writeFileError(desc = "disk full").
        sendErrorMessage(tag, errorMessageFormat(ErrorCode.ERO0202, ErrorDesc.ERO0202(desc)))
    }

    /**
     * 文件读取错误
     */
    fun readFileError(tag: String = TAG, file: String, desc: String) {
        sendErrorMessage(tag, errorMessageFormat(ErrorCode.ERO0203, ErrorDesc.ERO0203(file, desc)))
    }

    /**
     * 网络相关（含错误码）
     */
    fun networkErrorWithCode(msg: String, errorCode: Number, tag: String = TAG) {
        // Carries a caller-supplied response code, for example networkErrorWithCode("timeout",
        // 504) gives "APM.0300|Request failed，response code=504，error=timeout.".
        sendErrorMessage(tag, errorMessageFormat(ErrorCode.ERO0300, ErrorDesc.ERO0300(msg, errorCode)))
    }

    /**
     * 错误信息
     * @param tag 错误 tag
     * @param message 错误消息
     */
    private fun sendErrorMessage(tag: String, message: String) {
        // This function and sendWarningMessage are the only places that reach HiLog, so changing
        // the logging backend means editing just these two.
        HiLog.e(tag, message)
    }

    /**
     * 警告信息
     * @param tag 错误 tag
     * @param message 错误消息
     */
    private fun sendWarningMessage(tag: String, message: String) {
        HiLog.w(tag, message)
    }

    /**
     * 错误信息格式化
     * @param code 错误码
     * @param desc 错误描述
     */
    private fun errorMessageFormat(code: String, desc: String): String {
        // The pipe separates code from text; because the description is not escaped, a pipe inside
        // a parameter also appears unchanged in the output.
        return "$code|$desc"
    }

    /**
     * 错误码
     */
    object ErrorCode {
        /**
         * Codes are grouped by leading digits: 00xx for argument, configuration and type problems,
         * 01xx for SDK state and database operations, 02xx for signing and file I/O, and 0300 for
         * network responses.
         */
        const val ERO0001 = "$errorKey.0001"
        const val ERO0002 = "$errorKey.0002"
        const val ERO0003 = "$errorKey.0003"
        const val ERO0004 = "$errorKey.0004"
        const val ERO0006 = "$errorKey.0006"
        const val ERO0007 = "$errorKey.0007"
        const val ERO0009 = "$errorKey.0009"
        const val ERO0010 = "$errorKey.0010"
        const val ERO0011 = "$errorKey.0011"
        const val ERO0100 = "$errorKey.0100"
        const val ERO0101 = "$errorKey.0101"
        const val ERO0102 = "$errorKey.0102"
        const val ERO0103 = "$errorKey.0103"
        const val ERO0104 = "$errorKey.0104"
        const val ERO0105 = "$errorKey.0105"
        const val ERO0106 = "$errorKey.0106"
        const val ERO0107 = "$errorKey.0107"
        const val ERO0108 = "$errorKey.0108"
        const val ERO0109 = "$errorKey.0109"
        const val ERO0110 = "$errorKey.0110"
        const val ERO0111 = "$errorKey.0111"
        const val ERO0112 = "$errorKey.0112"
        const val ERO0201 = "$errorKey.0201"
        const val ERO0202 = "$errorKey.0202"
        const val ERO0203 = "$errorKey.0203"
        const val ERO0300 = "$errorKey.0300"
    }

    /**
     * 错误描述
     */
    object ErrorDesc {
        /**
         * Descriptions that need runtime values are lambdas and the fixed ones are const strings,
         * so callers invoke the first kind, as in ErrorDesc.ERO0001(param), and pass the second
         * kind as it stands.
         */
        val ERO0001: (String) -> String = { param: String ->
            "$param is null."
        }
        val ERO0002: (String) -> String = { param: String ->
            "$param is invalid."
        }
        val ERO0003: (String, Number) -> String = { param: String, maxValue: Number ->
            "The length of $param exceeds the maximum value of $maxValue"
        }
        val ERO0004: (String, Number, Number) -> String = { param: String, minValue: Number, maxValue: Number ->
            "The value of $param must be between $minValue and $maxValue"
        }
        val ERO0006: (String) -> String = { param: String ->
            "$param doesn't match pattern."
        }
        const val ERO0007: String = "Invalid configuration parameters."
        const val ERO0009: String = "Unsupported region."
        val ERO0010: (String) -> String = { param: String ->
            "$param to JSON, convert error."
        }
        const val ERO0011: String = "Unsupported trace type."
        const val ERO0100: String = "The APMSDK is not initialized."
        const val ERO0101: String = "The APMSDK is disabled."
        /**
         * Takes the minimum API level as a Number; systemVersionError is the only caller shown,
         * and it supplies it.
         */
        val ERO0102: (Number) -> String = { param: Number ->
            "The APMSDK requires Android API $param or higher."
        }
        /**
         * The database descriptions take the error text first and the code second, yet print the
         * code first, so the argument order differs from the output order.
         */
        val ERO0103: (String, Number) -> String = { param: String, code: Number ->
            "Open database failed, code=$code error=$param"
        }
        val ERO0104: (String, Number) -> String = { param: String, code: Number ->
            "Create database table failed, code=$code error=$param"
        }
        val ERO0105: (String, Number) -> String = { param: String, code: Number ->
            "Insert into database failed, code=$code error=$param"
        }
        val ERO0106: (String, Number) -> String = { param: String, code: Number ->
            "Delete from database failed, code=$code error=$param"
        }
        val ERO0107: (String, Number) -> String = { param: String, code: Number ->
            "Select from database failed, code=$code error=$param"
        }
        val ERO0108: (String, Number) -> String = { param: String, code: Number ->
            "Close database failed, code=$code error=$param"
        }
        val ERO0109: (String, Number) -> String = { param: String, code: Number ->
            "Reduce database size failed, code=$code error=$param"
        }
        val ERO0110: (String, Number) -> String = { param: String, code: Number ->
            "Begin transaction failed, code=$code error=$param"
        }
        val ERO0111: (String, Number) -> String = { param: String, code: Number ->
            "Commit transaction failed, code=$code error=$param"
        }
        /**
         * Unlike the other database descriptions, both arguments here are numbers: the configured
         * record limit first, then the count to be deleted.
         */
        val ERO0112: (Number, Number) -> String = { param: Number, limit: Number ->
            "The count of database records exceeds the maximum value of $param，will delete $limit records before inserting."
        }
        const val ERO0201: String = "Request signature failed."
        val ERO0202: (String) -> String = { desc: String ->
            "Write to file failed. $desc"
        }
        val ERO0203: (String, String) -> String = { file: String, desc: String ->
            "Read file $file failed. $desc"
        }
        val ERO0300: (String, Number) -> String = { msg: String, code: Number ->
            "Request failed，response code=$code，error=$msg."
        }
    }
}
