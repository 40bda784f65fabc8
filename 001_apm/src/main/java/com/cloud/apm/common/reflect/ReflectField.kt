/*
 * Gives reflective read and write access to one named field, found against a class or a class
 * name. The lookup runs on first use and its result is cached. set and get both go through prepare
 * under the instance lock, so the lookup and each access are serialized per instance.
 */
package com.cloud.apm.common.reflect

import com.cloud.apm.common.log.CommonLog
import java.lang.reflect.Field

class ReflectField<T> {

    private val fieldName: String
    private val clazz: Class<*>
    private var field: Field? = null

    @Throws(ClassNotFoundException::class)
    constructor(className: String, fieldName: String) {
        // Class.forName runs here, so a wrong class name throws ClassNotFoundException at
        // construction rather than at first access.
        clazz = Class.forName(className)
        this.fieldName = fieldName
    }

    constructor(clazz: Class<*>, fieldName: String) {
        this.clazz = clazz
        this.fieldName = fieldName
    }

    /**
     * Walks up the superclass chain because getDeclaredField searches only one class. The field
     * found is cached; a missing field is looked up again on the next call.
     */
    @Synchronized
    private fun prepare(): Field {
        field?.let { return it }
        var currentClass: Class<*>? = clazz
        while (currentClass != null) {
            // Any exception moves the search to the superclass, not just NoSuchFieldException; a
            // SecurityException or a failing setAccessible is handled the same way.
            try {
                val field = currentClass.getDeclaredField(fieldName)
                field.isAccessible = true
                this.field = field
                return field
            } catch (error: Exception) {
                CommonLog.debug(TAG, "ReflectField prepare fail: ${error.message}")
                currentClass = currentClass.superclass
            }
        }
        throw NoSuchFieldException("$fieldName in ${clazz.name}")
    }

    /**
     * Throws when the field is missing or the write fails.
     */
    @Synchronized
    fun set(target: Any?, value: T?) {
        prepare().set(target, value)
    }

    /**
     * Throws when the field is missing or the read fails.
     */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun get(target: Any?): T? {
        // The cast is unchecked, so a mismatched T shows up only where the caller uses the
        // returned value.
        return prepare().get(target) as T?
    }

    companion object {
        private const val TAG = "ReflectField"
    }
}
