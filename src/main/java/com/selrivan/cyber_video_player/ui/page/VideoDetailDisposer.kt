/*
 * Frees the video detail screen's resources when its disposable effect ends. It pauses and then
 * releases the preloaded players and stops all global playback. It then removes memory-cached
 * progress for every episode video except the one on the current pager page. The constructor
 * arguments are kept as fields only so dispose can read them later.
 */
package com.selrivan.cyber_video_player.ui.page

import android.util.Log

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import com.selrivan.cyber_video_player.manager.GlobalPlaybackManager
import com.selrivan.cyber_video_player.manager.VideoPreloadManagerBase
import com.selrivan.cyber_video_player.manager.VideoProgressMemoryCache
import com.selrivan.cyber_video_player.viewmodel.Episode

class VideoDetailDisposer(preloadManager:VideoPreloadManagerBase,pagerState: PagerState,fullEpisodeList: State<List<Episode>>) : DisposableEffectResult {
    private val preloadManager = preloadManager
    private val pagerState = pagerState
    private val fullEpisodeList = fullEpisodeList
    override fun dispose() {
        try {
            Log.d("VideoDetailScreen", "Disposing VideoDetailScreen resources")
            // Pauses before releasing, and stops global playback after both.
            preloadManager.pauseAll()
            preloadManager.releaseAll()
            GlobalPlaybackManager.getInstance().stopAll()
            val memoryCache = VideoProgressMemoryCache.getInstance()
            val currentPageIndex = pagerState.currentPage
            // getOrNull makes an out-of-range page give a null current video id rather than
            // throwing.
            val currentEpisode = fullEpisodeList.value.getOrNull(currentPageIndex)
            val currentVideoId = currentEpisode?.video?.video_id
            // 清除所有非当前集数的视频进度
            val allVideoIds = fullEpisodeList.value.mapNotNull { it.video?.video_id }
            Log.d("VideoDetailScreen", "Collection video count: ${allVideoIds.size}, current video id: $currentVideoId")
            allVideoIds.forEach { videoId ->
                if (currentVideoId == null || videoId != currentVideoId) {
                    memoryCache.removeProgress(videoId)
                    Log.d("VideoDetailScreen", "Cleared progress for video: $videoId")
                }
            }
            Log.d("VideoDetailScreen", "VideoDetailScreen resources disposed successfully")
        } catch (e: Exception) {
            Log.e("VideoDetailScreen", "Error disposing resources", e)
        }
    }
}
