package mirelix.fixvideo.repairvideo.repository

import android.os.Environment
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import timber.log.Timber
import mirelix.fixvideo.repairvideo.SUPPORT_VIDEOS_EXT
import mirelix.fixvideo.repairvideo.isVideoCorrupted
import mirelix.fixvideo.repairvideo.db.Video
import mirelix.fixvideo.repairvideo.db.VideoDao

class VideoRepository(private val videoDao: VideoDao) {

    // Function to get all video files from a folder recursively
    private fun getVideosInFolder(directory: File): List<File> {
        val videoFiles = mutableListOf<File>()
        // listFiles returns null for unreadable or non-directory paths; those are skipped.
        directory.listFiles()?.forEach { file ->
            if (file.isDirectory) {
                videoFiles.addAll(getVideosInFolder(file))
            } else if (file.extension in SUPPORT_VIDEOS_EXT) {
                videoFiles.add(file)
            }
        }
        return videoFiles
    }

    // Function to check if a video file still exists on disk using its path
    private fun isVideoFileExists(path: String): Boolean {
        return File(path).exists()
    }

    // Function to get all videos from Room database
    fun getAllVideos(): Flow<List<Video>> {
        return videoDao.getAllVideos()
    }

    suspend fun removeDeletedVideosFromDb() {
        // Takes one snapshot; collecting the Room flow instead would never complete.
        val allVideos = videoDao.getAllVideos().first()
        allVideos.forEach { video ->
            if (!isVideoFileExists(video.path)) {
                videoDao.delete(video)
            }
        }
    }

    // Function to scan files and insert corrupted videos into Room database
    fun scanForCorruptedVideos() {
        // Walks all external storage with blocking disk and database calls, so call it off the
        // main thread.
        val directory = Environment.getExternalStorageDirectory()  // Change as desired for specific folder
        val videoFiles = getVideosInFolder(directory).sortedByDescending {
            it.lastModified()
        }
        Timber.d( "Checking corrupted video!")

        videoFiles.forEach { file ->
            val size = file.length()
            // Empty or unreadable files are skipped, never recorded as corrupted.
            if (size != 0L && file.canRead()) {
                val absolutePath = file.absolutePath
                if (isVideoCorrupted(absolutePath)) {
                    val videoEntity = Video(
                        name = file.name,
                        folder = file.parentFile?.name,
                        path = absolutePath,
                        modifiedDate = file.lastModified(),
                        size = size
                    )
                    // Rescanning the same path replaces its row instead of duplicating it.
                    videoDao.insert(videoEntity)
                }
            }
        }
        Timber.d("End Checking corrupted video!")
    }
}
