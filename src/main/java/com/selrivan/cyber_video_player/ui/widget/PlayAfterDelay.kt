/*
 * Waits one second, then starts playback through the controller only if the player is playable,
 * and mirrors that into the shared playback state, button visibility and callback.
 */
package com.selrivan.cyber_video_player.ui.widget

import com.selrivan.cyber_video_player.manager.AliPlayerManager
import com.selrivan.cyber_video_player.manager.PlaybackState
import com.selrivan.cyber_video_player.manager.VideoPlaybackController
import com.selrivan.cyber_video_player.network.Video

import kotlinx.coroutines.delay

/**
 * 延迟后若可播放则开始播放
 */
internal suspend fun playAfterDelay(
    player: AliPlayerManager,
    controller: VideoPlaybackController,
    onVideoPlaying: ((Video) -> Unit)?,
    video: Video,
    playbackState: androidx.compose.runtime.MutableState<PlaybackState>,
    showPlayPauseButton: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Fixed one-second pause; the caller's coroutine is suspended for it.
    delay(1000)
    // When not playable, it returns without changing any state.
    if (isPlayable(player, playbackState.value)) {
        controller.play()
        playbackState.value = PlaybackState.PLAYING
        showPlayPauseButton.value = false
        onVideoPlaying?.invoke(video)
    }
}
