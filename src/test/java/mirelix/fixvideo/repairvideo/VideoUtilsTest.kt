/*
 * Tests the MP4 checks isVideoCorrupted, getReferencePath and isValidReference on real files in a
 * temporary folder. Inputs are built from boxes, each a size followed by a four-letter type. Each
 * case changes one layout rule: the top-level boxes must cover the file exactly and include a
 * moov, a size of 1 reads a 64-bit size after the type, and a size of 0 runs to the end of the
 * file. The reference tests set modification times so the files can be ordered by them.
 */
package mirelix.fixvideo.repairvideo

import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class VideoUtilsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun file(name: String, bytes: ByteArray, modified: Long = 1_000_000L) =
        File(tmp.root, name).apply { writeBytes(bytes); setLastModified(modified) }

    /**
     * Every case writes to the same v.<ext> file and overwrites the one before.
     */
    private fun corrupted(bytes: ByteArray) = isVideoCorrupted(file("v.$videoExt", bytes).path)

    // A box with a 32-bit size of 1 and the given 64-bit size.
    private fun large(type: String, payload: ByteArray, size: Long = 16L + payload.size) =
        ByteBuffer.allocate(16 + payload.size).putInt(1).put(type.toByteArray()).putLong(size).put(payload).array()

    /**
     * A zeroed 32-bit size marks a box that extends to the end of the file.
     */
    private fun zero(type: String, payload: ByteArray) = box(type, payload).also { it.fill(0, 0, 4) }

    private val ftyp = box("ftyp", ByteArray(8))
    private val moov = box("moov", ByteArray(8))

    @Test
    fun corruptedUnlessTopBoxesTileTheFileWithAMoov() {
        assertFalse(corrupted(healthyMp4()))
        assertTrue(corrupted(truncatedMp4()))
        assertTrue(corrupted(ftyp + box("mdat", ByteArray(40))))
        // Four trailing bytes are too few for a box header, so the boxes no longer cover the file
        // exactly.
        assertTrue(corrupted(healthyMp4() + ByteArray(4)))
        assertTrue(corrupted(ByteArray(0)))
        // A declared size of 4 is smaller than the 8-byte header itself.
        assertTrue(corrupted(ftyp + byteArrayOf(0, 0, 0, 4) + moov))
        // A missing path and a directory also count as corrupted.
        assertTrue(isVideoCorrupted(File(tmp.root, "missing.$videoExt").path))
        assertTrue(isVideoCorrupted(tmp.root.path))
    }

    @Test
    fun size1ReadsA64BitSizeAndSize0RunsToTheEnd() {
        assertFalse(corrupted(ftyp + large("mdat", ByteArray(40)) + moov))
        assertFalse(corrupted(ftyp + moov + zero("mdat", ByteArray(40))))
        assertFalse(corrupted(ftyp + zero("moov", ByteArray(40))))
        // A size-0 mdat swallows the moov that follows it, so no top-level moov is found.
        assertTrue(corrupted(ftyp + zero("mdat", ByteArray(40)) + moov))
        // A 64-bit size of 2^40 runs far past the end of the file.
        assertTrue(corrupted(ftyp + large("mdat", ByteArray(40), 1L shl 40) + moov))
        // A 64-bit size of 8 is below the 16-byte header of a large box.
        assertTrue(corrupted(ftyp + moov + large("mdat", ByteArray(40), 8)))
        // Cutting the large header to 12 bytes leaves its 64-bit size incomplete.
        assertTrue(corrupted(moov + large("mdat", ByteArray(0)).copyOf(12)))
    }

    @Test
    fun referenceIsTheNewestHealthyOtherVideoOfTheFolder() {
        val cut = file("cut.$videoExt", healthyMp4(), 9_000_000L)
        // With no other file in the folder there is no reference.
        assertNull(getReferencePath(cut.path))
        file("old.$videoExt", healthyMp4(), 1_000_000L)
        val best = file("new.$videoExt", healthyMp4(), 2_000_000L)
        file("newer.$videoExt", truncatedMp4(), 3_000_000L)
        file("other.bin", healthyMp4(), 4_000_000L)
        // "newer" is skipped because it is truncated and other.bin because of its extension, so
        // "new" wins over "old" by timestamp.
        assertEquals(best.path, getReferencePath(cut.path))
    }

    @Test
    fun validReferenceIsAReadableHealthyVideo() {
        // null, a missing path and a truncated file are all rejected.
        assertFalse(isValidReference(null))
        assertFalse(isValidReference(File(tmp.root, "missing.$videoExt").path))
        assertFalse(isValidReference(file("cut.$videoExt", truncatedMp4()).path))
        assertTrue(isValidReference(file("ok.$videoExt", healthyMp4()).path))
    }
}
