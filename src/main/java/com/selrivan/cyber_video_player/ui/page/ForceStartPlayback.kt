/*
 * Nudges playback after a page change: after a 100 ms pause it starts the current video's
 * preloaded player and hands it to playOnly, but only if the player exists, is not playing and
 * auto-play is on.
 */
package com.selrivan.cyber_video_player.ui.page

import android.util.Log
import androidx.compose.runtime.MutableState
import com.selrivan.cyber_video_player.manager.VideoPreloadManager
import com.selrivan.cyber_video_player.network.Video
import kotlinx.coroutines.delay

suspend fun forceStartPlayback(
    preloadManager: VideoPreloadManager,
    currentVideo: Video,
    shouldAutoPlayState: MutableState<Boolean>
) {
    delay(100)
    val player = preloadManager.getPreloadedPlayer(currentVideo)
    // If any condition is false the call does nothing, so repeating it on a video that is already
    // playing has no effect.
    if (player != null && !player.isPlaying() && shouldAutoPlayState.value) {
        Log.d("VideoScreen", "Force starting playback for video ${currentVideo.video_id} after page change")
        player.start()
        preloadManager.playOnly(currentVideo.video_id, player)
    }
}
