/*
 * Holds the record table name used by RecordItem and QueryDao.
 */
@file:JvmName("QueryDaoKt")

package com.cloud.apm.commonService.recod

const val tableName = "APMCacheRecord"
