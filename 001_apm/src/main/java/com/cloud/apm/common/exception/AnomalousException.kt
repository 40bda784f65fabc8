/*
 * Defines an unchecked exception that carries a separate error message and a trace id next to its
 * cause.
 */
package com.cloud.apm.common.exception

class AnomalousException : RuntimeException {
    /**
     * Gets errorMessage of the exception.
     *
     */
    var errorMessage: String? = null
        private set
    /**
     * Gets traceId of the exception.
     *
     */
    var traceId: String = ""
        private set

    constructor()
    /**
     * Throwable's own message stays null. Every constructor except the no-arg one ends here and
     * sets traceId to Unknown, which otherwise stays empty.
     */
    constructor(errorMessage: String?, cause: Throwable?) : super(null, cause) {
        this.errorMessage = errorMessage
        traceId = "Unknown"
    }

    constructor(errorMessage: String?) : this(errorMessage, null)
    constructor(cause: Throwable?) : this(null, cause)

    companion object {
        /**
         * Serial version identifier.
         */
        private const val SERIAL_VERSION_UID = 1870865486893448798L
    }
}
