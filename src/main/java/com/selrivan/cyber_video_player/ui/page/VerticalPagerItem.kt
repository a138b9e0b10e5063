/*
 * Renders one page of a vertical video pager by looking up the video for the page index in a
 * shared list, showing a VideoPage for it or a placeholder when the index has no entry. State
 * owned by the caller (the video returned from the detail screen, its position, and the auto-play
 * and force-refresh flags) is read through delegates, so each recomposition sees current values.
 * When playback completes, it works out the next episode index and opens VideoDetailActivity
 * through the result launcher. Favorite and like clicks call the view model, then launch a
 * coroutine that preloads the matching cover.
 */
package com.selrivan.cyber_video_player.ui.page

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.fragment.app.FragmentActivity

import com.google.gson.Gson
import com.selrivan.cyber_video_player.manager.VideoPreloadManager
import com.selrivan.cyber_video_player.manager.VideoProgressMemoryCache
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.ui.activity.VideoDetailActivity
import com.selrivan.cyber_video_player.ui.widget.VideoPage
import com.selrivan.cyber_video_player.viewmodel.RecommendBookViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Every argument except page is shared by all pager pages; page picks the list entry and, compared
 * with pagerState.currentPage, decides whether this page counts as visible.
 */
@Composable
fun PagerScope.VerticalPagerItem(
    pagerState: PagerState,
    preloadManager: VideoPreloadManager,
    isResume: MutableStateFlow<Boolean>,
    context: Context,
    videoResultLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    viewModel: RecommendBookViewModel,
    coroutineScope: CoroutineScope,
    videosDelegate: State<List<Video>>,
    returnedVideoDelegate: MutableState<Video?>,
    localShouldAutoPlayDelegate: MutableState<Boolean>,
    returnedVideoPositionDelegate: MutableState<Long>,
    forceRefreshDelegate: MutableState<Boolean>,
    showPauseBtn: MutableState<Boolean>,
    page: Int
) {
    // Reading the State inside the composable subscribes this page to list changes, so a page
    // first drawn before its data arrives recomposes once the list fills.
    val videos by videosDelegate
    // getOrNull keeps an index past the list end, such as page 5 of a 3-item list, from throwing
    // and sends it to the placeholder branch.
    val currentVideo = videos.getOrNull(page)
    if (currentVideo != null) {
        // page渲染时再获取当前状态值
        val returnedVideo by returnedVideoDelegate
        // This page only reads these delegates and never writes them; it reacts when the caller
        // changes them.
        val localShouldAutoPlay by localShouldAutoPlayDelegate
        val returnedVideoPosition by returnedVideoPositionDelegate
        val forceRefresh by forceRefreshDelegate
        // Only the page whose video_id matches the returned video is marked; with no returned
        // video every page is false, so only the matching page gets the saved resume position and
        // a fresh playerKey.
        val isReturnedVideo = returnedVideo?.let {
            currentVideo.video_id == it.video_id
        } ?: false

        // 添加状态来跟踪页面是否可见
        val isVisible = page == pagerState.currentPage

        // playerKey embeds currentTimeMillis, so for a returned or force-refreshed video it
        // changes on every recomposition.
        VideoPage(
            video = currentVideo,
            isCurrentPage = isVisible,
            // 预加载和生命周期管理相关参数
            preloadManager = preloadManager,
            modifier = Modifier.fillMaxSize(),
            showControls = true,
            isResume = isResume,
            shouldAutoPlay = localShouldAutoPlay,
            // 传递返回播放进度信息
            resumePosition = if (isReturnedVideo) returnedVideoPosition else 0L,
            onCompleted = {
                Log.d(
                    "VideoScreen",
                    "Video completed, preparing to navigate to VideoDetailActivity-----total====${
                        currentVideo.book_info?.video_total?.toString() ?: "null"
                    }"
                )
                try {
                    // 计算下一个视频的索引
                    val nextPage = if (currentVideo.video_index == (currentVideo.book_info?.video_total ?: 0) - 1) {
                        // 最后一个视频，回到第一个
                        // 总数大于1时 video_index 设为1，否则为0
                        currentVideo.video_index = if ((currentVideo.book_info?.video_total ?: 0) > 1) 1 else 0
                        // The last episode targets index 0 and also rewrites the video's own
                        // video_index: with video_total 5 and video_index 4, nextPage is 0 and
                        // video_index becomes 1; with index 2, nextPage is 3. Without book_info
                        // the total is 0, so the last-episode branch needs video_index -1.
                        0
                    } else {
                        // 普通情况，返回下一个
                        currentVideo.video_index + 1
                    }

                    Log.d(
                        "VideoScreen",
                        "Video info - video_id: ${currentVideo.video_id}, video_index: ${currentVideo.video_index}, nextPage: $nextPage"
                    )
                    // Only a single-episode book stores progress 1 for this video before
                    // navigating; a null book_info fails the check.
                    if (currentVideo.book_info?.video_total == 1) {
                        val viewProgressMemoryCache = VideoProgressMemoryCache.getInstance()
                        viewProgressMemoryCache.saveProgress(
                            currentVideo.video_id,
                            1
                        )
                    }
                    // The JSON carries any video_index just rewritten above, alongside a start
                    // position of 0 and the computed episode index.
                    val intent = Intent(context, VideoDetailActivity::class.java).apply {
                        putExtra("video", Gson().toJson(currentVideo))
                        putExtra("position", 0L)
                        putExtra("video_index", nextPage)
                        putExtra("isOnCompleted", true)
                        putExtra("is_home", true)
                    }

                    when {
                        // Both Activity branches use the result launcher so the caller's callback
                        // receives the detail screen's result; FragmentActivity is tested first
                        // because it is also an Activity.
                        context is FragmentActivity -> {
                            Log.d("VideoScreen", "Launching VideoDetailActivity from FragmentActivity")
                            videoResultLauncher.launch(intent)
                        }
                        context is Activity -> {
                            Log.d("VideoScreen", "Launching VideoDetailActivity from Activity")
                            videoResultLauncher.launch(intent)
                        }
                        else -> {
                            Log.e("VideoScreen", "Context is not an Activity, cannot launch VideoDetailActivity")
                            // startActivity from a non-Activity context needs
                            // FLAG_ACTIVITY_NEW_TASK, and no result comes back on this path.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(intent)
                        }
                    }
                } catch (e: Exception) {
                    // 异常处理，避免应用崩溃
                    Log.e("VideoScreen", "Error navigating to VideoDetailActivity", e)
                }
            },
            isReturnedVideo = isReturnedVideo,
            onFavorite = { currentVideo ->
                Log.i("like", "=============onFavoriteClick")
                viewModel.toggleFavorite(
                    currentVideo.video_id,
                    currentVideo.book_id,
                    currentVideo.is_favorite
                )
                // 使用协程作用域来处理挂起函数
                coroutineScope.launch {
                    // The suspend preload starts after toggleFavorite returns and runs in the
                    // caller's scope, outliving this click callback.
                    preloadFavoriteCover(context, currentVideo)
                }
            },
            onLike = { currentVideo ->
                Log.i("like", "=============onLikeClick")
                viewModel.likeVideo(
                    currentVideo.video_id,
                    currentVideo.book_id.orEmpty(),
                    currentVideo.is_like
                )
                coroutineScope.launch {
                    // Same pattern as favorite but with the video's own cover; the like call turns
                    // a null book_id into an empty string, while toggleFavorite receives it
                    // unchanged.
                    preloadLikeCover(context, currentVideo)
                }
            },
            videoResultLauncher = videoResultLauncher,
            // 传递强制刷新标识，如果是当前返回的视频，使用特殊的playerKey来强制刷新
            playerKey = if (forceRefresh || isReturnedVideo) "${currentVideo.video_id}-${System.currentTimeMillis()}" else null,
            onShowPauseBtnChanged = { showPause ->
                // 更新显示暂停按钮的状态
                showPauseBtn.value = showPause
            }
        )
    } else {
        // Shown whenever the list has no entry at this index, such as before the first load.
        Box(
            modifier = Modifier
                .fillMaxSize()
        ) {
            Text("暂无内容", color = Color.White)
        }
    }
}
