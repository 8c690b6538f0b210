/*
 * Tests the preview screen that follows a repair: ExoPlayer playing the repaired file, the upgrade
 * screen on save, share and watermark removal for non-VIP users, saving into a recording "media"
 * provider and sharing the saved Uri, and the in-app rating prompt. The rating flow reads and
 * updates two DataStore values, a count and a rated flag; each test starts from count 0 and closes
 * its scenario afterwards. Waits go through until, which advances the main looper's clock in 50 ms
 * steps, and prompts are found through ShadowDialog.
 */
package mirelix.fixvideo.repairvideo

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.provider.MediaStore.Video.Media
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration.ofMillis
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import mirelix.fixvideo.repairvideo.data.UserPreferences.Companion.FIXED_NUMBER_KEY
import mirelix.fixvideo.repairvideo.data.UserPreferences.Companion.USER_RATED_KEY
import mirelix.fixvideo.repairvideo.data.dataStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The host's MediaStore: a row's bytes go to a file (on Java 17 Robolectric can't close a provider's descriptors). */
class MediaStub : ContentProvider() {
    /**
     * Inserted values in order; the id in the returned Uri is the new row count, so the first
     * insert gets id 1.
     */
    val rows = mutableListOf<ContentValues>()
    override fun onCreate() = true
    override fun insert(u: Uri, v: ContentValues?): Uri = ContentUris.withAppendedId(u, rows.run { add(v!!); size.toLong() }).also {
        // Backs each returned Uri with a file in cacheDir, row1, row2 and so on, so bytes written
        // through the resolver can be read back later through the same Uri.
        val f = File(context!!.cacheDir, "row${rows.size}")
        shadowOf(context!!.contentResolver).run {
            registerOutputStreamSupplier(it) { f.outputStream() }
            registerInputStreamSupplier(it) { f.inputStream() }
        }
    }
    /**
     * The other operations answer nothing (query gives null, update and delete report 0 rows), so
     * only inserts and their streams carry data.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(u: Uri) = null
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
}

class TriangularTest {
    @Test
    fun onlyTriangularNumbers() {
        // Between -1 and 16 only 1, 3, 6, 10 and 15 pass, so 0 and negative numbers fail.
        // 2147450880 is 65535 × 65536 / 2, the largest triangular number that fits in an Int, and
        // Int.MAX_VALUE is not triangular, so the top of the range is tested.
        assertEquals(listOf(1, 3, 6, 10, 15), (-1..16).filter(::isTriangularNumber))
        assertTrue(isTriangularNumber(2147450880) && !isTriangularNumber(Int.MAX_VALUE))
    }
}

@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
class VideoPreviewScreenTest {
    // Effects resume on the main thread as on a device (by default this rule resumes them on DataStore's thread)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private fun store(count: Int, rated: Boolean = false) {
        runBlocking { app.dataStore.edit { it[FIXED_NUMBER_KEY] = count; it[USER_RATED_KEY] = rated } }
    }

    /**
     * Count and rated flag from the store's first emission; either one is null if it was never
     * written.
     */
    private fun stored() = runBlocking { app.dataStore.data.first().let { it[FIXED_NUMBER_KEY] to it[USER_RATED_KEY] } }

    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun clear() = store(0)

    @After
    fun close() { scenario?.close() }

    /** repairToPreview with a moov the player reads to its end (an mvhd, no tracks). */
    private fun preview(vip: Boolean = false): ActivityScenario<MainActivity> =
        compose.repairToPreview(truncatedMp4() + box("moov", box("mvhd", ByteArray(100)))) { app.setVip(vip) }
            .first.also { scenario = it }

    /**
     * Depth-first search of the view tree for the first PlayerView, or null if there is none.
     */
    private fun View.playerView(): PlayerView? =
        this as? PlayerView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.playerView() }

    /**
     * onActivity runs the block on the main thread before it returns, so p is set by the time the
     * getter returns; the getter throws if the view tree has no PlayerView.
     */
    private val ActivityScenario<MainActivity>.player: ExoPlayer
        get() { lateinit var p: ExoPlayer; onActivity { p = it.window.decorView.playerView()!!.player as ExoPlayer }; return p }

    /**
     * Counts live threads with ExoPlayer's playback name; the leaving test compares this against a
     * count taken before launch.
     */
    private fun playbackThreads() = Thread.getAllStackTraces().keys.count { it.name == "ExoPlayer:Playback" }

    /** Waits, letting the main looper's clock run (navigation leaves a screen only then). */
    private fun until(ms: Long = 10_000, c: () -> Boolean) = compose.waitUntil(ms) { shadowOf(getMainLooper()).idleFor(ofMillis(50)); c() }

    /**
     * ShadowDialog also keeps dialogs that were dismissed, so waitPrompt takes the last one and
     * the final test can detect a second prompt by the list size.
     */
    private fun prompts() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()

    private fun waitPrompt(): AlertDialog {
        until { prompts().isNotEmpty() }
        return prompts().last()
    }

    @Test
    fun playsTheRepairedFileUnderTheWatermarkPausesAndRepairsAgain() {
        val s = preview()
        val p = s.player
        // The player must be playing the view model's fixedVideoPath.
        assertEquals(s.viewModel().fixedVideoPath, p.currentMediaItem!!.localConfiguration!!.uri.toString())
        compose.onNodeWithText(string(R.string.watermark)).assertIsDisplayed()
        // Dropping the activity back to STARTED must leave playWhenReady false, that is, playback
        // paused.
        s.moveToState(Lifecycle.State.STARTED)
        assertFalse(p.playWhenReady)
        s.moveToState(Lifecycle.State.RESUMED)
        compose.clickButton(string(R.string.repair_again))
        // The player is released only after navigation leaves the screen, which needs the looper
        // clock that until advances; the repair screen then shows the original file's name.
        until { p.isReleased }
        compose.onNodeWithText("original.$videoExt").assertIsDisplayed()
    }

    @Test
    fun saveShareAndRemoveWatermarkOpenTheUpgradeUnlessVip() {
        preview()
        // For a non-VIP user each of the three buttons opens the pro screen, which is closed again
        // with its close icon.
        for (b in listOf(R.string.save, R.string.remove_watermark, R.string.share)) {
            compose.clickButton(string(b))
            compose.onNodeWithText(string(R.string.vfixer_pro)).assertIsDisplayed()
            compose.onNodeWithContentDescription(string(R.string.close)).performClick()
        }
        // No activity was started, so nothing was shared.
        assertTrue(shadowOf(app).nextStartedActivity == null)
    }

    @Test
    fun vipSavesThenSharesAndLeavingReleasesAll() {
        // Registers MediaStub under the "media" authority, so the save's insert is recorded in its
        // rows.
        val media = Robolectric.setupContentProvider(MediaStub::class.java, "media")
        // The baseline is taken before launch so that the check after leaving compares against
        // threads that already existed.
        val threads = playbackThreads()
        val s = preview(vip = true)
        val vm = s.viewModel()
        val p = s.player
        compose.clickButton(string(R.string.save))
        until { ShadowToast.getTextOfLatestToast() == string(R.string.video_saved_successfully) }
        val uri = vm.saveVideoUri.value!!
        // The saved Uri must hold exactly the repaired file's bytes, read back through the file
        // stream that MediaStub registered.
        assertArrayEquals(File(vm.fixedVideoPath!!).readBytes(), app.contentResolver.openInputStream(uri)!!.readBytes())
        assertTrue(media.rows[0].getAsString(Media.DISPLAY_NAME).endsWith(".$videoExt") &&
            media.rows[0].getAsString(Media.MIME_TYPE).startsWith("video/"))
        compose.clickButton(string(R.string.share))
        until { shadowOf(app).peekNextStartedActivity() != null }
        // Share wraps an ACTION_SEND intent in a chooser, and that inner intent carries the saved
        // Uri as its stream.
        val send = shadowOf(app).nextStartedActivity.run {
            assertEquals(Intent.ACTION_CHOOSER, action)
            getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        }
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // Sharing reused the saved Uri rather than inserting a second row.
        assertEquals(1, media.rows.size)
        compose.onNodeWithContentDescription("Back").performClick()
        // Going back must release the player, let its playback thread end and clear saveVideoUri.
        until { p.isReleased && playbackThreads() <= threads }
        assertEquals(null, vm.saveVideoUri.value)
    }

    /**
     * Shared steps for the rating tests: launch the preview, wait for the "is video fixed" prompt
     * and confirm it, tap the clickable node at index stars - 1 inside the Compose dialog, then
     * press the five-star or the general rating button. The analytics line for that rating must be
     * logged, and the activity it started is returned.
     */
    private fun rate(stars: Int): Intent {
        preview()
        val ask = waitPrompt()
        assertEquals(string(R.string.is_video_fixed), ask.findViewById<TextView>(android.R.id.message)!!.text)
        ask.getButton(BUTTON_POSITIVE).performClick()
        // Lets the rating dialog compose before its nodes are queried.
        compose.waitForIdle()
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[stars - 1].performClick()
        compose.clickButton(string(if (stars == 5) R.string.rate_5_stars_on_google_play else R.string.rate_the_application))
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg == "rate_in_app rating=$stars" })
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun firstEndAsksAndFiveStarsOpenTheStoreAndMarkRated() {
        // Five stars open ACTION_VIEW at the market address, after which the store reads count 1
        // and rated true.
        assertEquals(Intent.ACTION_VIEW to VFIXER_MARKET_ADDRESS, rate(5).run { action to dataString })
        until { stored() == 1 to true }
    }

    @Test
    fun lowerRatingSendsFeedback() {
        // Four stars start an ACTION_SENDTO feedback intent instead of the store.
        assertEquals(Intent.ACTION_SENDTO, rate(4).action)
    }

    @Test
    fun asksOnTriangularCountsOnceARunAndNeverARatedUser() {
        store(1)
        val s = preview()
        val vm = s.viewModel()
        val p = s.player
        // From a stored count of 1, the first end stores 2 with no prompt. A second end in the
        // same run still stores 2, because isRatingRequested is already set.
        fun end(n: Int, rated: Boolean = false) = until { p.playbackState == Player.STATE_ENDED && stored() == n to rated }
        end(2)
        p.seekTo(0) // a later end in the same run
        end(2)
        vm.isRatingRequested = false // as in a new run
        p.seekTo(0)
        // With the flag cleared, the next end stores 3, a triangular number, and the prompt
        // appears while rated stays false.
        waitPrompt()
        assertEquals(3 to false, stored())
        store(5, rated = true)
        vm.isRatingRequested = false
        p.seekTo(0)
        end(6, rated = true)
        // With rated true, the end after clearing the flag stores 6, also triangular, yet until
        // times out because no second prompt appears within 1.5 seconds.
        assertThrows(ComposeTimeoutException::class.java) { until(1_500) { prompts().size > 1 } }
    }
}
