/*
 * Runs a timed sequence that rebuilds playback when the user comes back from a detail page. It
 * stops and pauses everything, releases the current page's player, waits for recomposition,
 * preloads again, and then re-checks the player in a separately launched coroutine. Page index,
 * video list and saved position come in as Compose state and are re-read after each delay. It ends
 * by clearing forceRefresh, justReturnedFromDetail and returnedVideo, so callers can use those
 * flags to tell that a return is in progress.
 */
package com.selrivan.cyber_video_player.ui.page

import android.content.Context
import android.util.Log
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selrivan.cyber_video_player.manager.GlobalPlaybackManager
import com.selrivan.cyber_video_player.manager.VideoPreloadManager
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.utils.DevicePerformanceUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 从详情页返回后重置播放状态并恢复当前视频的播放
 */
suspend fun returnFromDetail(
    preloadManager: VideoPreloadManager,
    pagerState: PagerState,
    coroutineScope: CoroutineScope,
    startTime: Long,
    videos: State<List<Video>>,
    returnedVideo: MutableState<Video?>,
    returnedVideoPosition: MutableState<Long>,
    context: Context,
    forceRefresh: MutableState<Boolean>,
    justReturnedFromDetail: MutableState<Boolean>
) {
    // 第二步：暂停所有当前播放的视频
    GlobalPlaybackManager.getInstance().stopAll()
    Log.d("VideoScreen", "[${System.currentTimeMillis()}] Step 2: GlobalPlaybackManager stopped all playback")
    preloadManager.pauseAll()
    Log.d("VideoScreen", "[${System.currentTimeMillis()}] Step 2: preloadManager paused all players")

    // 第三步：释放当前页面视频的播放器
    videos.value.getOrNull(pagerState.currentPage)?.let { currentVideo ->
        Log.d("VideoScreen", "[${System.currentTimeMillis()}] Step 3: Current video at page ${pagerState.currentPage}: ${currentVideo.video_id}")

        // 释放当前视频的播放器
        try {
            // Wrapped in try so a failed release still lets the preload and resume steps run.
            preloadManager.releasePlayer(currentVideo.video_id)
            Log.d("VideoScreen", "[${System.currentTimeMillis()}] Step 3: Released player for video: ${currentVideo.video_id}")
        } catch (e: Exception) {
            Log.e("VideoScreen", "[${System.currentTimeMillis()}] Step 3: Error releasing player", e)
        }
    } ?: run {
        Log.d("VideoScreen", "[${System.currentTimeMillis()}] Step 3: No current video item at page ${pagerState.currentPage}")
    }

    // 第四步：等待UI重建
    Log.d("VideoScreen", "[${System.currentTimeMillis()}] Step 4: Waiting for UI rebuild with delay")
    delay(300) // 适当延迟等待UI重建

    // 第五步：重新启动预加载
    Log.d("VideoScreen", "[${System.currentTimeMillis()}] Step 5: Preloading videos again after UI rebuild")
    // Must come after the release above, so the current video gets a fresh player rather than the
    // one just freed.
    preloadManager.preloadVideos(videos.value, pagerState.currentPage)

    // 添加额外的强制预加载，确保下一个视频也被预加载
    if (pagerState.currentPage + 1 < videos.value.size) {
        val nextIndex = pagerState.currentPage + 1
        videos.value.getOrNull(nextIndex)?.let { nextVideo ->
            Log.d("VideoScreen", "[${System.currentTimeMillis()}] Step 5.1: Explicitly preloading next video at index $nextIndex")
            preloadManager.preloadVideos(videos.value, nextIndex)
        }
    }

    delay(200) // 等待预加载启动

    // 第六步：重新准备当前播放器
    val currentVideo = videos.value.getOrNull(pagerState.currentPage)
    val position = returnedVideoPosition.value
    val videoToResume = returnedVideo.value

    if (currentVideo != null) {
        Log.d("VideoScreen", "[${System.currentTimeMillis()}] Step 6: Re-preparing player for video: ${currentVideo.video_id}")

        // This try covers only the lookup and the launch call; launch returns at once, so an
        // exception inside the coroutine is not caught here.
        try {
            Log.d("VideoScreen", "[${System.currentTimeMillis()}] Step 6: Force auto-play enabled regardless of current setting")

            // 尝试重新获取播放器
            val player = preloadManager.getPreloadedPlayer(currentVideo)
            Log.d("VideoScreen", "[${System.currentTimeMillis()}] Step 6: Got preloaded player, isPlaying: ${player.isPlaying()}, isPrepared: ${player.isPrepared()}")

            Log.d("VideoScreen", "[${System.currentTimeMillis()}] Step 6: Player prepared status: ${player.isPrepared()}")

            // 使用单一协程处理所有播放逻辑
            coroutineScope.launch {
                // 等待播放器状态更新
                delay(400)

                if (!player.isPlaying()) {
                    Log.w("VideoScreen", "[${System.currentTimeMillis()}] Step 6: Playback failed after multiple attempts for video: ${currentVideo.video_id}")
                } else {
                    // When the player is already playing, the saved position is dropped and no
                    // seek is made, so playback goes on from where the player is.
                    returnedVideoPosition.value = 0L
                    return@launch // 已经在播放，无需继续处理
                }

                // 未在播放时，作为最后的保障使用playOnly方法
                preloadManager.playOnly(currentVideo.video_id, player)

                // 强制seekTo到保存的位置
                val deviceParamsDelay = if (DevicePerformanceUtils.isLowEndDevice(context)) 150L else 100L
                delay(deviceParamsDelay) // 根据设备性能适当延迟
                // Reads the state value at this moment, not the position local captured earlier,
                // so any change made to it in the meantime is the one used.
                player.seekTo(returnedVideoPosition.value)

                // 清除返回位置
                returnedVideoPosition.value = 0L
                Log.d("VideoScreen", "[${System.currentTimeMillis()}] Step 6: Final playback attempt initiated for video: ${currentVideo.video_id}")
            }
        } catch (e: Exception) {
            Log.e("VideoScreen", "[${System.currentTimeMillis()}] Step 6: Error preparing player", e)
        }
    } else {
        Log.d("VideoScreen", "[${System.currentTimeMillis()}] No video to prepare")
    }

    // Elapsed time is measured from the caller's startTime, so it includes any time spent before
    // this function was entered.
    Log.d("VideoScreen", "[${System.currentTimeMillis()}] Step 7: All operations completed after ${System.currentTimeMillis() - startTime}ms")

    // 延迟后重置forceRefresh状态
    delay(200)
    // Cleared only after the whole sequence, so forceRefresh stays true through the release,
    // preload and launch steps.
    forceRefresh.value = false
    Log.d("VideoScreen", "[${System.currentTimeMillis()}] Step 7: forceRefresh reset to false")

    // 重置所有与返回相关的状态
    delay(100)
    justReturnedFromDetail.value = false
    returnedVideo.value = null
    Log.d("VideoScreen", "[${System.currentTimeMillis()}] Step 7: All return states reset: justReturnedFromDetail=false, returnedVideo=null")
}
