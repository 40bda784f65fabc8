/*
 * Calls one named method by reflection. It finds the method lazily on the first invoke, using the
 * runtime classes of that call's arguments, and caches it. prepare climbs from the class through
 * its superclasses until a lookup succeeds, and every entry point locks on the instance.
 */
package com.cloud.apm.common.reflect

import com.cloud.apm.common.log.CommonLog
import java.lang.reflect.Method

class ReflectMethod {

    private val methodName: String
    private val clazz: Class<*>
    private var method: Method? = null
    private var isDeclaredMethod = true

    @Throws(ClassNotFoundException::class)
    constructor(className: String, methodName: String) {
        clazz = Class.forName(className)
        this.methodName = methodName
    }

    constructor(clazz: Class<*>, methodName: String) {
        this.clazz = clazz
        this.methodName = methodName
    }

    @Synchronized
    private fun prepare(vararg args: Any) {
        // Once found, the method is reused for every later call whatever the arguments, and
        // updateMethodType no longer changes anything.
        if (method != null) return
        var currentClass: Class<*>? = clazz
        while (currentClass != null) {
            try {
                val paramsTypes = Array(args.size) { index -> args[index]::class.java }
                val method = if (isDeclaredMethod) {
                    currentClass.getDeclaredMethod(methodName, *paramsTypes)
                } else {
                    currentClass.getMethod(methodName, *paramsTypes)
                }
                method.isAccessible = true
                this.method = method
                return
            } catch (error: Exception) {
                CommonLog.debug(TAG, "ReflectMethod prepare fail: ${error.message}")
                // Each failed level is logged and the search moves up; if nothing matches, method
                // stays null, invoke returns null and the next call searches again.
                currentClass = currentClass.superclass
            }
        }
    }

    @Synchronized
    fun updateMethodType(isDeclared: Boolean): ReflectMethod {
        isDeclaredMethod = isDeclared
        return this
    }

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <Type> invoke(target: Any?, vararg args: Any): Type? {
        prepare(*args)
        // The cast is unchecked, so a wrong Type only shows up where the caller uses the result.
        return method?.invoke(target, *args) as Type?
    }

    companion object {
        private const val TAG = "ReflectMethod"
    }
}
