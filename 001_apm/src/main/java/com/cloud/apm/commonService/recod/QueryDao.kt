/*
 * Declares the Room data-access interface for the record table, and Room generates its
 * implementation. DatabaseUtil obtains it once and calls it under its own lock. The count and
 * limited delete together keep the table within its cap, while insert, delete and the queries
 * serve the IDatabase operations.
 */
package com.cloud.apm.commonService.recod

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

/**
 * 描述：访问cachedLog数据库的dao
 */
@Dao
interface QueryDao {

    /**
     * 缓存日志数据类
     *
     * @param data 日志数据类，可变参数
     */
    @Insert
    fun insert(vararg data: RecordItem)

    @Delete
    fun delete(vararg data: RecordItem)

    @Update
    fun updateLog(vararg data: RecordItem)

    /**
     * 查询缓存日志数据库中的日志总数
     *
     * @return 日志总行数
     */
    @Query("SELECT COUNT(_id) FROM $tableName")
    fun getAllCount(): Long

    /**
     * 删除前limit条日志
     */
    @Query(
        "DELETE FROM APMCacheRecord WHERE _id IN" + " (SELECT _id FROM $tableName " +
                "LIMIT :limit OFFSET 0)"
    )
    /**
     * Removes at most limit rows; DatabaseUtil passes the overflow count so that after its insert
     * the table is back at the cap.
     */
    fun deleteByAscending(limit: Long)

    /**
     * 从缓存日志数据库中查询指定条数的日志
     *
     * @param limit 日志条数
     * @return 指定条数的日志列表
     */
    @Query("SELECT * FROM  $tableName LIMIT :limit")
    fun queryCachedLogsByInfo(limit: Long): List<RecordItem>?

    /**
     * 清空缓存日志数据库
     */
    @Query("DELETE FROM $tableName")
    fun deleteAllData()
}
