/*
 * Disposal result that releases the ExoPlayer and clears the view model's saved URI when the
 * owning Compose effect leaves composition.
 */
package mirelix.fixvideo.repairvideo.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import mirelix.fixvideo.repairvideo.viewmodel.HomeViewModel

class PlayerDisposeEffect(
    private val exoPlayer: ExoPlayer,
    private val viewModel: HomeViewModel
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.release()
        viewModel.resetSavedUri()
    }
}
