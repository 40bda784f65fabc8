/*
 * Wraps Android SharedPreferences to store and read simple values in named files, one set of files
 * per app. Each public method first checks the context and name. On bad input it logs through
 * logError, then returns a default or does nothing. Otherwise it opens the file through getSp,
 * which builds the real file name with getSpName. Writes end with apply, so they reach memory at
 * once and disk asynchronously. clearData removes keys or empties a file, and deleteSP removes the
 * file where the platform allows it.
 */
package com.cloud.apm.common.storage

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.text.TextUtils
import com.cloud.apm.common.log.ErrorLog

/**
 * SharedPreferences工具类
 *
 */
object SharedPreUtils {
    private const val TAG = "SharedPreToolsKit"

    private fun logError(msg: String) {
        ErrorLog.invalidError(msg, TAG)
    }

    /**
     * SP名字
     */
    private fun getSpName(context: Context, type: String): String {
        // Callers pass only the short name and the package name is appended, e.g. type "crash" in
        // package "com.demo" gives a name ending "_crash_com.demo".
        return "apm\\_sp_${type}_${context.packageName}"
    }

    /**
     * 获取sp
     */
    private fun getSp(context: Context, spName: String): SharedPreferences {
        return context.getSharedPreferences(getSpName(context, spName), Context.MODE_PRIVATE)
    }

    /**
     * 存储字符串
     */
    fun putString(context: Context?, spName: String, key: String, value: String) {
        // An empty value is accepted and stored; only a missing context, an empty file name or an
        // empty key stops the write.
        if (context == null || spName.isEmpty() || key.isEmpty()) {
            logError("context or spName or key")
            return
        }
        val sp = getSp(context, spName)
        val editor = sp.edit()
        editor.putString(key, value)
        editor.apply()
    }

    /**
     * 信息存储
     * @param context 上下文
     * @param spName sp文件的名字
     * @param objects key=val val=key 对象 键值对，需要key和value组合
     */
    fun putInfos(context: Context?, spName: String, vararg objects: Any) {
        if (context == null || TextUtils.isEmpty(spName)) {
            logError("context or spName")
            return
        }
        // Arguments must come in key, value pairs, so an empty or odd-length list is rejected;
        // this also keeps editorPutValue from reading past the end of the array.
        if (objects.isEmpty() || objects.size % 2 == 1) {
            logError("objects")
            return
        }
        editorPutValue(objects, context, spName)
    }

    /**
     * 按key、value成对写入，key不是String的一对跳过
     */
    private fun editorPutValue(objects: Array<out Any>, context: Context, name: String) {
        val sp = getSp(context, name)
        val editor = sp.edit()
        var index = 0
        // Each pass uses two slots: the key, then the value at the advanced index. A pair is
        // skipped silently when its key is not a String or its value is not String, Int, Long,
        // Boolean or Float. E.g. ("a", 1, 2, "b", "c", 3L) stores a=1 as Int and c=3 as Long and
        // skips the pair (2, "b").
        while (index < objects.size) {
            val key = objects[index++]
            if (key is String) {
                when (val value = objects[index]) {
                    is String -> editor.putString(key, value)
                    is Int -> editor.putInt(key, value)
                    is Long -> editor.putLong(key, value)
                    is Boolean -> editor.putBoolean(key, value)
                    is Float -> editor.putFloat(key, value)
                }
            }
            index++
        }
        editor.apply()
    }

    /**
     * 获取String
     * @param context 上下文
     * @param spName sp文件的名字
     * @param key key
     * @param defValue 默认的key的 value
     */
    fun getString(context: Context?, spName: String, key: String?, defValue: String): String {
        if (context == null || TextUtils.isEmpty(spName) || TextUtils.isEmpty(key)) {
            logError("context or spName or key")
            return defValue
        }
        val sp = getSp(context, spName)
        // The platform getter is declared nullable, so the elvis falls back to defValue to keep
        // the return non-null.
        return sp.getString(key, defValue) ?: defValue
    }

    /**
     * 获取Int
     * @param context 上下文
     * @param spName sp文件的名字
     * @param key key
     * @param defValue 默认的key的 value
     */
    fun getInt(context: Context?, spName: String, key: String?, defValue: Int): Int {
        if (context == null || TextUtils.isEmpty(spName) || TextUtils.isEmpty(key)) {
            logError("context or spName or key")
            return defValue
        }
        val sp = getSp(context, spName)
        // As with the other getters, a value stored under the key with a different type makes the
        // platform call throw ClassCastException instead of returning defValue.
        return sp.getInt(key, defValue)
    }

    /**
     * 获取Long
     * @param context 上下文
     * @param spName sp文件的名字
     * @param key key
     * @param defValue 默认的key的 value
     */
    fun getLong(context: Context?, spName: String, key: String?, defValue: Long): Long {
        if (context == null || TextUtils.isEmpty(spName) || TextUtils.isEmpty(key)) {
            logError("context or spName or key")
            return defValue
        }
        val sp = getSp(context, spName)
        return sp.getLong(key, defValue)
    }

    /**
     * 获取Boolean
     * @param context 上下文
     * @param spName sp文件的名字
     * @param key key
     * @param defValue 默认的key的 value
     */
    fun getBoolean(context: Context?, spName: String, key: String?, defValue: Boolean): Boolean {
        if (context == null || TextUtils.isEmpty(spName) || TextUtils.isEmpty(key)) {
            logError("context or spName or key")
            return defValue
        }
        val sp = getSp(context, spName)
        return sp.getBoolean(key, defValue)
    }

    /**
     * 删除指定的key的数据
     * @param context 上下文
     * @param spName sp文件的名字
     * @param keys 删除keys的数据,如果数据不在文件中，则不删除
     */
    fun clearData(context: Context?, spName: String, vararg keys: String) {
        if (context == null || TextUtils.isEmpty(spName)) {
            logError("context or spName")
            return
        }
        val sp = getSp(context, spName)
        val editor = sp.edit()
        if (keys.isEmpty()) {
            //如果没有指定数据,清空文件中的数据
            editor.clear()
            editor.apply()
        } else {
            // Only keys present in the file are removed, and apply runs only when at least one was
            // removed, so naming only absent keys writes nothing.
            var removeFlag = false
            for (key: String in keys) {
                if (sp.contains(key)) {
                    removeFlag = true
                    editor.remove(key)
                }
            }
            if (removeFlag) editor.apply()
        }
    }

    /**
     * 删除sp
     * @param context 上下文
     * @param spName sp文件的名字
     */
    fun deleteSP(context: Context?, spName: String): Boolean {
        if (context == null || TextUtils.isEmpty(spName)) {
            logError("context or spName")
            return false
        }
        // From API 24 the file itself is deleted and the platform result is returned; older
        // versions only clear its contents and always return true.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.deleteSharedPreferences(getSpName(context, spName))
        } else {
            clearData(context, spName)
            true
        }
    }
}
