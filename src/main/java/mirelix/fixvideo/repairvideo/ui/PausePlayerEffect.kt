/*
 * Lifecycle effect result that stops the ExoPlayer from playing when the lifecycle pauses or the
 * effect is disposed.
 */
package mirelix.fixvideo.repairvideo.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import androidx.media3.exoplayer.ExoPlayer

class PausePlayerEffect(
    private val scope: LifecycleResumePauseEffectScope,
    private val exoPlayer: ExoPlayer
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Clearing playWhenReady pauses the player but does not release it.
        exoPlayer.playWhenReady = false
    }
}
