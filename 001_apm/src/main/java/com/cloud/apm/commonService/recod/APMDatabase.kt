/*
 * Room database that stores RecordItem rows in the file apm_sdk_caches.db at schema version 1, and
 * exposes them through QueryDao.
 */
package com.cloud.apm.commonService.recod

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * 数据库
 */
@Database(
    entities = [RecordItem::class], version = 1, exportSchema = false
)
abstract class APMDatabase : RoomDatabase() {
    companion object {
        private const val DATABASE = "apm_sdk_caches.db"

        fun getInstance(context: Context): APMDatabase {
            val instance: APMDatabase by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
                Room.databaseBuilder(context, APMDatabase::class.java, DATABASE)
                    .addMigrations().build()
            }
            return instance
        }
    }

    /**
     * DAO through which the cached records are counted and queried.
     */
    abstract fun getQueryDao(): QueryDao
}
