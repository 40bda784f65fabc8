/*
 * Defines one row of the record table as a Room entity, plus a Builder that
 * DatabaseUtil.buildRecord uses to create new rows. Builder-made items never set _id, so the
 * database assigns it on insert. The jsonContent property is stored in the column named content
 * and file in the column named path. Builder.build rejects an empty type by returning null, and
 * every other field may stay empty or zero.
 */
package com.cloud.apm.commonService.recod

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.cloud.apm.common.log.CommonLog

@Entity(tableName = tableName)
class RecordItem {

    /**
     * Left null for new records; as an INTEGER primary key, SQLite fills it with a rowid when null
     * is inserted.
     */
    @PrimaryKey
    @ColumnInfo(name = "_id", typeAffinity = ColumnInfo.INTEGER)
    var _id: Int? = null

    @ColumnInfo(name = "type", typeAffinity = ColumnInfo.TEXT)
    var type: String = ""

    @ColumnInfo(name = "path", typeAffinity = ColumnInfo.TEXT)
    var file: String = ""

    @ColumnInfo(name = "uid", typeAffinity = ColumnInfo.TEXT)
    var uid: String = ""

    @ColumnInfo(name = "tag", typeAffinity = ColumnInfo.TEXT)
    var tag: String = ""

    @ColumnInfo(name = "timestamp", typeAffinity = ColumnInfo.INTEGER)
    var timestamp: Long = 0

    @ColumnInfo(name = "content", typeAffinity = ColumnInfo.TEXT)
    var jsonContent: String = ""

    constructor()

    constructor(id: Int, type: String, uid: String, tag: String, timestamp: Long, content: String, file: String) : this() {
        this._id = id
        this.type = type
        this.uid = uid
        this.tag = tag
        this.timestamp = timestamp
        this.jsonContent = content
        this.file = file
    }

    @Ignore
    constructor(type: String, uid: String, tag: String, timestamp: Long, file: String, content: String) : this() {
        this.type = type
        this.uid = uid
        this.tag = tag
        this.file = file
        this.timestamp = timestamp
        this.jsonContent = content
    }

    @Ignore
    constructor(type: String, uid: String, tag: String) : this() {
        this.type = type
        this.uid = uid
        this.tag = tag
    }

    override fun toString(): String {
        return "RecordItem(_id=$_id, [type]='$type', [timestamp]='$timestamp', [tag]='$tag', [uid]='$uid', [file]='$file', content='$jsonContent')"
    }

    class Builder {
        companion object {
            const val TAG = "RecordItem.Builder"
        }
        private var type: String = ""
        private var file: String = ""
        private var uid: String = ""
        private var tag: String = ""
        private var timestamp: Long = 0
        private var jsonContent: String = ""

        fun setType(type: String): Builder {
            this.type = type
            return this
        }

        fun setFilePath(file: String): Builder {
            this.file = file
            return this
        }

        fun setTimestamp(time: Long): Builder {
            this.timestamp = time
            return this
        }

        fun setUid(uid: String = ""): Builder {
            this.uid = uid
            return this
        }

        fun setTag(tag: String = ""): Builder {
            this.tag = tag
            return this
        }

        fun setContent(content: String): Builder {
            // An empty content is logged and ignored, leaving any earlier value or the empty
            // default.
            if (content.isNotEmpty()) {
                this.jsonContent = content
            } else {
                CommonLog.debug(TAG, "content is empty, it need a none-empty param")
            }
            return this
        }

        fun build(): RecordItem? {
            // Type is the only required field; buildRecord passes this null back to its caller.
            if (type.isEmpty()) {
                CommonLog.debug(TAG, "type is empty, it must a none-null & none-empty param")
                return null
            }
            return RecordItem(type, uid, tag, timestamp, file, jsonContent)
        }
    }
}
