/*
 * Keeps one process-wide handle to the Room record table. The DAO is opened lazily from the app's
 * global context. Every insert, delete and query through this object then runs inside
 * synchronized(DatabaseUtil). Before each insert the table is trimmed to a cap of 65536 rows.
 * Failures never reach callers: each path catches them, reports them through ErrorLog with the SQL
 * error code when there is one, and returns nothing or null.
 */
package com.cloud.apm.commonService.recod

import com.cloud.apm.DataManager
import com.cloud.apm.UserConfig
import com.cloud.apm.common.log.CommonLog
import com.cloud.apm.common.log.ErrorLog
import java.sql.SQLException

object DatabaseUtil : IDatabase {

    private const val TAG = "DatabaseUtil"

    /**
     * 数据库[QueryDao]对象，延时初始化
     */
    private val dataDao by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        runCatching {
            DataManager.singleInstance.globalInfo.globalContext?.run {
                val db = APMDatabase.getInstance(this)
                // Takes the same monitor as the insert, delete and query paths, then returns
                // straight out of lazy with the DAO.
                return@lazy synchronized(DatabaseUtil) {
                    db.getQueryDao().also {
                        CommonLog.info(TAG, "initDatabase was Complete")
                    }
                }
            }
        }.onFailure {
            if (it is SQLException) {
                ErrorLog.openDBError(it.message ?: "create Table Error", it.errorCode)
            } else {
                ErrorLog.openDBError(it.message ?: "openDB Error")
            }
        }
        null
    }

    @JvmOverloads
    fun buildRecord(
        type: String,
        content: String,
        file: String = "",
        userConfig: UserConfig? = null,
        timestamp: Long = 0
    ): RecordItem? {
        // A timestamp of 0, the default, is replaced by the current wall-clock time; the result is
        // null when type is empty.
        val time = if (timestamp == 0L) System.currentTimeMillis() else timestamp
        return RecordItem.Builder().setType(type).setFilePath(file).setContent(content)
            .setUid(userConfig?.uid ?: "").setTag(userConfig?.tag ?: "").setTimestamp(time)
            .build()
    }

    /**
     * 向数据库插入日志
     *
     * @param bean 日志数据类
     */
    private fun insertByInfo(vararg bean: RecordItem) {
        CommonLog.debug(TAG, "Insert ${bean.size} records into database.")
        runCatching {
            synchronized(this) {
                // A null DAO counts as zero rows. Example: 65530 stored plus 10 new is 65540,
                // which is over the cap, so 4 rows are deleted first and the table ends at 65536.
                val oldSize = dataDao?.getAllCount() ?: 0L
                // 超出容量删除旧日志
                if (oldSize + bean.size > 65536L) {
                    ErrorLog.lengthExceededDBError(65536L, bean.size.toLong(), TAG)
                    dataDao?.deleteByAscending(oldSize + bean.size - 65536L)
                }
                dataDao?.insert(*bean)
            }
        }.onFailure {
            if (it is SQLException) {
                ErrorLog.insertDBError(it.message ?: "insert DB Error", it.errorCode)
            } else {
                ErrorLog.insertDBError(it.message ?: "insert DB Error")
            }
        }
    }

    /**
     * 在同步块中执行查询
     *
     * @return 查询结果，失败时为null
     */
    private inline fun <T> queryByInfo(block: (QueryDao?) -> T): T? {
        runCatching {
            // The return inside the inlined lambda leaves queryByInfo with the block's result. The
            // final null is reached only after a failure, so a block that returns null itself
            // looks the same to callers.
            return synchronized(this) {
                block.invoke(dataDao)
            }
        }.onFailure {
            if (it is SQLException) {
                ErrorLog.selectDBError(it.message ?: "select DB Error", it.errorCode)
            } else {
                ErrorLog.selectDBError(it.message ?: "select DB Error")
            }
        }

        return null
    }

    /**
     * 在同步块中执行删除操作
     *
     * @param block 删除操作
     */
    private inline fun deleteByInfo(block: QueryDao?.() -> Unit) {
        runCatching {
            synchronized(this) {
                block.invoke(dataDao)
            }
        }.onFailure {
            if (it is SQLException) {
                ErrorLog.deleteDBError(it.message ?: "delete DB Error", it.errorCode)
            } else {
                ErrorLog.deleteDBError(it.message ?: "delete DB Error")
            }
        }
    }

    override fun clearRecords() {
        // The block runs with the DAO as its receiver, so a null DAO makes this and deleteRecord
        // do nothing.
        deleteByInfo { this?.deleteAllData() }
    }

    override fun insertRecord(vararg bean: RecordItem) {
        insertByInfo(*bean)
    }

    override fun deleteRecord(vararg bean: RecordItem) {
        deleteByInfo { this?.delete(*bean) }
    }

    override fun <T> queryRecord(block: QueryDao?.() -> T): T? {
        return queryByInfo(block)
    }
}
