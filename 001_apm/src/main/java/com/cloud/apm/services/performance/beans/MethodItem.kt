/*
 * An aggregated call record for one method at one depth. count starts at 1, appendData adds each
 * further call and its cost, and the record prints as CSV or as a dot-indented line.
 */
package com.cloud.apm.services.performance.beans

class MethodItem(var methodId: Int, var durTime: Int, var depth: Int) {
    var count: Int = 1


    override fun toString(): String {
        return "$depth,$methodId,$count,$durTime"
    }

    fun appendData(cost: Long) {
        // The cost is narrowed with toInt(), so durTime holds the total in Int range only.
        count++
        durTime += cost.toInt()
    }

    fun printData(): String {
        val sb = StringBuffer()
        for (index in 0 until depth) {
            sb.append('.')
        }
        return "$sb$methodId $count $durTime"
    }

}
