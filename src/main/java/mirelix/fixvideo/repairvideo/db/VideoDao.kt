/*
 * Room data-access interface reading, inserting and deleting video_table rows.
 */
package mirelix.fixvideo.repairvideo.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface VideoDao {
    /**
     * Emits all rows, newest modifiedDate first, and emits again when the table changes.
     */
    @Query("SELECT * FROM video_table ORDER BY modifiedDate DESC")
    fun getAllVideos(): Flow<List<Video>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(video: Video)

    @Delete
    fun delete(video: Video)
}
