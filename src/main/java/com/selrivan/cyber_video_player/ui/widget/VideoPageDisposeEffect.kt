/*
 * Cleans up when the owning DisposableEffect leaves composition. It unregisters the global speed
 * controller, pauses both the playback controller and the player manager, then clears the
 * controller reference while leaving the player manager reference set. An exception is logged with
 * the video id rather than thrown out of dispose.
 */
package com.selrivan.cyber_video_player.ui.widget

import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.selrivan.cyber_video_player.manager.AliPlayerManager
import com.selrivan.cyber_video_player.manager.GlobalPlaybackManager
import com.selrivan.cyber_video_player.manager.VideoPlaybackController
import com.selrivan.cyber_video_player.network.Video

internal class VideoPageDisposeEffect(
    private val video: Video,
    private val playbackController: MutableState<VideoPlaybackController?>,
    private val playerManager: MutableState<AliPlayerManager?>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            GlobalPlaybackManager.getInstance().unregisterSpeedController()

            Log.d("VideoPage", "Disposing player resources for video: ${video.video_id}")

            playbackController.value?.pause()
            // This inner try lets a failure while pausing the player manager still reach the line
            // that clears the controller.
            try {
                playerManager.value?.pause()
            } catch (e: Exception) {
                Log.e("VideoPage", "Error releasing player for video: ${video.video_id}", e)
            }
            // After this, later reads of the shared state find no controller for this page.
            playbackController.value = null
            Log.d("VideoPage", "Player resources disposed for video: ${video.video_id}")
        } catch (e: Exception) {
            Log.e("VideoPage", "Error in DisposableEffect for video: ${video.video_id}", e)
        }
    }
}
