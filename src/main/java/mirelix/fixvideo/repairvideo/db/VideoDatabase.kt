/*
 * Room database holding only the Video table, schema version 1, exposing VideoDao.
 */
package mirelix.fixvideo.repairvideo.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [Video::class], version = 1, exportSchema = false)
abstract class VideoDatabase : RoomDatabase() {
    abstract fun videoDao(): VideoDao
}
