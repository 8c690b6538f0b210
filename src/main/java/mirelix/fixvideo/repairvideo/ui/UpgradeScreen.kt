/*
 * Shows a full-width upgrade dialog that sells a one-time lifetime product and reacts when the
 * purchase completes. The composable gets a billing source for "lifetime_pro" and turns its
 * new-purchase stream into Compose state. When that state holds a non-empty list, it marks the
 * context as VIP and calls onUpgraded. The buy button logs an analytics event and starts the
 * billing flow. Its result comes back only through that observed stream. The close icon and
 * outside taps both go to onDismissRequest.
 */
package mirelix.fixvideo.repairvideo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.firebase.analytics.FirebaseAnalytics
import timber.log.Timber
import mirelix.fixvideo.repairvideo.billing.BillingDataSource
import mirelix.fixvideo.repairvideo.R
import mirelix.fixvideo.repairvideo.getActivity
import mirelix.fixvideo.repairvideo.setVip
import mirelix.fixvideo.repairvideo.ui.theme.fab_background

@Composable
fun UpgradeScreen(
    onDismissRequest: () -> Unit,
    onUpgraded: () -> Unit,
    modifier: Modifier = Modifier
) {

    val context = LocalContext.current

    // This runs on every recomposition and uses the application context. The product id must match
    // the one passed to launchBillingFlow below. The last three arguments are passed as null.
    val billingDataSource = BillingDataSource.getInstance(
        context.applicationContext,
        arrayOf("lifetime_pro"),
        null, null, null
    )

    // The state's value is null until the stream first emits. Each later emission triggers a
    // recomposition, which runs the check below again.
    val request = billingDataSource.observeNewPurchases().observeAsState()

    // Null means nothing has been emitted yet and an empty list means no purchase. Only a
    // non-empty list is treated as an upgrade.
    request.value?.let {
        if (it.isNotEmpty()) {
            context.setVip(true)
            onUpgraded()
            // The log message is read from resources, so it follows the device language.
            Timber.d(stringResource(R.string.purchased_successfully))
        }
    }

    // Turning off the platform default width lets the Box's fillMaxWidth span the window. Its 20dp
    // horizontal padding is then the only side margin.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(usePlatformDefaultWidth = false) // Makes the dialog full width
    ) {
        // The clip comes after the padding, so the rounded corners sit on the inset edge. The
        // Column's white background is drawn inside this clip, which is why its corners appear
        // rounded.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .clip(RoundedCornerShape(12.dp)) // Shape applied here
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(color = Color.White), // Background applied inside
                verticalArrangement = Arrangement.Top
            ) {
                // Title of the Upgrade Dialog
                Text(
                    text = stringResource(R.string.vfixer_pro),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 16.dp),
                    style = MaterialTheme.typography.headlineMedium,
                    textAlign = TextAlign.Center
                )

                // Benefits for the Pro user
                Column(
                    modifier = Modifier.padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.Top
                ) {
                    // Each benefit row puts an emoji before a localized string. The 8dp vertical
                    // padding spaces the five rows evenly.
                    Text(
                        text = "\uD83C\uDFF7\uFE0F ${stringResource(R.string.iap_benefit_no_watermark)}",
                        modifier = Modifier.padding(vertical = 8.dp)
                    )
                    Text(
                        text = "📱 ${stringResource(R.string.iap_benefit_save)}",
                        modifier = Modifier.padding(vertical = 8.dp)
                    )
                    Text(
                        text = "🎥 ${stringResource(R.string.iap_benefit_unlimited_repairs)}",
                        modifier = Modifier.padding(vertical = 8.dp)
                    )
                    Text(
                        text = "💳 ${stringResource(R.string.iap_benefit_one_time_payment)}",
                        modifier = Modifier.padding(vertical = 8.dp)
                    )
                    Text(
                        text = "🔒 ${stringResource(R.string.iap_benefit_lifetime)}",
                        modifier = Modifier.padding(vertical = 8.dp)
                    )
                }

                // The click is logged before the flow starts, so it is counted whether or not the
                // purchase finishes. A successful purchase is picked up by the observer above, not
                // by this handler.
                Button(
                    onClick = {
                        FirebaseAnalytics.getInstance(context).logEvent("purchase_click", null)
                        billingDataSource.launchBillingFlow(context.getActivity(), "lifetime_pro")
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 20.dp)
                        .height(70.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = fab_background
                    )
                ) {
                    ButtonLabel()
                }
            }

            // Close Icon for dismissing the dialog
            IconButton(
                onClick = onDismissRequest,
                modifier = Modifier.align(Alignment.TopEnd)
            ) {
                // The IconButton is declared after the Column in the same Box, so it draws on top
                // of it at the top-end corner.
                CloseIcon()
            }

        }
    }
}

@Composable
@Preview
fun UpgradeScreenPreview() {
    // Renders the dialog with no-op callbacks. It still calls BillingDataSource.getInstance
    // through LocalContext.
    UpgradeScreen(onDismissRequest = {}, onUpgraded = {})
}

@Composable
fun ButtonLabel() {
    // Localized buy label, drawn in titleMedium to fit the 70dp-high button.
    Text(stringResource(R.string.buy_lifetime), style = MaterialTheme.typography.titleMedium)
}

@Composable
fun CloseIcon() {
    // The content description gives screen readers a localized name for the close action.
    Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close))
}
