/*
 * Shows recommended videos from the view model in a vertical pager. It adds pull-to-refresh at the
 * top, loading of more pages past the end, a search button and a report menu. Players come from
 * the preload manager: each page change preloads around the current index and plays only that
 * video, and fragment lifecycle events pause, resume or repeatedly stop playback. A refresh
 * releases every player, records the current video's id and position while `isRefreshing` is true,
 * then hands off to `restoreVideoPlayback` when it turns false. Returning from the detail activity
 * stores the parsed video and position, which the next home-fragment ON_RESUME passes to
 * `returnFromDetail`. Shared state lives in remembered `MutableState` holders that pager items and
 * helpers read and write.
 */
package com.selrivan.cyber_video_player.ui.page

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import com.google.gson.Gson
import com.selrivan.App
import com.selrivan.cyber_video_player.HomeActivity
import com.selrivan.cyber_video_player.ext.RememberLifecycleEvent
import com.selrivan.cyber_video_player.manager.GlobalPlaybackManager
import com.selrivan.cyber_video_player.manager.PerformanceMonitorManager
import com.selrivan.cyber_video_player.manager.VideoPreloadManager
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.ui.util.noRippleClickable
import com.selrivan.cyber_video_player.ui.widget.LoadMoreIndicator
import com.selrivan.cyber_video_player.viewmodel.RecommendBookViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Feed screen composable. `refreshTriggeredFlow` requests a refresh from outside, and
 * `onRefreshComplete` is invoked whenever that request's value changes. `onReturnedVideoCallback`
 * receives the video and position that the detail activity hands back, and `shouldAutoPlay` seeds
 * the local autoplay flag.
 */
@SuppressLint("UnrememberedMutableState")
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun VideoScreen(
    viewModel: RecommendBookViewModel,
    fragmentLifecycle: Lifecycle,
    onReturnedVideoCallback: ((Video, Long) -> Unit)? = null,
    shouldAutoPlay: Boolean = true,
    refreshTriggeredFlow: Flow<Boolean>,
    onRefreshComplete: (() -> Unit)? = null
) {
    // 后台停止播放的循环计数
    var stopLoopCount = 0
    // True between ON_RESUME and ON_PAUSE of `fragmentLifecycle`. Each pager item receives it as
    // `isResume`.
    val pageVisibleFlow = remember { MutableStateFlow(false) }
    val context = LocalContext.current
    // The `State` object itself is kept so it can be handed to pager items and helpers, which then
    // read the latest list rather than a captured snapshot.
    val videosState = viewModel.recommendVideos.collectAsState(initial = emptyList())
    val videos by videosState
    val isLoading by viewModel.loadingState.collectAsState(initial = false)
    // Feed page number requested when loading more. It starts at 1 and is incremented both by the
    // pull-past-end gesture and by the near-end check on page change.
    var currentPage by remember { mutableIntStateOf(1) }
    // The page count is a lambda over the list size, so the pager grows as loaded pages are
    // appended.
    val pagerState = rememberPagerState(pageCount = { videos.size })
    val preloadManager = remember { VideoPreloadManager.getInstance(context) }

    // 刷新状态
    val isRefreshing by viewModel.isRefreshing.collectAsState(initial = false)
    var playerReadyState = remember { mutableStateOf(false) }
    // The value is a `Boolean`, so the effect keyed on it restarts only when the value flips, not
    // when the same value is emitted again.
    val triggerRefresh by refreshTriggeredFlow.collectAsState(initial = false)
    
    // 记录triggerRefresh的值
    Log.d("VideoScreen", "[${System.currentTimeMillis()}] triggerRefresh状态更新: $triggerRefresh")

    // 本地管理shouldAutoPlay状态，以便在刷新后可以更新它
    val localShouldAutoPlayState = remember { mutableStateOf(shouldAutoPlay) }
    // Starts from `shouldAutoPlay` but is also forced to true after a refresh and on every page
    // change. Pager items read it through the state holder.
    var localShouldAutoPlay by localShouldAutoPlayState

    // 创建协程作用域
    val coroutineScope = rememberCoroutineScope()

    // 刷新进行中标志
    val isRefreshInProgressState = remember { mutableStateOf(false) }
    // Set true when `isRefreshing` turns true. It is cleared at the end of a refresh, either
    // directly when there is no current video or by `restoreVideoPlayback`. `performRefresh`
    // refuses to run while it is set.
    var isRefreshInProgress by isRefreshInProgressState

    // 从详情页返回的视频状态
    val returnedVideoState = remember { mutableStateOf<Video?>(null) }
    var returnedVideo by returnedVideoState
    val returnedVideoPositionState = remember { mutableStateOf(0L) }
    var returnedVideoPosition by returnedVideoPositionState

    // 跟踪是否刚从详情页返回
    val justReturnedFromDetailState = remember { mutableStateOf(false) }
    // Set by the activity-result callback and read by the ON_RESUME handler. Its holder is passed
    // to `returnFromDetail`.
    var justReturnedFromDetail by justReturnedFromDetailState

    // 跟踪是否需要强制刷新视频
    val forceRefreshState = remember { mutableStateOf(false) }
    // Set by the view model's refresh signal and by ON_RESUME after a detail return. The effect
    // below pauses everything while it is true, and its holder is also shared with pager items and
    // `returnFromDetail`.
    var forceRefresh by forceRefreshState

    // 保存当前视频信息
    val currentVideoPositionState = remember { mutableStateOf(0L) }
    var currentVideoPosition by currentVideoPositionState
    val currentVideoIdState = remember { mutableStateOf<Long?>(0L) }
    // Id and playback position of the current video, saved when a refresh starts. They are passed
    // as holders to `restoreVideoPlayback` once the refresh ends.
    var currentVideoId by currentVideoIdState

    // 监听加载更多状态
    val isLoadingMore by viewModel.isLoadingMore.collectAsState(initial = false)
    
    // ActivityResultLauncher
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        Log.d("VideoScreen", "Activity result received, resultCode: ${result.resultCode}, data: ${result.data != null}")
        // Logging only: the extras are read again below once the result code has been checked.
        if (result.data != null) {
            val videoJson = result.data?.getStringExtra("returned_video")
            val position = result.data?.getLongExtra("returned_position", 0L) ?: 0L
            Log.d("VideoScreen", "Data contains videoJson=$videoJson, position=$position")
        }
        // Only `RESULT_OK` with an intent carries a returned video. Cancelled and other codes just
        // log and leave the returned-video state untouched.
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            try {
                val videoJson = result.data?.getStringExtra("returned_video")
                val position = result.data?.getLongExtra("returned_position", 0L) ?: 0L
                Log.d("VideoScreen", "Extracted videoJson=$videoJson, position=$position")
                videoJson?.let {
                    try {
                        // A JSON string that Gson cannot map throws, and the inner catch logs it.
                        // Neither the state nor the callback is touched in that case.
                        val video = Gson().fromJson(it, Video::class.java)
                        Log.d("VideoScreen", "Successfully parsed video: ${video.video_id}, position: $position")
                        // Activity results are delivered before the activity resumes, so the
                        // ON_RESUME branch below sees this flag and the returned video already
                        // set.
                        justReturnedFromDetail = true
                        // 同时更新本地状态
                        returnedVideo = video
                        returnedVideoPosition = position
                        Log.d("VideoScreen", "Updated state variables: returnedVideo=${returnedVideo?.video_id}, position=$returnedVideoPosition")
                        // 通知回调更新视频信息
                        onReturnedVideoCallback?.let { callback ->
                            Log.d("VideoScreen", "Invoking onReturnedVideoCallback")
                            // The caller gets the same parsed video and position that were just
                            // stored locally.
                            callback(video, position)
                        } ?: Log.d("VideoScreen", "onReturnedVideoCallback is null, cannot invoke")
                    } catch (e: Exception) {
                        Log.e("VideoScreen", "Failed to parse video JSON", e)
                        Log.d("VideoScreen", "Raw JSON content: $it")
                    }
                } ?: Log.d("VideoScreen", "videoJson is null")
            } catch (e: Exception) {
                Log.e("VideoScreen", "Error processing returned video", e)
            }
        } else if (result.resultCode == Activity.RESULT_CANCELED) {
            Log.d("VideoScreen", "Result was canceled")
        } else {
            Log.d("VideoScreen", "Unknown result code: ${result.resultCode}")
        }
    }

    // 添加滚动相关状态
    val density = LocalDensity.current
    val overscrollDistanceState = remember { mutableStateOf(0f) }
    // Upward drag accumulated in pixels while on the last page. Example: at density 3 the 50dp
    // threshold is 150px, so drags of 60, 50 and 45px reach 155 and trigger one load.
    var overscrollDistance by overscrollDistanceState
    val triggerDistance = 50.dp  // 设置上拉阈值

    // 嵌套滚动连接，用于在最后一页上拉时加载更多
    val nestedScrollConnection = remember {
        // Remembered once, but it reads `pagerState`, `isLoadingMore` and `currentPage` through
        // their delegates. It therefore sees current values on every scroll.
        object : androidx.compose.ui.input.nestedscroll.NestedScrollConnection {
            override fun onPreScroll(available: androidx.compose.ui.geometry.Offset, source: androidx.compose.ui.input.nestedscroll.NestedScrollSource): androidx.compose.ui.geometry.Offset {
                // Only finger drags count; flings and other sources never build up the distance.
                if (source == androidx.compose.ui.input.nestedscroll.NestedScrollSource.Drag) {
                    val delta = available.y
                    
                    // 只在最后一页且向上滚动时处理
                    if (delta < 0 && pagerState.currentPage == pagerState.pageCount - 1 && !isLoadingMore && pagerState.pageCount > 0) {
                        overscrollDistance += -delta
                        val triggerDistancePx = with(density) { triggerDistance.toPx() }
                        
                        Log.d("NestedScroll", "Overscroll distance: $overscrollDistance, Trigger px: $triggerDistancePx, Is loading: $isLoadingMore")
                        
                        if (overscrollDistance > triggerDistancePx) {
                            Log.d("NestedScroll", "Triggering load more, page: $currentPage")
                            // The page number is incremented before the request, so the request
                            // asks for the next feed page.
                            currentPage += 1
                            // Reset at once: each further load needs a drag of its own past the threshold.
                            overscrollDistance = 0f
                            viewModel.loadRecommendVideosList(currentPage, showLoadMore = true)
                            coroutineScope.launch { resetOverscrollAfterDelay(overscrollDistanceState) }
                        }
                    }
                }
                // Returning zero consumes nothing: the pager still receives the full delta, and
                // this connection only observes it.
                return androidx.compose.ui.geometry.Offset.Zero
            }
            
            override fun onPostScroll(consumed: androidx.compose.ui.geometry.Offset, available: androidx.compose.ui.geometry.Offset, source: androidx.compose.ui.input.nestedscroll.NestedScrollSource): androidx.compose.ui.geometry.Offset {
                // 当向下滚动时重置overscrollDistance
                if (source == androidx.compose.ui.input.nestedscroll.NestedScrollSource.Drag && available.y > 0) {
                    // Any downward drag discards the accumulated distance, so a gesture that
                    // reverses has to start over from zero.
                    overscrollDistance = 0f
                }
                return androidx.compose.ui.geometry.Offset.Zero
            }
        }
    }

    // 监听shouldAutoPlay的变化，更新localShouldAutoPlay
    LaunchedEffect(shouldAutoPlay) {
        // The parent's value overrides any local change whenever the parameter changes, and also
        // once on first composition.
        localShouldAutoPlay = shouldAutoPlay
    }

    // 当onReturnedVideoCallback变化时记录日志
    LaunchedEffect(onReturnedVideoCallback) {
        onReturnedVideoCallback?.let {
            Log.d("VideoScreen", "onReturnedVideoCallback is set")
        }
    }

    // 监听返回的视频数据，视频更新统一在ON_RESUME时进行
    LaunchedEffect(returnedVideo) {
        // Only logs: the player update for a returned video happens in the ON_RESUME handler, not
        // here.
        if (returnedVideo != null) {
            val video = returnedVideo!!
            Log.d("VideoScreen", "[${System.currentTimeMillis()}] Returned from detail - video_id: ${video.video_id}, position: $returnedVideoPosition")
            Log.d("VideoScreen", "[${System.currentTimeMillis()}] justReturnedFromDetail set to true")
            Log.d("VideoScreen", "[${System.currentTimeMillis()}] Waiting for ON_RESUME to handle video update")
        }
    }

    // 监听强制刷新标志，当它变为true时执行刷新操作
    LaunchedEffect(forceRefresh) {
        // Setting the flag back to false restarts this effect, which then does nothing. A signal
        // arriving while the flag is still true changes no value and starts no new run.
        if (forceRefresh) {
            val startTime = System.currentTimeMillis()
            Log.d("VideoScreen", "[$startTime] Force refresh started - currentPage: ${pagerState.currentPage}, currentOffset: ${pagerState.currentPageOffsetFraction}")

            // 暂停所有视频播放
            preloadManager.pauseAll()
            Log.d("VideoScreen", "[${System.currentTimeMillis()}] preloadManager paused all players")

            // 使用GlobalPlaybackManager的stopAll方法
            GlobalPlaybackManager.getInstance().stopAll()
            Log.d("VideoScreen", "[${System.currentTimeMillis()}] GlobalPlaybackManager stopped all playback")

            // 短暂延迟以确保所有播放都已停止
            delay(300)

            // The 300ms pause above gives the stop calls time to take effect before the flag is
            // cleared.
            val endTime = System.currentTimeMillis()
            Log.d("VideoScreen", "[$endTime] Force refresh completed after ${endTime - startTime}ms, resetting forceRefresh = false")

            // 重置标志
            forceRefresh = false
        }
    }

    // 监听 ViewModel 中的刷新信号
    LaunchedEffect(Unit) {
        // Every emission sets the flag. Because the effect is keyed by value, repeated signals
        // inside one 300ms window collapse into a single pause.
        viewModel.refreshSignal.collect {
            forceRefresh = true
        }
    }

    /**
     * 执行刷新操作的公共逻辑
     */
    fun performRefresh() {
        // Players are released before `refreshVideos` so none stay bound to the list that is about
        // to be replaced.
        if (!isRefreshInProgress) {
            Log.d("VideoScreen", "[${System.currentTimeMillis()}] 执行统一刷新逻辑")
            // 确保在刷新前释放所有播放器资源
            preloadManager.releaseAll()
            Log.d("VideoScreen", "[${System.currentTimeMillis()}] 释放所有播放器资源")
            viewModel.refreshVideos()
            Log.d("VideoScreen", "[${System.currentTimeMillis()}] 调用viewModel.refreshVideos()")
        } else {
            Log.d("VideoScreen", "[${System.currentTimeMillis()}] 刷新操作正在进行中，忽略刷新请求")
        }
    }

    // 下拉刷新状态
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing,
        onRefresh = { performRefresh() }
    )

    // 基于PagerState的首页检测
    val isAtFirstPage by remember {
        // True only when the pager rests exactly on page 0 with zero offset. It is passed as
        // `enabled` to `pullRefresh`, so a pull starts a refresh only at the top.
        derivedStateOf { pagerState.currentPage == 0 && pagerState.currentPageOffsetFraction == 0f }
    }

    // 外部刷新信号触发刷新
    LaunchedEffect(triggerRefresh) {
        // 主动调用刷新完成回调
        onRefreshComplete?.invoke()
        // Runs on first composition with the initial false, then on each flip in either direction.
        // `onRefreshComplete` has already been called above, before any check, so the caller is
        // notified even when the request is ignored below.
        Log.i("VideoScreen", "-----------triggerRefresh-----isRefreshing===$isRefreshing, isRefreshInProgress=$isRefreshInProgress")

        // 检查是否正在进行刷新操作，如果是则忽略外部刷新触发信号
        if (isLoading || isRefreshing || isRefreshInProgress) {
            Log.d("VideoScreen", "[${System.currentTimeMillis()}] 刷新操作正在进行中，忽略外部刷新触发信号")
            return@LaunchedEffect // 直接返回，不执行后续逻辑
        }

        // Jumps without animation, so the refresh starts from page 0 as it would after a pull.
        if (pagerState.currentPage != 0) {
            pagerState.scrollToPage(0)
        }
        Log.d("VideoScreen", "[${System.currentTimeMillis()}] 收到外部刷新触发信号，模仿下拉刷新")
        
        // 短暂延迟确保UI状态同步
        kotlinx.coroutines.delay(800)
        // The flags are not checked again after the delay. Only `performRefresh`'s own in-progress
        // check applies here.
        performRefresh()
        Log.d("Refresh", "==============================performRefresh")
    }


    // 监听刷新状态
    LaunchedEffect(isRefreshing) {
        // Also runs on first composition with false, taking the end branch. With an empty list
        // that branch just clears the in-progress flag.
        if (isRefreshing) {
            // 刷新开始
            isRefreshInProgress = true  // 设置刷新进行标志
            Log.d("VideoScreen", "====== 开始刷新 ======")

            // 记录当前视频信息
            videos.getOrNull(pagerState.currentPage)?.let { currentVideo ->
                // 保存当前播放状态
                currentVideoId = currentVideo.video_id
                // Position comes from the preloaded player. `wasPlaying` is only logged and is not
                // saved.
                preloadManager.getPreloadedPlayer(currentVideo)?.let { player ->
                    currentVideoPosition = player.getCurrentPosition()
                    val wasPlaying = player.isPlaying()
                    Log.d("VideoScreen", "刷新前保存状态 - video: ${currentVideo.video_id}, position: $currentVideoPosition, wasPlaying: $wasPlaying")
                }
            }

            // 释放预加载的播放器资源
            preloadManager.releaseAll()
            // Runs after the state has been saved, because the position is read from the player
            // that is released here.
            Log.d("VideoScreen", "预加载资源已释放")
        } else {
            // 刷新结束
            Log.d("VideoScreen", "====== 刷新完成 ======")

            // 关键逻辑：恢复播放状态
            if (videos.isNotEmpty()) {
                // 设置自动播放标志
                localShouldAutoPlay = true
                // Set before restoring so the newly preloaded current page is allowed to play.
                Log.d("VideoScreen", "设置localShouldAutoPlay = true")

                // 执行状态恢复逻辑
                videos.getOrNull(pagerState.currentPage)?.let { currentVideo ->
                    Log.d("VideoScreen", "当前视频ID: ${currentVideo.video_id}, 保存的视频ID: ${currentVideoId}")

                    // 在协程中执行恢复操作
                    coroutineScope.launch {
                        // The list, the saved id and position, and the flag are passed as holders,
                        // so the helper reads the list as it stands when it runs, not the one
                        // captured here.
                        Log.d("VideoScreen", "恢复视频 ${currentVideo.video_id}, 保存的视频ID: $currentVideoId, 保存的位置: $currentVideoPosition, videos.size: ${videos.size}")
                        // The players were released when the refresh began: restoreVideoPlayback
                        // preloads again, plays the current page, and clears the flag when done,
                        // which blocks overlapping refreshes until then.
                        restoreVideoPlayback(
                            preloadManager, pagerState, currentVideo, videosState,
                            currentVideoIdState, currentVideoPositionState, isRefreshInProgressState
                        )
                    }
                } ?: run {
                    // 如果没有 currentVideo，直接恢复标志
                    isRefreshInProgress = false
                }
            } else {
                // 如果没有videos，直接恢复标志
                isRefreshInProgress = false
            }
        }
    }

    // 预加载视频封面
    LaunchedEffect(videos) {
        // Restarts whenever the collected list changes by equality. A new list with the same
        // content does not rerun it.
        Log.d("Refresh", "==============================" + videos.isNotEmpty())
        if (videos.isNotEmpty()) {
            Log.d("VideoScreen", "开始预加载所有视频封面，总共：${videos.size}个")

            // 使用Glide预加载所有视频封面
            try {
                // One request builder is used for every cover. A failure while creating it skips
                // all covers and is caught by the outer handler.
                val glide = com.bumptech.glide.Glide.with(context)
                videos.forEach { video ->
                    if (!video.cover_url.isNullOrEmpty()) {
                        try {// 处理URL，获取图片加载参数
                            // When the processor returns options, its first element is the URL to
                            // load, sent with a fixed User-Agent header. A null result falls back
                            // to the raw cover URL.
                            val imageLoadOptions = com.selrivan.cyber_video_player.utils.ImageURLProcessor.createImageLoadOptions(
                                video.cover_url
                            )
                            if (imageLoadOptions != null) {
                                val processedUrl = imageLoadOptions.first
                                val glideUrl = com.bumptech.glide.load.model.GlideUrl(
                                    processedUrl,
                                    com.bumptech.glide.load.model.LazyHeaders.Builder()
                                        .addHeader("User-Agent", "App/1.0")
                                        .build()
                                )

                                // `preload()` fills Glide's caches without a display target, so
                                // the pager items can show covers from the cache.
                                glide.load(glideUrl)
                                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)
                                    .preload()
                            } else {
                                glide.load(video.cover_url)
                                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)
                                    .preload()
                            }
                        } catch (e: Exception) {
                            // A bad cover is logged and skipped; the loop continues with the next
                            // video.
                            Log.w("VideoScreen", "预加载单个视频封面失败: ${video.cover_url}", e)
                        }
                    }
                }
                // Glide loads run asynchronously, so this marks that the requests were queued, not
                // that the downloads finished.
                Log.d("VideoScreen", "所有视频封面预加载完成")
            } catch (e: Exception) {
                Log.e("VideoScreen", "预加载视频封面时出错", e)
            }

            // 预加载视频
            preloadManager.preloadVideos(videos, pagerState.currentPage)
        }
    }

    LaunchedEffect(Unit) {
    }


    var showMenu by remember { mutableStateOf(false) }
    var showReport by remember { mutableStateOf(false) }
    var reportSuccess by remember { mutableStateOf(false) }
    var reportMessage by remember { mutableStateOf("举报成功") }
    var job: Job? = null

    // Cancels the background stop loop. `start` calls it first, so at most one loop from this
    // handle runs at a time.
    fun toStop() {
        job?.cancel()
        job = null
    }

    // 页面不可见时循环停止播放
    fun start(interval: Long = 100L) {
        // When the counter is reset to 0, the condition holds for counts 0 through 20: 21 rounds
        // of stop and pause. At the default 100ms interval that is about 2.1s, unless ON_RESUME
        // cancels it earlier.
        toStop()
        job = coroutineScope.launch {
            while (isActive && stopLoopCount <= 20) {
                stopLoopCount++
                Log.i("VideoScreen", "==========startstartstartstartstart")
                GlobalPlaybackManager.getInstance().stopAll()
                preloadManager.pauseAll()
                delay(interval)
            }
        }
    }

    // Hides the report-success text. The timed effect shown with that text calls this after 2s.
    fun handleToastDismiss() {
        reportSuccess = false
    }

    /**
     * 处理搜索按钮点击事件，跳转到搜索Activity
     */
    fun handleSearchClick() {
        // The activity is resolved by class name at runtime. A missing class falls back to a
        // generic search intent, and any other error is only logged.
        Log.d("VideoScreen", "搜索按钮点击，跳转到搜索页面")
        try {
            // 通过类名启动SearchActivity
            val intent = android.content.Intent(context, Class.forName("com.selrivan.cyber_video_player.ui.activity.SearchActivity"))
            
            // 尝试不同的方式启动Activity
            if (context is androidx.fragment.app.FragmentActivity) {
                // `FragmentActivity` is itself an `Activity`, so this branch and the next start
                // the intent the same way.
                Log.d("VideoScreen", "从FragmentActivity启动搜索页面")
                context.startActivity(intent)
            } else if (context is Activity) {
                Log.d("VideoScreen", "从Activity启动搜索页面")
                context.startActivity(intent)
            } else {
                // 如果没有Activity上下文，添加FLAG_ACTIVITY_NEW_TASK标志
                Log.e("VideoScreen", "Context不是Activity类型，使用FLAG_ACTIVITY_NEW_TASK")
                // Starting an activity from a non-Activity context requires
                // `FLAG_ACTIVITY_NEW_TASK`.
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        } catch (e: ClassNotFoundException) {
            Log.e("VideoScreen", "找不到SearchActivity类", e)
            // 尝试替代方法启动搜索功能
            try {
                // Implicit search intent. If nothing handles it, `startActivity` throws, and the
                // inner catch logs that.
                val intent = android.content.Intent(android.content.Intent.ACTION_SEARCH)
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                Log.d("VideoScreen", "使用ACTION_SEARCH启动搜索功能")
            } catch (e2: Exception) {
                Log.e("VideoScreen", "启动搜索功能失败", e2)
            }
        } catch (e: Exception) {
            Log.e("VideoScreen", "跳转到搜索页面时发生错误", e)
        }
    }

    // Opens the menu sheet; choosing report there closes it and opens the reason sheet.
    fun handleMenuClick() {
        Log.d("VideoScreen", "菜单按钮点击")
        showMenu = true
    }

    fun handleReportClick() {
        showMenu = false
        showReport = true
    }

    // No report is sent here: confirming a reason just closes the sheet and shows the success
    // text.
    fun handleReportReasonSelected() {
        showReport = false
        reportSuccess = true
        Log.d("VideoScreen", "举报成功")
    }

    // The full-screen spinner appears only while loading with no videos. The lifecycle observer
    // and the release-on-dispose effect live in the else branch, so switching back here disposes
    // them and releases every player.
    if (isLoading && videos.isEmpty()) {
        Box(modifier = Modifier
            .fillMaxSize()
            .background(Color.Black), contentAlignment = Alignment.Center) {
            LoadingAnimation()
        }
    } else {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            // The pager sits inside the pull-refresh box, so a downward pull at page 0 reaches
            // `pullRefreshState`.
            Box(modifier = Modifier
                .fillMaxSize()
                .pullRefresh(pullRefreshState, isAtFirstPage)
            ) {
                // Each page receives the shared state holders, not values, so items and this
                // screen read and write the same autoplay, returned-video and force-refresh state.
                VerticalPager(
                    state = pagerState,
                    modifier = Modifier
                        .fillMaxSize()
                        .nestedScroll(nestedScrollConnection)
                ) { page ->
                    VerticalPagerItem(
                        page = page,
                        pagerState = pagerState,
                        viewModel = viewModel,
                        preloadManager = preloadManager,
                        videosDelegate = videosState,
                        localShouldAutoPlayDelegate = localShouldAutoPlayState,
                        isResume = pageVisibleFlow,
                        context = context,
                        videoResultLauncher = launcher,
                        coroutineScope = coroutineScope,
                        returnedVideoDelegate = returnedVideoState,
                        returnedVideoPositionDelegate = returnedVideoPositionState,
                        forceRefreshDelegate = forceRefreshState,
                        showPauseBtn = playerReadyState
                    )
                }
            }
            // Placed after the pager in the outer box, so it draws on top, centred at the top
            // edge.
            PullRefreshIndicator(
                refreshing = isRefreshing,
                state = pullRefreshState,
                modifier = Modifier.align(Alignment.TopCenter),
            )
            // Drawn at the bottom edge while the view model reports a load-more in flight.
            LoadMoreIndicator(isLoadingMore, Modifier.align(Alignment.BottomCenter))

            // 全屏顶部右边按钮
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 50.dp, end = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(
                    0.dp,
                    Alignment.End
                ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Search button: a 40dp touch box with 8dp inner padding around a 24dp icon.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .noRippleClickable { handleSearchClick() }
                        .padding(8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(id = com.selrivan.cyber_video_player.R.drawable.icon_sousuo_zhuye_new),
                        contentDescription = "搜索",
                        modifier = Modifier.size(24.dp),
                        tint = Color.White
                    )
                }
                // Menu button with the same 40dp box and 24dp icon layout as search.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .noRippleClickable(onClick = { handleMenuClick() })
                        .padding(8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.MoreVert,
                        contentDescription = "更多选项",
                        modifier = Modifier.size(24.dp),
                        tint = Color.White
                    )
                }
            }

            // Both sheets are always composed; their visibility comes from `showMenu` and
            // `showReport`.
            com.selrivan.cyber_video_player.ui.widget.ReportMenuBottomSheet(
                showMenu = showMenu,
                onDismiss = { showMenu = false },
                onReportClick = { handleReportClick() }
            )
            com.selrivan.cyber_video_player.ui.widget.ReportBottomSheet(
                show = showReport,
                onDismiss = { showReport = false },
                onConfirm = { handleReportReasonSelected() }
            )
            // 举报成功提示状态
            if (reportSuccess) {
                // Centred overlay with 70% black behind the message text.
                Text(
                    text = reportMessage,
                    color = Color.White,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 24.dp, vertical = 12.dp)
                )
                // This effect enters composition each time the text appears, so every report
                // restarts the 2s timer. It is cancelled if the text leaves first.
                LaunchedEffect(Unit) {
                    delay(2000)
                    handleToastDismiss()
                }
            }

            // 翻页时预加载并自动播放，接近末尾时加载更多
            LaunchedEffect(pagerState.currentPage) {
                // Also runs on first composition for page 0. Each page change re-enables autoplay,
                // preloads around the index, then plays only that page's video in a separate
                // coroutine.
                Log.i("PageView", "----------index====${pagerState.currentPage}")
                videos.getOrNull(pagerState.currentPage)?.let { video ->
                    localShouldAutoPlay = true
                    preloadManager.preloadVideos(videos, pagerState.currentPage)
                    coroutineScope.launch {
                        preloadManager.getPreloadedPlayer(video)?.let { player ->
                            if (localShouldAutoPlay) {
                                val performanceMonitor = PerformanceMonitorManager.getInstance(context)
                                performanceMonitor.recordAutoPlayAttempt(video.video_id)
                                preloadManager.playOnly(video.video_id, player)
                                // Success is counted only if the player reports playing right
                                // after `playOnly` returns.
                                if (player.isPlaying()) performanceMonitor.recordAutoPlaySuccess(video.video_id)
                            }
                        }
                    }
                }
                // Triggers when the second-to-last page becomes current. Example: with 10 videos,
                // reaching index 8 requests the next feed page. With a single video the target is
                // -1, so this never fires.
                if (pagerState.currentPage == videos.size - 2) {
                    currentPage += 1
                    viewModel.loadRecommendVideosList(currentPage, showLoadMore = false)
                }
            }
        }

        // Reacts to the host fragment's lifecycle, not the composition's.
        RememberLifecycleEvent(fragmentLifecycle) { event ->
            when (event) {
                // Logging only; visibility is set on ON_RESUME and ON_PAUSE.
                Lifecycle.Event.ON_START -> {
                    Log.i("Compose", " Page is VISIBLE (ON_START)")
                }
                // Pauses every player on the way out; ON_RESUME decides whether anything plays
                // again.
                Lifecycle.Event.ON_PAUSE -> {
                    pageVisibleFlow.value = false
                    Log.i("Compose", " Page is On Pause")
                    GlobalPlaybackManager.getInstance().stopAll()
                    preloadManager.pauseAll()
                }
                // Cancels any background stop loop first. Cases: not home and no detail return
                // leaves at once; a detail return on home restores the returned video; home alone
                // resumes the current page; a detail return off home only logs.
                Lifecycle.Event.ON_RESUME -> {
                    pageVisibleFlow.value = true
                    toStop()
                    val isHome = (context as? HomeActivity)?.isHomeFragment() == true
                    if (!justReturnedFromDetail && !isHome) {
                        return@RememberLifecycleEvent
                    }
                    if (justReturnedFromDetail && isHome) {
                        Log.d("VideoScreen", "Just returned from detail, resetting player state")
                        val currentTimeMillis = System.currentTimeMillis()
                        Log.d("VideoScreen", "[$currentTimeMillis] ON_RESUME handling for returning from detail - videos size: ${videos.size}, currentPage: ${pagerState.currentPage}")
                        val currentPlayIndex = pagerState.currentPage
                        Log.d("VideoScreen", "[${System.currentTimeMillis()}] Setting current play index: $currentPlayIndex")
                        // The view model gets the current index and the returned video before the
                        // force refresh and the restore start.
                        viewModel.updateCurrentPlayIndex(currentPlayIndex)
                        if (returnedVideo != null) {
                            val video = returnedVideo!!
                            Log.d("VideoScreen", "[${System.currentTimeMillis()}] Calling viewModel.updateVideo with video_id: ${video.video_id}")
                            viewModel.updateVideo(video)
                        }
                        // The force-refresh effect then pauses and stops everything for 300ms
                        // while `returnFromDetail` runs in its own coroutine.
                        forceRefresh = true
                        Log.d("VideoScreen", "[${System.currentTimeMillis()}] Step 1: Setting forceRefresh = true to trigger UI rebuild")
                        coroutineScope.launch {
                            // 恢复返回视频的播放、跳到返回的位置并重置返回状态
                            returnFromDetail(
                                preloadManager, pagerState, coroutineScope, currentTimeMillis, videosState,
                                returnedVideoState, returnedVideoPositionState, context, forceRefreshState,
                                justReturnedFromDetailState
                            )
                        }
                    } else if (isHome) {
                        // A plain resume on home restarts the current page only if it is not
                        // already playing and autoplay is allowed.
                        Log.i("VideoScreen", "===============RESUME------")
                        val video = videos.getOrNull(pagerState.currentPage)
                        if (video != null) {
                            val player = preloadManager.getPreloadedPlayer(video)
                            if (!player.isPlaying() && localShouldAutoPlay) {
                                preloadManager.playOnly(video.video_id, player)
                            }
                        }
                    }
                    Log.i("Compose", " Page is  ON_RESUME")
                }
                // Only when the whole app has left the foreground: the counter is reset and the
                // stop loop runs for about 2.1s.
                Lifecycle.Event.ON_STOP -> {
                    Log.i("Compose", "Page is INVISIBLE (ON_STOP)")
                    if (!App.isInForeground()) {
                        stopLoopCount = 0
                        start()
                    }
                }
                else -> {}
            }
        }

        // Leaving composition, including a switch to the spinner branch, releases every preloaded
        // player.
        DisposableEffect(Unit) {
            onDispose {
                preloadManager.releaseAll()
            }
        }
    }

}

// 加载动画
@Composable
private fun LoadingAnimation() {
    // Centred white spinner, 48dp with a 4dp stroke, above a 16dp gap and a loading caption.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(48.dp),
            color = Color.White,
            strokeWidth = 4.dp
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = "加载中...",
            color = Color.White,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
