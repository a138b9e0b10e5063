/*
 * Starts playback when this video's page becomes current, after a short wait, and updates the
 * shared Compose state so the UI hides the play/pause button and the caller hears about it. If the
 * player is not playable, it asks the controller to retry, waits 200 ms and checks once more. The
 * retry counter lives in a MutableIntState, so the maxRetryCount limit holds across calls, not
 * just within one.
 */
package com.selrivan.cyber_video_player.ui.widget

import android.util.Log

import com.selrivan.cyber_video_player.manager.AliPlayerManager
import com.selrivan.cyber_video_player.manager.PlaybackState
import com.selrivan.cyber_video_player.manager.VideoPlaybackController
import com.selrivan.cyber_video_player.network.Video

import kotlinx.coroutines.delay

/**
 * 当前页面时自动播放
 */
private suspend fun autoPlayWhenCurrent(
    video: Video,
    currentPlayerManager: AliPlayerManager,
    onVideoPlaying: ((Video) -> Unit)?,
    maxRetryCount: Int,
    playbackState: androidx.compose.runtime.MutableState<PlaybackState>,
    playbackController: androidx.compose.runtime.MutableState<VideoPlaybackController?>,
    showPlayPauseButton: androidx.compose.runtime.MutableState<Boolean>,
    retryCount: androidx.compose.runtime.MutableIntState
) {
    // Short wait before the first playability check.
    delay(50)
    Log.d("VideoPage", "Auto-play triggered for video ${video.video_id} when becoming current page")
    
    // If it is playable but already playing, neither branch runs, so nothing changes.
    if (isPlayable(currentPlayerManager, playbackState.value) && !currentPlayerManager.isPlaying()) {
        playbackController.value?.play()
        playbackState.value = PlaybackState.PLAYING
        showPlayPauseButton.value = false
        onVideoPlaying?.invoke(video)
    } else if (!isPlayable(currentPlayerManager, playbackState.value) && retryCount.intValue < maxRetryCount) {
        // The count goes up before the retry, so with maxRetryCount 3 at most three retries happen
        // over repeated calls.
        retryCount.intValue = retryCount.intValue + 1
        playbackController.value?.retry()
        delay(200)
        // Second and last check; if it still fails, playback state and button are left as they
        // were.
        if (isPlayable(currentPlayerManager, playbackState.value)) {
            playbackController.value?.play()
            playbackState.value = PlaybackState.PLAYING
            showPlayPauseButton.value = false
            onVideoPlaying?.invoke(video)
        }
    }
}
