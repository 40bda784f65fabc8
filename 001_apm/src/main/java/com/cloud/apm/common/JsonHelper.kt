package com.cloud.apm.common

import com.cloud.apm.common.log.CommonLog
import com.google.gson.Gson
import com.google.gson.GsonBuilder

object JsonHelper {

    private const val TAG: String = "JsonHelper"

    private val toJsonGson: Gson by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        GsonBuilder()
            .serializeNulls()
            .excludeFieldsWithoutExposeAnnotation()
            .create()
    }

    private val fromJsonGson: Gson by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        GsonBuilder()
            .serializeNulls()
            .create()
    }

    /**
     * Serializes an object into JSON
     *
     * @param any object needs to be serialized
     * @return json string
     */
    fun toJson(any: Any): String {
        // Serialization errors are logged and "" is returned.
        var jsonStr: String = ""
        try {
            jsonStr = toJsonGson.toJson(any)
        } catch (e: Throwable) {
            CommonLog.debug(TAG, "json serialize failed ${e.message}")
        }

        return jsonStr
    }

    /**
     * Json string to map.
     *
     * @param json Json object.
     * @param <T>  Type param.
     * @return Hash map.
     */
    fun <T> jsonToMap(json: String): HashMap<String, T> {
        // T is erased, so values come back as Gson's default types whatever T is. A failure or
        // null result gives an empty map.
        return jsonToObject(json, HashMap<String, T>().javaClass) ?: HashMap()
    }

    /**
     * 反序列化  转换为指定的对象
     *
     * @param json     JsonObject.
     * @param classOfT ClassOfObject.
     * @param <T>      Type param.
     * @return Object.
     */
    fun <T> jsonToObject(json: String, classOfT: Class<T>): T? {
        try {
            return fromJsonGson.fromJson(json, classOfT)
        } catch (e: Throwable) {
            CommonLog.debug(TAG, "json deserialize to $classOfT fail: ${e.message}")
            return null
        }

    }
}
