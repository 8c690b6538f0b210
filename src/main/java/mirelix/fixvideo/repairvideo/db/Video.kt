/*
 * Room entity for one video file in video_table.
 */
package mirelix.fixvideo.repairvideo.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows are unique by path, the primary key.
 */
@Entity(tableName = "video_table")
data class Video(
    val name: String,
    @ColumnInfo(name = "folder")
    val folder: String?,
    @PrimaryKey val path: String,
    val modifiedDate: Long,
    val size: Long
)
