/*
 * Defines an unchecked exception holding an error message, error code and request id, which its
 * message property joins into one three-line text.
 */
package com.cloud.apm.common.exception

class ClientException : RuntimeException {
    /**
     * Gets errorMessage of the exception.
     *
     */
    var errorMessage: String? = null
        private set
    /**
     * Gets requestId of the exception.
     *
     */
    var requestId: String? = null
        private set
    /**
     * Gets errorCode of the exception.
     *
     */
    var errorCode: String? = null
        private set

    /**
     * Regular constructor.
     *
     */
    constructor()
    constructor(cause: Throwable?) : this(null, cause)
    /**
     * Code and request id default to Unknown here, and the four-argument constructor then
     * overwrites them, even with null.
     */
    constructor(errorMessage: String?, cause: Throwable?) : super(null, cause) {
        this.errorMessage = errorMessage
        errorCode = "Unknown"
        requestId = "Unknown"
    }

    constructor(errorMessage: String?, errorCode: String?, requestId: String?, cause: Throwable?) : this(errorMessage, cause) {
        this.errorCode = errorCode
        this.requestId = requestId
    }

    constructor(errorMessage: String?) : this(errorMessage, null)
    constructor(errorMessage: String?, errorCode: String?, requestId: String?) : this(errorMessage, errorCode, requestId, null)

    /**
     * trimIndent strips the blank first and last lines and the common indent. A null errorMessage
     * prints as null, while a null code or id prints empty; for example msg, E1, null gives "msg",
     * "[ErrorCode]: E1", "[RequestId]: ".
     */
    override val message: String get() {
        return """
             $errorMessage
             [ErrorCode]: ${errorCode ?: ""}
             [RequestId]: ${requestId ?: ""}
             """.trimIndent()
    }

    companion object {
        /**
         * Serial version identifier.
         */
        private const val SERIAL_VERSION_UID = 1870835486798448798L
    }
}
