/*
 * Drives the app end to end under Robolectric with Compose tests: each test writes files with
 * chosen bytes, launches the app and waits for text on screen. The first test checks that the scan
 * lists only a truncated file that has the video extension. It then checks that relaunching after
 * that file is deleted shows the empty message and leaves the "video-database" table empty. The
 * second test walks the permission request by hand through the shadow activity, and the third
 * returns a document-picker result to reach the repair screen.
 */
package mirelix.fixvideo.repairvideo

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.room.Room
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mirelix.fixvideo.repairvideo.db.Video
import mirelix.fixvideo.repairvideo.db.VideoDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoListScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun scanListsOnlyTheCorruptedAndARescanDropsItOnceDeleted() {
        // This is the one file that should be listed: the others are a healthy video, a zero-byte
        // video and truncated bytes under a non-video extension, so each reason for leaving a file
        // out is tested once.
        val cut = videoFile("DCIM", "cut.$videoExt", truncatedMp4())
        val others = listOf(videoFile("DCIM", "ok.$videoExt", healthyMp4()),
            videoFile("DCIM", "empty.$videoExt", ByteArray(0)), videoFile("Movies", "cut.bin", truncatedMp4()))
        val scenario = launchApp()
        compose.waitForText(cut.name)
        // Seeing the cut file is not enough, because the scan may still be adding rows, so the
        // checks that the others are absent wait up to 10 seconds for the scanning text to
        // disappear.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(string(R.string.scanning_please_wait)).fetchSemanticsNodes().isEmpty() }
        others.forEach { compose.onNodeWithText(it.name).assertDoesNotExist() }

        // Deleting the file and relaunching checks that the list comes from a new scan, and the
        // database read below checks that the row for the deleted file is gone too.
        cut.delete()
        scenario.close()
        launchApp()
        compose.waitForText(string(R.string.no_corrupted_videos))
        // Opens the database by its file name and takes the first value the flow emits, which must
        // be an empty list.
        val dao = Room.databaseBuilder(app, VideoDatabase::class.java, "video-database").build().videoDao()
        assertEquals(emptyList<Video>(), runBlocking { dao.getAllVideos().first() })
    }

    @Test
    fun withoutPermissionItsButtonAsksAndTheGrantStartsTheScanNewestFirst() {
        // The timestamps 1,000,000 and 2,000,000 ms sit in different folders, so "new" must be
        // drawn above "old" whichever folder is scanned first.
        val old = videoFile("DCIM", "old.$videoExt", truncatedMp4(), 1_000_000L)
        val new = videoFile("Movies", "new.$videoExt", truncatedMp4(), 2_000_000L)
        val scenario = launchApp(permission = false)
        compose.onNodeWithText(string(R.string.permission_explanation)).assertIsDisplayed()
        compose.clickButton(string(R.string.grant_permission))
        // Robolectric does not answer permission requests, so the test checks that exactly the one
        // video permission was asked for, grants it on the app's shadow and calls the activity's
        // result callback itself.
        scenario.onActivity {
            val req = shadowOf(it).lastRequestedPermission
            assertEquals(listOf(getVideoPermission()), req.requestedPermissions.toList())
            shadowOf(app).grantPermissions(getVideoPermission())
            it.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        }
        compose.waitForText(old.name)
        compose.waitForText(new.name)
        // A smaller top in root coordinates means the row is drawn higher, that is, earlier in the
        // list.
        fun top(f: File) = compose.onNodeWithText(f.name).fetchSemanticsNode().boundsInRoot.top
        assertTrue(top(new) < top(old))
    }

    @Test
    fun aPickedDocumentOpensRepairWithItsName() {
        // The file is written under filesDir, which the scan does not list (the empty message
        // shows below), so it reaches the app only through the picker result.
        val picked = File(app.filesDir, "picked.$videoExt").apply { writeBytes(truncatedMp4()) }
        val scenario = launchApp()
        compose.waitForText(string(R.string.no_corrupted_videos))
        compose.clickButton("Add Corrupt video")
        scenario.onActivity {
            val a = shadowOf(it)
            // Answers the intent the button started with RESULT_OK and a file Uri, the way a
            // picker returns a document.
            a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        compose.waitForText(string(R.string.corrupted_video_title))
        compose.onNodeWithText(picked.name).assertIsDisplayed()
    }
}
