/*
 * Tools around one repair: a structural check of the MP4/QuickTime box layout, turning a picked
 * URI into a Video with a local file path, finding a healthy sibling recording to serve as
 * reference, and, after the native repair, publishing the result to the Movies collection and
 * sharing it. isVideoCorrupted is the one health test that both the reference search and reference
 * validation rely on.
 */
package mirelix.fixvideo.repairvideo

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import mirelix.fixvideo.repairvideo.db.Video

/**
 * An MP4/QuickTime file is healthy when its top-level boxes tile it exactly and one is `moov`.
 */
fun isVideoCorrupted(path: String): Boolean {
    try {
        return RandomAccessFile(path, "r").use { file ->
            val length = file.length()
            var pos = 0L
            var hasMoov = false
            // Walks the top-level boxes: each header is a big-endian 32-bit size and a 4-byte
            // type, and pos jumps by size to the next box. Example: a 16-byte ftyp, a 264-byte
            // mdat and a 24-byte moov step pos through 0, 16, 280 to 304 with hasMoov set; cut to
            // 280 bytes, the walk ends after mdat with no moov and reports corrupted.
            while (pos < length) {
                // Fewer than 8 bytes left cannot hold a box header, so trailing bytes mean a cut
                // file.
                if (length - pos < 8) return true
                file.seek(pos)
                // The mask reads the size as unsigned, so values above 2^31 stay positive.
                var size = file.readInt().toLong() and 0xFFFFFFFFL
                val type = ByteArray(4).also { file.readFully(it) }
                var header = 8L
                // Size 1 flags a 64-bit size in the next 8 bytes, making the header 16 bytes; a
                // negative value read there fails the size check below.
                if (size == 1L) {
                    if (length - pos < 16) return true
                    size = file.readLong()
                    header = 16L
                } else if (size == 0L) {
                    size = length - pos // runs to the end of the file
                }
                // A size smaller than its own header or running past the end of the file means the
                // layout is broken.
                if (size < header || size > length - pos) return true
                if (String(type, Charsets.US_ASCII) == "moov") hasMoov = true
                pos += size
            }
            // An empty file never enters the loop and, having no moov, counts as corrupted.
            !hasMoov
        }
    } catch (e: IOException) {
        // Any read error, a missing file included, counts as corrupted.
        return true
    }
}

/**
 * Its path is the file itself for a file URI, else a copy of the document in the cache folder.
 */
fun getVideoInfo(context: Context, uri: Uri): Video? {
    try {
        if (uri.scheme == "file") {
            // A file URI is used in place: no copy is made, and an unreadable file yields null.
            val file = File(uri.path!!)
            if (!file.canRead()) return null
            return Video(file.name, file.parentFile?.name, file.absolutePath, file.lastModified(), file.length())
        }
        val resolver = context.contentResolver
        return resolver.query(uri, null, null, null, null)!!.use { cursor ->
            if (!cursor.moveToFirst()) return null
            // Missing columns read as 0, so the date or size may be 0 rather than failing the
            // whole lookup.
            fun long(column: String) = cursor.getColumnIndex(column).let { if (it < 0) 0L else cursor.getLong(it) }
            val name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
            // A document id such as "primary:DCIM/Camera/a.mp4" names the folder
            val folder = runCatching {
                // getDocumentId throws for a URI that is not a document, and then the folder is
                // simply null.
                File(DocumentsContract.getDocumentId(uri).substringAfter(':')).parentFile?.name
            }.getOrNull()
            // The content is copied into the cache folder under its display name so later steps
            // get a plain file path; a cached file of the same name is overwritten.
            val copy = File(context.cacheDir, name)
            resolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
            Video(
                name, folder, copy.absolutePath,
                long(DocumentsContract.Document.COLUMN_LAST_MODIFIED), long(OpenableColumns.SIZE)
            )
        }
    } catch (e: Exception) {
        // Any failure, including a null cursor or stream or a missing display-name column, returns
        // null.
        return null
    }
}

fun getReferencePath(corruptedPath: String): String? {
    val corrupted = File(corruptedPath)
    // Candidates are the other files in the corrupted video's folder with a supported extension,
    // newest first, and the first that passes isVideoCorrupted wins. Returns null when the folder
    // can't be listed or holds no healthy candidate. Each candidate is parsed in turn, so cost
    // grows with the folder.
    return corrupted.parentFile?.listFiles()
        ?.filter { it.name != corrupted.name && it.extension in SUPPORT_VIDEOS_EXT }
        ?.sortedByDescending { it.lastModified() }
        ?.firstOrNull { !isVideoCorrupted(it.absolutePath) }
        ?.absolutePath
}

/**
 * A reference must exist, be readable and have a sound box layout; a null path fails at once.
 */
fun isValidReference(path: String?): Boolean =
    path != null && File(path).canRead() && !isVideoCorrupted(path)

/**
 * Bound in libuntrunc; returns the repaired file's path in outputFolder and throws on failure.
 */
external fun repairVideo(
    outputFolder: String,
    referenceVideoPath: String,
    corruptedVideoPath: String,
    isGoodRefVideo: Boolean
): String

fun copyVideoToMoviesFolder(context: Context, sourcePath: String, name: String): Uri? {
    val source = File(sourcePath)
    val extension = source.extension
    val values = ContentValues().apply {
        // The source's extension is kept: name "fixed" for "x.mp4" becomes "fixed.mp4"; with no
        // extension the name stands alone.
        put(MediaStore.Video.Media.DISPLAY_NAME, if (extension.isEmpty()) name else "$name.$extension")
        put(
            MediaStore.Video.Media.MIME_TYPE,
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "video/mp4"
        )
        // MediaStore knows RELATIVE_PATH only from API 29 on, so it is left out below that level.
        if (Build.VERSION.SDK_INT >= 29) {
            put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
        }
    }
    val resolver = context.contentResolver
    var uri: Uri? = null
    return try {
        // insert reserves the entry first; the bytes are then streamed into it.
        uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)!!
        resolver.openOutputStream(uri)!!.use { output -> source.inputStream().use { it.copyTo(output) } }
        uri
    } catch (e: Exception) {
        // If the copy fails after the insert, the half-written entry is deleted so no broken video
        // stays in the collection; the call then returns null.
        uri?.let { resolver.delete(it, null, null) }
        null
    }
}

fun shareVideo(context: Context, uri: Uri) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "video/*"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Grants the receiving app temporary read access to the content URI; the chooser has no
        // title.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(intent, null))
}
