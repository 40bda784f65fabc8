/*
 * Wraps a possibly null Class for reflective access: field and method hand out wrappers bound to
 * it, instance builds an object, and each of these returns null when the class is null.
 */
package com.cloud.apm.common.reflect

import java.lang.reflect.Constructor

class ReflectClass {

    private var clazz: Class<*>?

    constructor(clazz: Class<*>?) {
        this.clazz = clazz
    }

    @Throws(ClassNotFoundException::class)
    constructor(className: String) {
        clazz = Class.forName(className)
    }

    fun <FieldType> field(fieldName: String): ReflectField<FieldType>? {
        return if (clazz != null) ReflectField(clazz!!, fieldName) else null
    }

    fun method(methodName: String): ReflectMethod? {
        return if (clazz != null) ReflectMethod(clazz!!, methodName) else null
    }

    @Synchronized
    fun instance(isDeclared: Boolean = false, vararg args: Any): Any? {
        var result: Any? = null
        clazz?.let { clazz ->
            var constructor: Constructor<*>? = null
            // Parameter types are the exact runtime classes of the arguments, so a constructor
            // declared with a primitive or supertype parameter is not found, and the lookup throws
            // NoSuchMethodException.
            val paramType = Array(args.size) { index -> args[index]::class.java }
            // getDeclaredConstructor also finds non-public constructors of this class, while
            // getConstructor sees only public ones.
            constructor = if (isDeclared) {
                clazz.getDeclaredConstructor(*paramType)
            } else {
                clazz.getConstructor(*paramType)
            }
            constructor?.let { target ->
                target.isAccessible = true
                target.newInstance(*args).also { result = it }
            }
        }
        return result
    }

    fun currentClazz(): Class<*>? {
        return clazz
    }

    fun superClazz(): Class<*>? {
        return clazz?.superclass
    }

    companion object {
        private const val TAG = "ReflectClass"
    }
}
