/*
 * Restores one video's playback after a refresh. It waits, asks the preload manager to preload
 * around the current pager page, then polls for that video's player. If a player is found, it
 * seeks to the saved position when one applies and starts playback. Finally it clears the refresh
 * flag and the saved state. Every wait is a coroutine delay, so the whole sequence takes roughly
 * 1.2 s when it succeeds.
 */
package com.selrivan.cyber_video_player.ui.page

import android.util.Log
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selrivan.cyber_video_player.manager.VideoPreloadManager
import com.selrivan.cyber_video_player.network.Video
import kotlinx.coroutines.delay

/**
 * 恢复视频播放的核心函数
 * 等待播放器重建后，恢复之前保存的播放状态
 * @param preloadManager 视频预加载管理器
 * @param pagerState 视频列表分页状态
 * @param currentVideo 当前需要恢复的视频
 * @param videos 视频列表状态
 * @param currentVideoId 当前保存的视频ID
 * @param currentVideoPosition 当前保存的播放位置（毫秒）
 * @param isRefreshInProgress 是否正在刷新的状态
 */
internal suspend fun restoreVideoPlayback(
    preloadManager: VideoPreloadManager,
    pagerState: PagerState,
    currentVideo: Video,
    videos: State<List<Video>>,
    currentVideoId: MutableState<Long?>,
    currentVideoPosition: MutableState<Long>,
    isRefreshInProgress: MutableState<Boolean>
) {
    Log.d("VideoScreen", "等待播放器重建...")
    delay(300)

    // 重新预加载当前页面的视频
    preloadManager.preloadVideos(videos.value, pagerState.currentPage)
    Log.d("VideoScreen", "已预加载当前页面视频")

    // 等待预加载完成
    delay(200)

    // 获取播放器，确保成功
    var player = preloadManager.getPreloadedPlayer(currentVideo)
    // After the first lookup there are at most three more, each 100 ms apart. If all of them fail,
    // this adds about 300 ms before the function gives up.
    var retryCount = 0
    val maxRetries = 3

    // The log shows the count before the increment, so the three attempts log "(0/3)", "(1/3)" and
    // "(2/3)".
    while (player == null && retryCount < maxRetries) {
        Log.w("VideoScreen", "播放器获取失败，重试 ($retryCount/$maxRetries)...")
        retryCount++
        delay(100)
        player = preloadManager.getPreloadedPlayer(currentVideo)
    }

    if (player != null) {
        Log.d("VideoScreen", "成功获取播放器，准备恢复播放")

        // 强制恢复播放，不管之前是什么状态
        Log.d("VideoScreen", "强制自动播放当前视频: ${currentVideo.video_id}")

        // 如果是同一个视频且有保存的播放位置，则恢复到该位置
        if (currentVideoId.value == currentVideo.video_id && currentVideoPosition.value > 0) {
            Log.d("VideoScreen", "恢复播放位置: ${currentVideoPosition.value} 到视频: ${currentVideo.video_id}")
            // A saved position of 0, or a saved id for a different video, skips the seek, and
            // playback starts from wherever the player already is.
            player.seekTo(currentVideoPosition.value)
        }

        // 强制开始播放
        player.start()
        preloadManager.playOnly(currentVideo.video_id, player)

        // 确保播放真正启动
        delay(200)
        // Start and playOnly are retried only once here; there is no further check after this one.
        if (!player.isPlaying()) {
            Log.w("VideoScreen", "播放似乎未成功启动，进行二次确认")
            player.start()
            preloadManager.playOnly(currentVideo.video_id, player)
        }

        // 等待足够长的时间确保播放稳定
        delay(500)
        Log.d("VideoScreen", "视频已开始播放，允许下一次刷新")
    } else {
        Log.e("VideoScreen", "达到最大重试次数，仍未获取到播放器")
        // The flag is cleared on failure too, so a later refresh is not blocked, while the saved
        // id and position stay untouched.
        isRefreshInProgress.value = false
        return
    }

    // 标记刷新完成
    isRefreshInProgress.value = false

    val savedVideoId = currentVideoId.value
    val targetVideoId = currentVideo.video_id
    // Saved state is cleared only when it belongs to the video just restored; a saved state for
    // another video survives this call.
    if (savedVideoId != null && savedVideoId == targetVideoId) {
        // 重置保存的播放状态
        currentVideoPosition.value = 0L
        currentVideoId.value = null
        Log.d("VideoScreen", "已重置保存的播放状态")
    }
}
