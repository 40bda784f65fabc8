package com.cloud.apm.commonService.recod

/**
 * All calls swallow and log database errors instead of throwing.
 */
interface IDatabase {

    fun clearRecords()

    /**
     * 向数据库插入日志
     *
     * @param bean 日志数据类
     */
    fun insertRecord(vararg bean: RecordItem)

    /**
     * 从数据库删除日志
     *
     * @param bean 日志数据类
     */
    fun deleteRecord(vararg bean: RecordItem)


    /**
     * 查询数据库
     *
     * @param block 查询操作
     * @return 查询结果，失败时为null
     */
    fun <T> queryRecord(block: QueryDao?.() -> T): T?
}
