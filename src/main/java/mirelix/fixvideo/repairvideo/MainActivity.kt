/*
 * Hosts the Compose UI and keeps the VIP flag in step with purchase state. Native libraries load
 * when the class is first initialized. onCreate then sets up billing for the single lifetime
 * product before it builds the screen around a HomeViewModel.
 */
package mirelix.fixvideo.repairvideo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewmodel.compose.viewModel
import timber.log.Timber
import mirelix.fixvideo.repairvideo.billing.BillingDataSource
import mirelix.fixvideo.repairvideo.ui.theme.MireLixTheme
import mirelix.fixvideo.repairvideo.viewmodel.HomeViewModel
import mirelix.fixvideo.repairvideo.viewmodel.HomeViewModelFactory

class MainActivity : ComponentActivity() {
    private lateinit var billingDataSource: BillingDataSource
    /**
     * Gets the shared billing source for the "lifetime_pro" product and subscribes to its
     * purchased flag. The observer is bound to this activity's lifecycle, so updates stop once the
     * activity is destroyed and start again when it is recreated.
     */
    private fun checkBilling() {
        billingDataSource = BillingDataSource.getInstance(
            application,
            arrayOf("lifetime_pro"),
            null,
            null,
            null
        )
        billingDataSource.isPurchased("lifetime_pro").observe(this) {
            Timber.d("Purchased: $it")
            setVip(it!!)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkBilling()
        setContent {
            val viewModel: HomeViewModel =
                viewModel(factory = HomeViewModelFactory(this@MainActivity))
            MireLixTheme {
                MainScreen(viewModel)
            }
        }
    }


    companion object {
        /**
         * Runs once, before any instance exists. A library that cannot be found throws
         * UnsatisfiedLinkError.
         */
        init {
            System.loadLibrary("untrunc")
            System.loadLibrary("avcodec-57")
            System.loadLibrary("avfilter-6")
            System.loadLibrary("avformat-57")
            System.loadLibrary("avutil-55")
            System.loadLibrary("swresample-2")
            System.loadLibrary("swscale-4")
        }
    }
}
