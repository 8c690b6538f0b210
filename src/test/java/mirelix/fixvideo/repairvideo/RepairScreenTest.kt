package mirelix.fixvideo.repairvideo

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepairScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun repairAgainstTheOriginalGivesItBackAndOpensThePreview() {
        val (scenario, original) = compose.repairToPreview()
        val fixed = File(scenario.viewModel().fixedVideoPath!!)
        assertArrayEquals(original.readBytes(), fixed.readBytes())
    }
}
