/*
 * Plays a repaired video and offers actions on it, with saving, sharing and watermark removal
 * gated on VIP status, while user actions and outcomes go to Firebase Analytics. If the view model
 * has no fixed path, the screen shows a toast and navigates back. Otherwise one remembered
 * ExoPlayer receives the path as a media item, and its listeners log the result and can raise the
 * rating dialog. Several remembered flags (progress, upgrade, VIP, rating) decide which dialogs
 * and badges appear. The saved-URI flow from the view model clears the progress dialog.
 */
package mirelix.fixvideo.repairvideo.ui

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.navigation.NavHostController
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import mirelix.fixvideo.repairvideo.R
import mirelix.fixvideo.repairvideo.VFIXER_LINK
import mirelix.fixvideo.repairvideo.VFIXER_MARKET_ADDRESS
import mirelix.fixvideo.repairvideo.data.UserPreferences
import mirelix.fixvideo.repairvideo.getActivity
import mirelix.fixvideo.repairvideo.isVip
import mirelix.fixvideo.repairvideo.openAppOnStore
import mirelix.fixvideo.repairvideo.sendFeedback
import mirelix.fixvideo.repairvideo.ui.theme.fab_background
import mirelix.fixvideo.repairvideo.ui.theme.sunset_orange
import mirelix.fixvideo.repairvideo.viewmodel.HomeViewModel

/**
 * Sends a "fix_result" event whose "is_succeeded" flag is the given result. The player listener
 * calls it with true on every change to STATE_READY, which can happen again after buffering, and
 * with false on every player error. So one video can log several results.
 */
internal fun logFixedFeedback(context: Context, isFixed: Boolean) {
    val bundle = Bundle().apply {
        putBoolean("is_succeeded", isFixed)
    }
    FirebaseAnalytics.getInstance(context).logEvent("fix_result", bundle)
}

/**
 * Draws a button with an icon and a label, plus an optional orange "Pro" tag pinned to its top-end
 * corner. The tag is only visual. onClick is passed through unchanged, so each caller does its own
 * VIP check.
 */
@Composable
fun ProButton(
    onClick: () -> Unit,
    imageVector: ImageVector,
    textId: Int,
    showBadge: Boolean
) {
    Box {
        Button(
            onClick = onClick,
            modifier = Modifier.padding(4.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = fab_background
            )
        ) {
            // A null content description marks the icon as decorative, so the text label is the
            // only accessible name.
            Icon(
                imageVector,
                null,
                modifier = Modifier.padding(end = 8.dp)
            )
            Text(stringResource(id = textId))
        }
        // The tag is declared after the button inside the same Box, so it is drawn on top of the
        // button's corner.
        if (showBadge) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .background(sunset_orange, RoundedCornerShape(4.dp))
            ) {
                Text(
                    "Pro",
                    color = Color.White,
                    modifier = Modifier.padding(horizontal = 2.dp, vertical = 0.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

    }

}

@Composable
@Preview
fun ProButtonPreview() {
    ProButton(
        onClick = { },
        imageVector = Icons.Default.Share,
        textId = R.string.share,
        showBadge = false
    )
}

/**
 * Needs viewModel.fixedVideoPath to be set before the screen opens. The player, listeners and
 * dispose and resume effects are set up only for a non-null path.
 */
@Composable
fun VideoPreviewScreen(
    navController: NavHostController,
    viewModel: HomeViewModel,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    if (viewModel.fixedVideoPath == null) {
        // Keyed on Unit, so the toast, the back navigation and the crash log run once while this
        // branch stays in the composition, not on every recomposition.
        LaunchedEffect(Unit) {
            Toast.makeText(
                context,
                context.getString(R.string.toast_video_repair_failed),
                Toast.LENGTH_LONG
            ).show()
            navController.navigateUp()
            FirebaseCrashlytics.getInstance().log("Fixed video path is null")
        }
        // Returns before any player is built, so no release effect is needed on this path.
        return
    }

    val fixedVideoPath = viewModel.fixedVideoPath!!
    val showProgressBar = remember {
        mutableStateOf(false)
    }
    val showUpgradeScreen = remember {
        mutableStateOf(false)
    }
    // A snapshot taken at first composition and refreshed only by the upgrade screen's success
    // callback. Badges and the watermark use this snapshot. The click handlers call
    // context.isVip() afresh, so the two can disagree until a refresh.
    val isVip = remember {
        mutableStateOf(context.isVip())
    }
    val showRatingDialog = remember { mutableStateOf(false) }
    val savedVideoUri = viewModel.saveVideoUri.collectAsState()
    // One player per time on screen. It is not keyed on the path, so a new path reuses this
    // player.
    val player = remember { ExoPlayer.Builder(context).build() }
    // Keyed on the path, so a different path builds a new item and restarts the effect below.
    val item = remember(fixedVideoPath) {
        MediaItem.fromUri(fixedVideoPath)
    }
    val coroutineScope = rememberCoroutineScope()
    // Rebuilt on every recomposition. It is shared by the rating listener and by markUserRated
    // after a five-star rating.
    val preferences = UserPreferences(context)

    // Sets the item, asks playback to start as soon as it is ready, and then prepares. The
    // listeners are attached in the same effect run.
    LaunchedEffect(item) {
        player.run {
            setMediaItem(item)
            playWhenReady = true
            prepare()
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_READY) {
                        logFixedFeedback(context, true)
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    logFixedFeedback(context, false)
                }
            })
            // Receives the rating-dialog flag, so playback events can open the RatingDialog shown
            // at the bottom of this screen.
            addListener(PlaybackRatingListener(viewModel, coroutineScope, preferences, context, showRatingDialog))
        }
    }

    // Runs again whenever the emitted URI changes. A null value does nothing, and a non-null one
    // closes the progress dialog opened by Save and confirms with a toast.
    LaunchedEffect(savedVideoUri.value) {
        if (savedVideoUri.value != null) {
            showProgressBar.value = false
            Toast.makeText(
                context,
                context.getString(R.string.video_saved_successfully),
                Toast.LENGTH_LONG
            ).show()
        }
    }
    // The player is handed to PlayerDisposeEffect when the screen leaves the composition.
    DisposableEffect(Unit) { PlayerDisposeEffect(player, viewModel) }
    LifecycleResumeEffect(Unit) { PausePlayerEffect(this, player) }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives the player area all the height left after the two button rows.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp)
                .weight(1f)
        ) {

            // The factory runs once, so the player and control settings are applied a single time
            // to the created PlayerView.
            AndroidView(
                modifier = Modifier.fillMaxWidth(),
                factory = {
                    PlayerView(it).apply {
                        this.player = player
                        // Controls appear only when the user taps, not automatically at start.
                        // Skip and seek buttons are hidden because only one item is loaded.
                        this.controllerAutoShow = false
                        this.setShowNextButton(false)
                        this.setShowPreviousButton(false)
                        this.setShowRewindButton(false)
                        this.setShowFastForwardButton(false)
                    }
                }
            )

            // Watermark as overlay on player
            if (!isVip.value) {
                // The offset moves the watermark 50dp above the centre of the player area.
                Text(
                    stringResource(R.string.watermark),
                    modifier = Modifier
                        .align(Alignment.Center)
                        .offset(y = (-50).dp),
                    color = fab_background, fontSize = 30.sp
                )
            }

        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // Only goes back to the previous screen, where the repair can be started again.
            ProButton(
                onClick = {
                    FirebaseAnalytics.getInstance(context)
                        .logEvent("repair_again_click", null)
                    navController.navigateUp()
                },
                imageVector = Icons.Default.Refresh,
                textId = R.string.repair_again,
                showBadge = false
            )

            // A VIP user gets the progress dialog and a gallery save. The dialog is closed by the
            // saved-URI effect above. Anyone else gets the upgrade screen.
            ProButton(
                onClick = {
                    FirebaseAnalytics.getInstance(context).logEvent("save_click", null)
                    if (context.isVip()) {
                        showProgressBar.value = true
                        viewModel.saveToGallery(context)
                    } else {
                        showUpgradeScreen.value = true
                    }
                },
                imageVector = ImageVector.vectorResource(R.drawable.baseline_save_24),
                textId = R.string.save,
                showBadge = !isVip.value
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // Shown only while the snapshot says non-VIP. The toast branch is reached when the
            // user has become VIP but the snapshot has not been refreshed yet.
            if (!isVip.value) ProButton(
                onClick = {
                    FirebaseAnalytics.getInstance(context)
                        .logEvent("remove_watermark_click", null)
                    if (!context.isVip()) {
                        showUpgradeScreen.value = true
                    } else {
                        Toast.makeText(
                            context,
                            context.getString(R.string.toast_removed_watermark),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                },
                imageVector = ImageVector.vectorResource(R.drawable.baseline_hide_source_24),
                textId = R.string.remove_watermark,
                showBadge = true
            )

            // Follows the same gate as Save, but it shows no progress dialog.
            ProButton(
                onClick = {
                    FirebaseAnalytics.getInstance(context).logEvent("share_click", null)
                    if (context.isVip()) {
                        viewModel.share(context)
                    } else {
                        showUpgradeScreen.value = true
                    }
                },
                imageVector = Icons.Default.Share,
                textId = R.string.share,
                showBadge = !isVip.value
            )
        }

        if (showUpgradeScreen.value)
            // The first callback only closes the screen. The second also refreshes the VIP
            // snapshot, which removes the watermark, the Pro tags and the remove-watermark button.
            UpgradeScreen({
                showUpgradeScreen.value = false
            }, {
                showUpgradeScreen.value = false
                isVip.value = context.isVip()
            }
            )

        if (showProgressBar.value)
            ProgressBarDialog()

        // Ratings below 5 open the feedback flow, for example 4 leads to sendFeedback without
        // marking the user as rated. A rating of exactly 5 opens the store listing and stores the
        // rated mark asynchronously. In both cases the dialog closes and the rating is logged.
        if (showRatingDialog.value) {
            RatingDialog(
                onDismissRequest = {
                    showRatingDialog.value = false
                },
                onRate = { rating: Int ->
                    if (rating < 5) {
                        context.getActivity()?.sendFeedback()
                    } else {
                        context.openAppOnStore(VFIXER_MARKET_ADDRESS, VFIXER_LINK)
                        coroutineScope.launch {
                            markUserRated(preferences)
                        }
                    }
                    showRatingDialog.value = false
                    logInAppRating(context, rating)
                }
            )
        }
    }
}

/**
 * Logs a "rate_in_app" event carrying the star value chosen in the rating dialog.
 */
private fun logInAppRating(context: Context, rating: Int) {
    val bundle = Bundle().apply {
        putInt("rating", rating)
    }
    FirebaseAnalytics.getInstance(context).logEvent("rate_in_app", bundle)
}
