/*
 * Robolectric UI tests of the home screen: the empty list on first start with nothing paid, and
 * the menu entries that hand off to mail and the browser.
 */
package mirelix.fixvideo.repairvideo

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startShowsTheListUnderItsTitleUnpaid() {
        launchApp()
        // The list loads asynchronously, so the test waits for its empty message before asserting.
        compose.waitForText(string(R.string.no_corrupted_videos))
        compose.onNodeWithText(string(R.string.no_corrupted_videos)).assertIsDisplayed()
        compose.onNodeWithText(string(R.string.app_name)).assertIsDisplayed()
        // No Back button shows that the list is the top-level screen.
        compose.onNodeWithContentDescription("Back").assertDoesNotExist()
        assertFalse(app.isVip())
    }

    @Test
    fun menuSendsFeedbackAndOpensPrivacy() {
        launchApp()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText(string(R.string.feedback)).performClick()
        // Robolectric records the started intent instead of launching an app, so its action and
        // data can be checked.
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)

        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText(string(R.string.privacy)).performClick()
        // Started intents are read in order, so this second read returns the privacy link, not the
        // mail intent again.
        val link = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("http://links.example/privacy", link.dataString)
    }
}
