package com.cloud.apm.common.log

/**
 * 日志打印适配器
 */
interface LogAdapter {
    /**
     * 初始化log打印属性
     *
     * @param priority 日志级别
     */
    fun init(priority: Int, moduleName: String?)

    /**
     * 判断当前log等级是否开启
     *
     * @param priority 日志级别
     * @return 该级别是否可打印
     */
    fun isLoggable(priority: Int): Boolean

    /**
     * 关闭日志打印
     */
    fun disableLog()

    /**
     * 打印日志
     */
    fun println(priority: Int, tag: String?, msg: String?)

    /**
     * 输出Log
     */
    fun println(priority: Int, tag: String?, errorCode: String?, msg: String?)
}
