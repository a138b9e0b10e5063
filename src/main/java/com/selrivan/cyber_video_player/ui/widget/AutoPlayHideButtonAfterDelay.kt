/*
 * Does the same one-second delayed start as autoPlayAfterDelay, but after calling play it only
 * hides the play/pause button.
 */
package com.selrivan.cyber_video_player.ui.widget

import androidx.compose.runtime.MutableState
import com.selrivan.cyber_video_player.manager.AliPlayerManager
import com.selrivan.cyber_video_player.manager.PlaybackState
import com.selrivan.cyber_video_player.manager.VideoPlaybackController
import kotlinx.coroutines.delay

internal suspend fun autoPlayHideButtonAfterDelay(
    player: AliPlayerManager,
    controller: VideoPlaybackController,
    playbackState: MutableState<PlaybackState>,
    showPlayPauseButton: MutableState<Boolean>
) {
    delay(1000)
    if (isPlayable(player, playbackState.value)) {
        controller.play()
        // No PLAYING is written here, so playbackState keeps the value it had before the delay.
        showPlayPauseButton.value = false
    }
}
