/*
 * Waits one second, then starts playback through the controller if isPlayable accepts the player
 * and current state. It also records PLAYING and hides the play/pause button.
 */
package com.selrivan.cyber_video_player.ui.widget

import androidx.compose.runtime.MutableState
import com.selrivan.cyber_video_player.manager.AliPlayerManager
import com.selrivan.cyber_video_player.manager.PlaybackState
import com.selrivan.cyber_video_player.manager.VideoPlaybackController
import kotlinx.coroutines.delay

internal suspend fun autoPlayAfterDelay(
    player: AliPlayerManager,
    controller: VideoPlaybackController,
    playbackState: MutableState<PlaybackState>,
    showPlayPauseButton: MutableState<Boolean>
) {
    // Cancelling the calling coroutine during this wait skips the play call entirely.
    delay(1000)
    // The state is read after the wait, so a change made meanwhile is what gets checked.
    if (isPlayable(player, playbackState.value)) {
        controller.play()
        playbackState.value = PlaybackState.PLAYING
        showPlayPauseButton.value = false
    }
}
