/*
 * Robolectric test of the upgrade offer: after a repair the preview carries a watermark, Save
 * opens the upgrade screen, and a buy with no store behind it leaves the app unpaid.
 */
package mirelix.fixvideo.repairvideo

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class UpgradeScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * DebugTree logs through android.util.Log with the calling class as tag, which Robolectric
     * keeps in ShadowLog for logged() to search.
     */
    private val tree = Timber.DebugTree()

    @Before
    fun plant() = Timber.plant(tree)

    @After
    fun uproot() = Timber.uproot(tree)

    private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { text in it.msg }

    @Test
    fun startsUnpaidAndSaveOpensTheUpgradeWhoseBuyLeavesItUnpaid() {
        app.setVip(true) // a stale flag: the store's answer replaces it at start
        compose.repairToPreview()
        // The stale VIP flag has been cleared by the time the preview shows.
        assertFalse(app.isVip())
        compose.onNodeWithText(string(R.string.watermark)).assertIsDisplayed()
        compose.clickButton(string(R.string.save))
        listOf(
            R.string.iap_benefit_no_watermark, R.string.iap_benefit_save, R.string.iap_benefit_unlimited_repairs,
            R.string.iap_benefit_one_time_payment, R.string.iap_benefit_lifetime
        ).forEach { compose.onNodeWithText(string(it), substring = true).assertIsDisplayed() }
        compose.clickButton(string(R.string.buy_lifetime))
        // With no store there are no product details, so BillingDataSource only logs a warning
        // naming the lifetime_pro sku.
        assertTrue(logged("FirebaseAnalytics", "purchase_click") && logged("BillingDataSource", "lifetime_pro"))
        // The failed launch grants nothing.
        assertFalse(app.isVip())
        compose.onNodeWithContentDescription(string(R.string.close)).performClick()
        compose.onNodeWithText(string(R.string.buy_lifetime)).assertDoesNotExist()
    }
}
