/*
 * Decodes the longs that MethodAssistant records into MethodItem lists. structuredDataToStack
 * builds the list, filterStack trims it to a size, stackToBuilder writes it out and
 * getStackTreeKey names it by its costliest methods.
 */
package com.cloud.apm.services.performance.utils

import com.cloud.apm.services.exception.config.Const
import com.cloud.apm.services.performance.beans.MethodItem
import java.util.LinkedList
import java.util.TreeMap

/**
 * Turns MethodAssistant buffer data into a call list and prints it.
 */
object TraceDataUtils {

    interface IStructuredDataFilter {
        fun isFilter(during: Long, filterCount: Int): Boolean
        fun getFilterMaxCount(): Int
        fun fallback(stack: MutableList<MethodItem>, size: Int)
    }

    /**
     * ushr followed by the 20-bit mask drops bit 63, so the enters and exits of one method give
     * the same id.
     */
    private fun idOf(value: Long): Int = ((value ushr MethodAssistant.METHOD_ID_SHIFT) and 0xFFFFF).toInt()

    private fun timeOf(value: Long): Long = value and MethodAssistant.TIME_MASK

    /**
     * Pairs enters with exits into items in call order, parent before its children, depth 0
     * outermost. Exits with no enter are skipped; enters skipped by an exception are closed with
     * the exit that ends their caller. Enters still open at the end are closed at endTime when
     * isStrict, else dropped. A call right after one with the same id and depth is merged into it.
     */
    fun structuredDataToStack(buffer: LongArray, result: LinkedList<MethodItem>, isStrict: Boolean, endTime: Long) {
        // Buffer positions of enters not yet closed, innermost last. Its size is the depth of the
        // next item closed.
        val open = ArrayList<Int>()
        // Keyed by the enter's position, so values come out in call order.
        val items = TreeMap<Int, MethodItem>()
        fun close(exitTime: Long) {
            val pos = open.removeAt(open.size - 1)
            // Duration is exit time minus enter time, cut to Int.
            items[pos] = MethodItem(idOf(buffer[pos]), (exitTime - timeOf(buffer[pos])).toInt(), open.size)
        }
        for ((pos, value) in buffer.withIndex()) {
            if (value < 0) {
                open.add(pos)
                continue
            }
            val id = idOf(value)
            // Innermost open enter with this id; -1 means no match and the exit is skipped.
            // Example: open holds A at 0 and B at 1, and an exit of A at time 10 closes B at depth
            // 1, then A at depth 0, both ending at 10.
            val at = open.indexOfLast { idOf(buffer[it]) == id }
            while (at >= 0 && open.size > at) {
                close(timeOf(value))
            }
        }
        while (isStrict && open.isNotEmpty()) {
            close(endTime)
        }
        for (item in items.values) {
            val last = result.peekLast()
            // Example: two calls of method 7 at depth 1 in a row become one item, with appendData
            // adding the second duration. The last item already in result takes part too.
            if (last != null && last.methodId == item.methodId && last.depth == item.depth) {
                last.appendData(item.durTime.toLong())
            } else {
                result.add(item)
            }
        }
    }

    /**
     * Pass filterCount = 1, 2, … removes items the filter rejects, from the tail, until the stack
     * is down to targetCount; still larger after the last pass, the filter's fallback decides.
     */
    fun filterStack(stack: MutableList<MethodItem>, targetCount: Int, filter: IStructuredDataFilter) {
        var filterCount = 1
        while (stack.size > targetCount && filterCount <= filter.getFilterMaxCount()) {
            // Walks from the tail and stops removing once targetCount is reached, so earlier items
            // are kept.
            val iterator = stack.listIterator(stack.size)
            while (iterator.hasPrevious() && stack.size > targetCount) {
                if (filter.isFilter(iterator.previous().durTime.toLong(), filterCount)) {
                    iterator.remove()
                }
            }
            filterCount++
        }
        if (stack.size > targetCount) {
            filter.fallback(stack, stack.size)
        }
    }

    /**
     * One line per item in each builder; returns the largest item cost, 0 for an empty stack.
     */
    fun stackToBuilder(stack: List<MethodItem>, reportBuilder: StringBuilder, logcatBuilder: StringBuilder): Long {
        var maxCost = 0L
        for (item in stack) {
            reportBuilder.append(item).append('\n')
            logcatBuilder.append(item.printData()).append('\n')
            maxCost = maxOf(maxCost, item.durTime.toLong())
        }
        return maxCost
    }

    /**
     * Ids of the items costing at least FILTER_STACK_KEY_ALL_PERCENT of stackCost, joined with
     * "|"; the first item's id when none does, "" for an empty stack.
     */
    fun getStackTreeKey(stack: List<MethodItem>, stackCost: Long): String {
        if (stack.isEmpty()) return ""
        // The threshold is stackCost times that percentage, compared with each item's durTime.
        val key = stack.filter { it.durTime >= stackCost * Const.FILTER_STACK_KEY_ALL_PERCENT }
            .joinToString("|") { it.methodId.toString() }
        return key.ifEmpty { stack[0].methodId.toString() }
    }
}
