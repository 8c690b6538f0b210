package mirelix.fixvideo.repairvideo

import android.app.Application
import android.os.Environment
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import mirelix.fixvideo.repairvideo.viewmodel.HomeViewModel
import mirelix.fixvideo.repairvideo.viewmodel.HomeViewModelFactory
import org.robolectric.Shadows.shadowOf

val app: Application get() = ApplicationProvider.getApplicationContext()

fun string(id: Int): String = app.getString(id)

/** One top-level MP4 box: a 32-bit size, the type and the payload. */
fun box(type: String, payload: ByteArray): ByteArray =
    ByteBuffer.allocate(8 + payload.size).putInt(8 + payload.size).put(type.toByteArray()).put(payload).array()

/** A small healthy MP4: ftyp, mdat with [media] bytes and a moov. */
fun healthyMp4(media: Int = 256): ByteArray =
    box("ftyp", "isom".toByteArray() + ByteArray(4)) + box("mdat", ByteArray(media) { it.toByte() }) +
        box("moov", box("udta", box("free", ByteArray(0))))

/** The same recording cut off before its moov, as an interrupted one is. */
fun truncatedMp4(): ByteArray = healthyMp4().let { it.copyOf(it.size - 24) }

/** Writes [bytes] to [name] in a folder of external storage and returns the file. */
fun videoFile(folder: String, name: String, bytes: ByteArray, modified: Long = 1_000_000L): File =
    File(Environment.getExternalStorageDirectory(), folder).resolve(name).apply {
        parentFile!!.mkdirs()
        writeBytes(bytes)
        setLastModified(modified)
    }

val videoExt: String get() = SUPPORT_VIDEOS_EXT.first()

// Robolectric's looper reset between tests can drop Compose's own apply dispatch; apply writes here too.
private val applier by lazy {
    Snapshot.registerGlobalWriteObserver { Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() } }
}

/** Starts the app as its host does, with or without the video permission. */
fun launchApp(permission: Boolean = true): ActivityScenario<MainActivity> {
    applier
    if (permission) shadowOf(app).grantPermissions(getVideoPermission())
    return ActivityScenario.launch(MainActivity::class.java)
}

/** The view model that MainActivity's screens share. */
fun ActivityScenario<MainActivity>.viewModel(): HomeViewModel {
    lateinit var viewModel: HomeViewModel
    onActivity { viewModel = ViewModelProvider(it, HomeViewModelFactory(it))[HomeViewModel::class.java] }
    return viewModel
}

fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.clickButton(text: String) = onNode(hasText(text) and hasClickAction()).performClick()

/** Opens the Repair screen for a video of the list. */
fun ComposeTestRule.openRepair(name: String) {
    waitForText(name)
    onNodeWithText(name).performClick()
    waitForIdle()
}

/**
 * From the start to the preview: repairs a recording cut off before its moov against its healthy
 * original (by default [healthyMp4]) in the same folder, running [beforeRepair] just before Repair.
 * Returns the original.
 */
fun ComposeTestRule.repairToPreview(
    originalBytes: ByteArray = healthyMp4(),
    beforeRepair: () -> Unit = {}
): Pair<ActivityScenario<MainActivity>, File> {
    val original = videoFile("DCIM", "original.$videoExt", originalBytes, 1_000_000L)
    videoFile("DCIM", "cut.$videoExt", truncatedMp4(), 2_000_000L)
    val scenario = launchApp()
    openRepair("cut.$videoExt")
    waitForText(original.name)
    beforeRepair()
    clickButton(string(R.string.repair))
    waitForText(string(R.string.preview))
    return scenario to original
}
