/*
 * Player listener that counts one more fixed video in the stored preferences whenever playback
 * ends. For users who have not rated yet, it then asks whether the video was fixed. The prompt
 * appears only when isTriangularNumber accepts the updated count, and a yes answer sets the shared
 * dialog state so the rating dialog can be shown.
 */
package mirelix.fixvideo.repairvideo.ui

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import mirelix.fixvideo.repairvideo.R
import mirelix.fixvideo.repairvideo.data.UserPreferences
import mirelix.fixvideo.repairvideo.isTriangularNumber
import mirelix.fixvideo.repairvideo.viewmodel.HomeViewModel

class PlaybackRatingListener(
    private val viewModel: HomeViewModel,
    private val coroutineScope: CoroutineScope,
    private val userPreferences: UserPreferences,
    private val context: Context,
    private val showRatingDialog: MutableState<Boolean>
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        super.onPlaybackStateChanged(playbackState)
        // The view model flag is set before the coroutine starts, so later end events skip this
        // block while the flag stays true.
        if (playbackState == Player.STATE_ENDED && !viewModel.isRatingRequested) {
            viewModel.isRatingRequested = true // Đánh dấu để ngăn nhắc lại
            coroutineScope.launch {
                // The count is incremented before the rated check, so it grows on every handled
                // end even after the user has rated.
                userPreferences.incrementFixedNumber()
                if (!userPreferences.getUserRated()) {
                    val fixedNumber = userPreferences.getFixedNumber()
                    if (isTriangularNumber(fixedNumber)) {
                        // Hiển thị dialog
                        val builder = AlertDialog.Builder(context).apply {
                            setMessage(context.getString(R.string.is_video_fixed))
                            setNegativeButton(context.getString(R.string.no)) { dialog, _ ->
                                logFixedFeedback(context, false)
                                dialog.dismiss()
                            }
                            setPositiveButton(context.getString(R.string.yes_fixed)) { dialog, _ ->
                                logFixedFeedback(context, true)
                                dialog.dismiss()
                                // Only the yes path sets this state; the no path just logs the
                                // answer and closes the dialog.
                                showRatingDialog.value = true
                            }
                        }
                        builder.show()
                    }
                }
            }
        }
    }
}
