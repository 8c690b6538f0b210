/*
 * Shows the corrupted videos found by a scan, but only once video read permission is held.
 * Permission is kept as local state. It can be set at first composition, by the system permission
 * dialog's answer, or by the request screen's granted callback, and each path that finds it
 * granted calls viewModel.loadCorruptedVideos. The view model's scanning flag and video list then
 * decide whether the spinner, the empty message or the list is drawn. A floating button opens the
 * system document picker, and a picked file reaches onSelected just as a tapped list item does.
 * Analytics events record picks, button taps and permission answers.
 */
package mirelix.fixvideo.repairvideo.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import timber.log.Timber
import mirelix.fixvideo.repairvideo.R
import mirelix.fixvideo.repairvideo.db.Video
import mirelix.fixvideo.repairvideo.getVideoInfo
import mirelix.fixvideo.repairvideo.getVideoPermission
import mirelix.fixvideo.repairvideo.ui.theme.fab_background
import mirelix.fixvideo.repairvideo.viewmodel.HomeViewModel

@Composable
fun VideoListScreen(
    viewModel: HomeViewModel,
    onSelected: (video: Video) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current

    // The permission is read once when this composable enters composition and is remembered after
    // that. Later changes arrive only through the callbacks below, which reassign it.
    var hasPermission by remember { mutableStateOf(checkVideoPermission(context)) }
    // An initial value of true makes the first frame show the spinner rather than the empty
    // message before the LiveData has emitted.
    val isScanningCorrupted by viewModel.isScanningCorrupted.observeAsState(initial = true)
    val corruptedVideos by viewModel.corruptedVideos.collectAsState()

    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        uri?.let {
            Timber.d("Uri :$it, name: ${viewModel.corruptedVideo?.name}")
            // When getVideoInfo returns null nothing is selected, yet the analytics event below is
            // still logged for that Uri.
            getVideoInfo(context, it)?.let { video -> onSelected(video) }
            FirebaseAnalytics.getInstance(context).logEvent("got_corrupted_video_from_document", null)
        }
    }

    Log.i("Test", "open HomeScreen")
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        hasPermission = isGranted
        // A denial only updates the state, which makes the screen fall back to the permission
        // request screen.
        if (isGranted) {
            viewModel.loadCorruptedVideos(context)
        }
        val bundle = Bundle()
        bundle.putBoolean("allow", isGranted)
        FirebaseAnalytics.getInstance(context).logEvent("grant_permission", bundle)
    }

    // The constant key makes this run once per entry into composition, so it scans only when
    // permission was already held. The other grant paths start their own scan.
    LaunchedEffect(true) {
        if (hasPermission) viewModel.loadCorruptedVideos(context)
    }

    if (hasPermission) {
        Box(modifier = modifier.fillMaxSize()) {
            if (isScanningCorrupted) {
                Column(
                    modifier = Modifier
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator()
                    Text(
                        text = stringResource(R.string.scanning_please_wait),
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
            } else {
                // The empty message is shown only after scanning has finished and the list is
                // still empty.
                if (corruptedVideos.isEmpty()) {
                    Text(
                        text = stringResource(R.string.no_corrupted_videos),
                        modifier = Modifier.align(Alignment.Center)
                    )
                }
            }

            // The list is drawn whatever the scanning flag says. While a rescan runs with earlier
            // results, the list and the centred spinner are stacked together in the Box.
            if (corruptedVideos.isNotEmpty()) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                ) {
                    items(corruptedVideos) { video ->
                        VideoItem(video = video, onSelected = onSelected)
                    }
                }
            }

            ExtendedFloatingActionButton(
                onClick = {
                    launcher.launch(arrayOf("video/*"))
                    FirebaseAnalytics.getInstance(context).logEvent("open_document_tree_for_corrupted", null)
                },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp),
                containerColor = fab_background,
                contentColor = Color.White,
            ) {
                Text("Add Corrupt video")
            }
        }
    } else {
        // The granted callback checks the real permission again instead of assuming it was
        // granted, and scans only if the check passes.
        PermissionRequestScreen(
            onRequestPermission = {
                permissionLauncher.launch(getVideoPermission())
            },
            onPermissionGranted = {
                hasPermission = checkVideoPermission(context)
                if (hasPermission) {
                    viewModel.loadCorruptedVideos(context)
                }
            },
            modifier = modifier
        )
    }
}

// Android 13+ uses the granular media permission instead of external storage access.
private fun checkVideoPermission(context: Context): Boolean {
    return if (Build.VERSION.SDK_INT >= 33) {
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_MEDIA_VIDEO
        ) == PackageManager.PERMISSION_GRANTED
    } else {
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }
}
