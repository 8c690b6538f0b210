/*
 * Robolectric tests of the Repair screen: videos written to external storage folders show up in
 * the list, and the screen picks a healthy sibling as reference, accepts or rejects picked
 * references and reports failed repairs. Picks are simulated by answering the last activity
 * started for result with a file URI, which getVideoInfo uses in place. One test checks the
 * Spanned to AnnotatedString bridge.
 */
package mirelix.fixvideo.repairvideo

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.AnnotatedString.Range
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.core.text.HtmlCompat
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RepairScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The Change button shows its label in upper case, so the node is looked up in that form.
     */
    private val change get() = string(R.string.change).uppercase(Locale.ROOT)

    private fun shown(text: String) = compose.onNodeWithText(text).assertIsDisplayed()

    private fun ActivityScenario<MainActivity>.pick(file: File) {
        onActivity {
            val a = shadowOf(it)
            // Answers the pending picker with RESULT_OK and the file's URI, as the document picker
            // would, then waits for the UI to settle.
            a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        compose.waitForIdle()
    }

    @Test
    fun repairAgainstTheOriginalGivesItBackAndOpensThePreview() {
        val (scenario, original) = compose.repairToPreview()
        val fixed = File(scenario.viewModel().fixedVideoPath!!)
        // The cut file is the original minus its moov, so a repair against that original should
        // give back the original's exact bytes.
        assertArrayEquals(original.readBytes(), fixed.readBytes())
    }

    @Test
    fun aHealthyVideoOfTheFolderIsTheReferenceElseTheAddView() {
        val ref = videoFile("DCIM", "ref.$videoExt", healthyMp4())
        // The cut file is newer, but its own name is excluded from the search, so ref is the only
        // candidate in DCIM.
        videoFile("DCIM", "cut.$videoExt", truncatedMp4(), 2_000_000L)
        // Movies holds only a corrupted file, so this video has no reference candidate.
        videoFile("Movies", "alone.$videoExt", truncatedMp4())
        val s = launchApp()
        compose.openRepair("cut.$videoExt")
        compose.waitForText(ref.name)
        shown(change)
        compose.onNodeWithContentDescription("Back").performClick()
        compose.openRepair("alone.$videoExt")
        compose.waitForText(string(R.string.add_reference))
        compose.onNodeWithText(ref.name).assertDoesNotExist()
        // Without a reference there must be no clickable Repair button.
        compose.onNode(hasText(string(R.string.repair)) and hasClickAction()).assertDoesNotExist()
        compose.clickButton(string(R.string.add_reference))
        // Add reference opens the system document picker.
        s.onActivity { assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(it).nextStartedActivityForResult.intent.action) }
    }

    @Test
    fun onlyAValidPickReplacesTheReference() {
        val ref = videoFile("DCIM", "ref.$videoExt", healthyMp4())
        val cut = videoFile("DCIM", "cut.$videoExt", truncatedMp4(), 2_000_000L)
        val s = launchApp()
        compose.openRepair(cut.name)
        compose.waitForText(ref.name)
        compose.onNodeWithText(change).performClick()
        // Both picks fail isValidReference: the cut file has no moov, and the empty file never
        // enters the box walk.
        for (bad in listOf(cut, videoFile("Movies", "empty.$videoExt", ByteArray(0)))) {
            s.pick(bad)
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(string(R.string.invalid_reference_video), d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
            d.getButton(BUTTON_POSITIVE).performClick() // select another: the picker again
            compose.waitForIdle()
        }
        // After the rejected picks the automatically found reference is still in place.
        shown(ref.name)
        val other = videoFile("Movies", "other.$videoExt", healthyMp4())
        s.pick(other)
        shown(other.name)
        compose.onNodeWithText(ref.name).assertDoesNotExist()
    }

    @Test
    fun aReferenceGoneBeforeRepairFailsWithTheToastEachTime() {
        val ref = videoFile("DCIM", "ref.$videoExt", healthyMp4())
        videoFile("DCIM", "cut.$videoExt", truncatedMp4(), 2_000_000L)
        launchApp()
        compose.openRepair("cut.$videoExt")
        compose.waitForText(ref.name)
        ref.delete()
        // Counts analytics log lines for failed repairs that name the deleted reference's path.
        val fails = { ShadowLog.getLogsForTag("FirebaseAnalytics").count { it.msg.startsWith("repair_failed") && ref.path in it.msg } }
        for (n in 1..2) {
            compose.clickButton(string(R.string.repair))
            // Waiting for the count to reach n proves each click logs one more failure.
            compose.waitUntil(10_000) { compose.waitForIdle(); fails() == n }
            assertEquals(string(R.string.toast_video_repair_failed), ShadowToast.getTextOfLatestToast())
        }
        // No failed attempt may lead on to the preview.
        compose.onNodeWithText(string(R.string.preview)).assertDoesNotExist()
    }

    @Test
    fun aRepairWithoutAReferenceAfterASuccessFailsInsteadOfReusingTheLastResult() {
        videoFile("Movies", "alone.$videoExt", truncatedMp4())
        val (s, _) = compose.repairToPreview()
        // Two Backs leave the preview and the Repair screen and return to the list.
        repeat(2) { compose.onNodeWithContentDescription("Back").performClick(); compose.waitForIdle() }
        compose.openRepair("alone.$videoExt")
        compose.waitForText(string(R.string.add_reference))
        val vm = s.viewModel()
        // There is no Repair button here, so fix is called on the view model directly.
        s.onActivity { vm.fix(it) }
        compose.waitForIdle()
        // The earlier successful result must not carry over into this run.
        assertEquals(null, vm.fixedVideoPath)
        assertEquals(string(R.string.toast_video_repair_failed), ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText(string(R.string.preview)).assertDoesNotExist()
    }

    @Test
    fun boldItalicAndUnderlineBecomeSpanStyles() {
        val s = HtmlCompat.fromHtml("a<b>b</b><i>c</i><u>d</u>", 0).toAnnotatedString()
        assertEquals("abcd", s.text)
        // Offsets follow the plain text "abcd": b spans 1..2, c 2..3 and d 3..4.
        assertEquals(
            setOf(
                Range(SpanStyle(fontWeight = FontWeight.Bold), 1, 2),
                Range(SpanStyle(fontStyle = FontStyle.Italic), 2, 3),
                Range(SpanStyle(textDecoration = TextDecoration.Underline), 3, 4)
            ),
            s.spanStyles.toSet()
        )
    }
}
