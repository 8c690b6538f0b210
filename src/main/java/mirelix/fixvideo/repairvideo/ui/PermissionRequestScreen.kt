/*
 * Full-screen prompt for the video permission: an explanation and a grant button, while a resume
 * effect re-runs the grant callback each time the screen comes back to the foreground.
 */
package mirelix.fixvideo.repairvideo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import mirelix.fixvideo.repairvideo.R
import mirelix.fixvideo.repairvideo.ui.theme.fab_background

@Composable
fun PermissionRequestScreen(
    onRequestPermission: () -> Unit,
    onPermissionGranted: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The user may have granted it in settings meanwhile, so check on every resume.
    LifecycleResumeEffect(Unit) {
        // Called on every resume whether or not the permission was granted, so the callback itself
        // has to check and move on only when it holds.
        onPermissionGranted()
        // Nothing needs undoing on pause, but the effect block has to end with this cleanup.
        onPauseOrDispose { }
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(stringResource(R.string.permission_explanation), textAlign = TextAlign.Center)
        // The button only hands the tap to onRequestPermission; asking for the permission and
        // handling the answer are left to the caller.
        Button(
            onClick = onRequestPermission,
            modifier = Modifier.padding(top = 16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = fab_background)
        ) {
            Text(stringResource(R.string.grant_permission))
        }
    }
}
