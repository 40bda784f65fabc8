/*
 * Open base class that gives subclasses a mutable timestamp, defaulting to zero.
 */
package com.cloud.apm.commonService.recod

open class RecordContentItem {

    var timestamp: Long = 0
}
