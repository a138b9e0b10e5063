/*
 * Renders one full-screen short-video page: a cover image, the player surface, the episode and
 * book info, a progress bar, like and favourite buttons, and retry and paused overlays. When the
 * video, key or isReturnedVideo changes, an effect takes a preloaded AliPlayerManager from the
 * preload manager and wraps it in a VideoPlaybackController, whose state callback writes
 * playbackState. That effect then polls every 200 ms, copying position and duration into Compose
 * state, the progress cache and the pause history. Two further effects keyed on isCurrentPage
 * start or pause playback, and taps on the surface toggle it. Helpers below open the detail
 * screen, toggle like and favourite with a debounce, format numbers and decide playability.
 */
package com.selrivan.cyber_video_player.ui.widget

import android.content.Intent
import android.util.Log
import android.view.MotionEvent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrivan.cyber_video_player.R
import com.selrivan.cyber_video_player.manager.AliPlayerManager
import com.selrivan.cyber_video_player.manager.GlobalPlaybackManager
import com.selrivan.cyber_video_player.manager.PlaybackPauseHistoryManager
import com.selrivan.cyber_video_player.manager.PlaybackState
import com.selrivan.cyber_video_player.manager.VideoInteractionStateManager
import com.selrivan.cyber_video_player.manager.VideoPlaybackController
import com.selrivan.cyber_video_player.manager.VideoPreloadManagerBase
import com.selrivan.cyber_video_player.manager.VideoProgressMemoryCache
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.ui.util.NoRippleButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import com.selrivan.cyber_video_player.widget.DouyinStyleProgressBar
import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.gson.Gson
import com.selrivan.cyber_video_player.manager.PlayerAdapter
import com.selrivan.cyber_video_player.ui.activity.LoginActivity
import com.selrivan.cyber_video_player.ui.activity.VideoDetailActivity
import com.selrivan.cyber_video_player.utils.UserSessionManager
import kotlinx.coroutines.CoroutineScope

/**
 * Positions and durations are kept in the player's own unit and multiplied by 1000 only for the
 * progress bar. The player key is playerKey when given and otherwise video_id. Like and favourite
 * flags, playback position, retry count and the player instance are kept in remembered state,
 * which lives as long as this page stays in composition.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun VideoPage(
    video: Video,
    bookCoverUrl: String = "",
    isCurrentPage: Boolean,
    preloadManager: VideoPreloadManagerBase,
    modifier: Modifier = Modifier,
    startPosition: Long = 0L,
    showControls: Boolean = false,
    isResume: Flow<Boolean>,
    shouldAutoPlay: Boolean = true,
    onClickTitle: () -> Unit = {},
    onCompleted: () -> Unit = {},
    isReturnedVideo: Boolean = false,
    resumePosition:Long=0,
    currentSpeed: Float=1.0f,
    onPositionUpdate: ((Video, Long) -> Unit)? = null,
    onFavorite: (Video) -> Unit = { _ -> },
    onLike: (Video) -> Unit = { _ -> },
    videoResultLauncher: ActivityResultLauncher<Intent>,
    onVideoPlaying: ((Video) -> Unit)? = null,
    playerKey: String? = null,
    onShowPauseBtnChanged:(Boolean)->Unit={}
) {
    // Shared by the like and favourite boxes, both of which pass indication = null, so neither
    // draws a ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // 在key变化时记录组件重建
    val key = playerKey ?: video.video_id
    // remember(key) runs its block only when the key changes, so this logs once for each new key
    // and not on every recomposition.
    remember(key) { Log.d("VideoPage", "Component rebuilt with key: $key") }
    // 拖动进度条时显示的时间
    var showTime by remember { mutableStateOf(false) }
    var timeText by remember { mutableStateOf("") }
    // Until the flow emits its first value, this reads true.
    val isResumed by isResume.collectAsState(initial = true)
    val context = LocalContext.current

    // Stays null until the video effect gets a player from preloadManager. While it is null no
    // VideoPlayer is composed, showCover stays true on the current page, and every playerManager?.
    // call below does nothing.
    var playerManager by remember { mutableStateOf<AliPlayerManager?>(null) }
    // Written by the controller's state callback, the pause listener, surface taps, the pause on
    // leaving the page and the retry button. It drives onCompleted, the cover, and whether the
    // error overlay is shown.
    var playbackState by remember { mutableStateOf<PlaybackState>(PlaybackState.IDLE) }

    // Collecting both shared maps here makes their values usable as keys for the two effects that
    // re-read the like and favourite flags whenever a map changes.
    val likedMapState = VideoInteractionStateManager.likedStateFlow.collectAsState()
    val favoritedMapState = VideoInteractionStateManager.favoriteStateFlow.collectAsState()
    // Computed once for this page instance, because remember has no key. It is true if the shared
    // manager already marks the id as liked or the video arrives with is_like set.
    val isLikedState = remember { mutableStateOf(VideoInteractionStateManager.isVideoLiked(video.video_id.toString()) || video.is_like) }
    var isLiked by isLikedState
    // The Elvis operator binds tighter than ||, so this reads as (manager's favourite flag for
    // book_id, or false when book_id is null) OR video.is_favorite.
    val isCollectedState = remember {
        mutableStateOf(
            video.book_id?.let { bookId ->
                VideoInteractionStateManager.isCollectionFavorited(bookId)
            } ?: false || video.is_favorite
        )
    }
    var isCollected by isCollectedState
    // Kept as a plain MutableState object, without delegation, so closures and effects can set
    // .value directly. It shows the centre play icon and is reported to the parent through
    // onShowPauseBtnChanged.
    val showPauseBtn = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Stays 0 until the player reports a positive duration. Both progress bars are hidden while it
    // is 0.
    var videoDuration by remember { mutableLongStateOf(0L) }

    // Read only on first composition, because remember has no key. A returned video resumes at
    // resumePosition, otherwise a positive startPosition wins, otherwise the cached progress for
    // this video id is used.
    val currentPositionState = remember {
        // Example: with isReturnedVideo false and startPosition 0, a cached progress of 12000
        // becomes the initial position, and the video effect later seeks the player to 12000.
        mutableLongStateOf(
            if (isReturnedVideo) {
                // 返回的视频使用传入的播放位置
                resumePosition
            } else if (startPosition > 0) {
                startPosition
            } else {
                // 否则从缓存获取
                VideoProgressMemoryCache.getInstance().getProgress(video.video_id)
            }
        )
    }
    var currentPosition by currentPositionState
    // The poll loop skips reading the player's position while this is true.
    var isDragging by remember { mutableStateOf(false) }
    // 拖动状态
    var isSliding by remember { mutableStateOf(false) }
    // A new controller is built each time the video effect runs. The previous controller is paused
    // before it is replaced.
    var playbackController by remember { mutableStateOf<VideoPlaybackController?>(null) }
    // 重试计数器
    var retryCount by remember { mutableIntStateOf(0) }
    // Holds the most recent polled position. Every recordPause call on this page uses it, so a
    // pause records where the last 200 ms tick saw the player.
    var lastPosition by remember { mutableLongStateOf(0L) }
    // 点赞/收藏的上次点击时间，用于防抖
    val lastLikeClickTime = remember { mutableLongStateOf(0L) }
    val lastFavoriteClickTime = remember { mutableLongStateOf(0L) }
    // 为true时显示封面
    val showCover by derivedStateOf {
        if (!isCurrentPage) {
            true
        } else {
            playerManager?.hasRenderingStarted != true
                    || playbackState == PlaybackState.COMPLETED
                    || playbackState is PlaybackState.ERROR
        }
    }
    // This is the cap on automatic and tap retries, and clickIntervalMs is the minimum gap between
    // accepted like or favourite clicks.
    val maxRetryCount = 3
    val clickIntervalMs = 500L

    // 监听完成状态，触发完成回调
    LaunchedEffect(playbackState) {
        // The effect restarts only when playbackState changes, so onCompleted fires once for each
        // change into COMPLETED and not on later recompositions.
        when (playbackState) {
            is PlaybackState.COMPLETED -> {
                onCompleted()
            }
            else -> { /* 其他状态不做处理 */ }
        }
    }
    LaunchedEffect (showPauseBtn.value){
        // Keyed on the value, so the parent hears every change. On first composition it also
        // receives the initial false.
        onShowPauseBtnChanged(showPauseBtn.value)
    }
    LaunchedEffect(currentSpeed){
        // A speed change reaches the player here. While the player is still null this does
        // nothing; the effect keyed on isCurrentPage applies the global speed once it runs with a
        // player.
        playerManager?.setSpeed(currentSpeed)
    }
    // Restarting this effect cancels the previous run, which also ends its 200 ms polling loop.
    // The liked flag is re-read from the manager only, without is_like.
    LaunchedEffect( video.video_id, key, isReturnedVideo) {
        isLiked = VideoInteractionStateManager.isVideoLiked(video.video_id.toString())
        // If no preloaded player exists for this video, the result is null and the effect finishes
        // after the liked flag is refreshed.
        playerManager = preloadManager.getPreloadedPlayer(video)
        Log.i("","----------")
        if (playerManager != null) {
            Log.d("VideoPage", "调用 playerManager.setCurrentVideoInfo: video_id=${video.video_id}, book_id=${video.book_id}")
            // A missing book_id is passed as an empty string.
            playerManager!!.setCurrentVideoInfo(video.video_id, video.book_id ?: "")
            // Pauses the controller from the previous run before a new one takes over the page.
            playbackController?.pause()
            // The callback copies each state into playbackState, and a PLAYING state also hides
            // the centre play icon.
            playbackController = VideoPlaybackController(
                playerManager!!,
                preloadManager,
            video.video_id
            ) { state ->
                Log.d("VideoPage", "Received playback state update: $state for video: ${video.video_id}")
                playbackState = state
                if (state == PlaybackState.PLAYING) {
                    Log.d("VideoPage", "Setting showPlayPauseButton to false for playing video: ${video.video_id}")
                    showPauseBtn.value =  false
                } else {
                    Log.d("VideoPage", "Playback state is not PLAYING: $state for video: ${video.video_id}")
                }
                Log.d("VideoPage", "State update processing completed for state: $state, video: ${video.video_id}")
            }
            Log.d("VideoPage", "Preparing playback controller for video: ${video.video_id}, isReturnedVideo: $isReturnedVideo")
            // The new controller is prepared right after it is built; whether playback can start
            // is judged later through isPlayable.
            playbackController?.prepare()
        }
        playerManager?.let { manager ->
            manager.setOnPauseListener {
                // Player pauses also set PAUSED through this listener, separately from the
                // controller's callback.
                playbackState = PlaybackState.PAUSED
            }

            // This can be 0 if the player is not ready yet; the loop below keeps asking until it
            // gets a positive value.
            videoDuration = manager.getDuration()

            if (currentPosition > 0) {
                // Seeks to whatever currentPosition holds when the effect starts, which is the
                // value chosen at first composition on the first run.
                manager.seekTo(currentPosition)

            }

            // Polls every 200 ms until the effect is cancelled. Each tick updates the shown
            // position, reports it to the parent, and, while playing, rewrites the pause history.
            while (isActive) {
                // Example: the first ticks read 0, then the player reports 95000; that value is
                // stored, and from then on this branch is skipped.
                if (videoDuration <= 0) {
                    val duration = manager.getDuration()
                    if (duration > 0) {
                        videoDuration = duration
                        Log.i("VideoPage", "--------duration updated to $videoDuration")
                    }
                }

                // Reading the position only when not dragging keeps a drag from being overwritten
                // by the player's position.
                if (!isDragging) {
                    val actualPosition = manager.getCurrentPosition()
                    // This updates the displayed position, and lastPosition mirrors it for the
                    // recordPause calls.
                    currentPosition = manager.getCurrentPosition()
                    lastPosition = currentPosition

                    // 更新父组件的播放位置
                    onPositionUpdate?.invoke(video, currentPosition)

                    // Progress is cached only while the player is playing and the position is
                    // non-zero, so a 0 read never replaces the stored progress.
                    if (manager.isPlaying() && actualPosition != 0L) {
                        VideoProgressMemoryCache.getInstance().saveProgress(video.video_id, actualPosition)
                    }
                    // 尝试从视频的 bookInfo 中获取总集数
                    var videoTotal = video.book_info?.video_total ?: 0

                    // 如果未设置，再从直接字段中获取
                    if (videoTotal == 0) {
                        // Example: if book_info is null or its video_total is 0, a totalNumber of
                        // 80 is used instead. If both are 0, total is recorded as 0.
                        videoTotal = video.totalNumber
                    }
                    // Called on every tick while this page's player plays (only the current page's
                    // does), about five times a second, so a preloaded neighbour never writes it.
                    if (manager.isPlaying()) PlaybackPauseHistoryManager.getInstance(context).recordPause(
                        videoId = video.video_id,
                        bookId = video.book_id ?: "",
                        videoIndex = video.video_index,
                        position = lastPosition,
                        duration = videoDuration,
                        title = video.book_info?.title ?: video.subTitle,
                        coverUrl = bookCoverUrl.ifEmpty { video.book_info?.cover_url },
                        playUrl = video.play_url ?: "",
                        likeCount = video.like_count,
                        isLike = video.is_like,
                        isFavorite = video.is_favorite,
                        bookInfo = video.book_info,
                        videoTag = video.video_tags ?: emptyList(),
                        total = videoTotal
                    )
            }
                // The tick interval of 200 ms also sets how stale lastPosition can be when a pause
                // is recorded.
                delay(200)
            }
        }
    }

    // Runs on first composition and whenever isCurrentPage or shouldAutoPlay changes. If the
    // player or controller is still null, it returns after the speed step; the effect keyed on
    // playerManager starts playback once the player arrives.
    LaunchedEffect(isCurrentPage, shouldAutoPlay) {
        // 注册速度控制回调，确保视频页面能响应倍速变化
        GlobalPlaybackManager.getInstance().registerSpeedController { newSpeed ->
            playerManager?.setSpeed(newSpeed)
        }

        // 从 GlobalPlaybackManager 获取初始速度
        val initialSpeed = GlobalPlaybackManager.getInstance().getGlobalPlaybackSpeed()
        // The global speed is applied each time this effect runs, so every page that becomes
        // current picks up the shared speed.
        playerManager?.setSpeed(initialSpeed)

        // Both must exist before any play or pause decision can be made.
        val manager = playerManager ?: return@LaunchedEffect
        val controller = playbackController ?: return@LaunchedEffect

        if (isCurrentPage && shouldAutoPlay) {
            Log.d("VideoPage", "Current page: ${video.video_id}, isPrepared: ${manager.isPrepared()}, isPlaying: ${manager.isPlaying()}, startPosition: $startPosition")

            // Waits 150 ms before the playability check. Because this is inside the effect, a page
            // change during the wait cancels the play.
            delay(150)

            // isPlayable is the controller's own check; this file's isPlayable function is a
            // separate check used by handleTouchEvent.
            if (controller.isPlayable()) {
                Log.d("VideoPage", "Starting playback for video: ${video.video_id}")
                showPauseBtn.value =false

                controller.play()
                // Resets only after a successful play on this path.
                retryCount = 0
            } else {
                // Example: the first failure raises the count to 1, retries and waits 300 ms; the
                // next run waits 600 ms at count 2. Once the count is 3, nothing is tried. A play
                // happens only if the delayed check passes.
                if (retryCount < maxRetryCount) {
                    retryCount++
                    controller.retry()
                    delay(300L * retryCount)
                    if (controller.isPlayable()) {
                        showPauseBtn.value =false
                        controller.play()
                    }
                }
            }


            // Runs whether or not the play above started.
            Log.d("VideoPage", "Auto-play: Setting position: $currentPosition for video: ${video.video_id}")
            // Child coroutine of this effect, so a page change that restarts the effect also
            // cancels a pending seek. The cached progress is restored only now that the play has
            // begun: a player released and made again starts from 0.
            launch {
                // A positive startPosition is applied first; restorePlaybackProgress then runs
                // with the same video, startPosition and player.
                if (startPosition > 0) {
                    manager.seekTo(startPosition)
                }
                restorePlaybackProgress(video, startPosition, context, manager)
            }
        } else if (!isCurrentPage) {
            // Only a page that was actually playing is paused and recorded; a page that was
            // already paused records nothing here.
            if (manager.isPlaying()) {
                Log.d("VideoPage", "Pausing playback for video: ${video.video_id}")
                controller.pause()
                playbackState = PlaybackState.PAUSED

                var videoTotal = video.book_info?.video_total ?: 0
                if (videoTotal == 0) {
                    videoTotal = video.totalNumber
                }

                Log.i("record","---------$videoTotal")
                // Launched in the composition's scope rather than the effect's, so the record is
                // not cancelled when the effect restarts on the next page change.
                scope.launch {
                    PlaybackPauseHistoryManager.getInstance(context).recordPause(
                        videoId = video.video_id,
                        bookId = video.book_id ?: "",
                        videoIndex = video.video_index,
                        position = lastPosition,
                        duration = videoDuration,
                        title = video.book_info?.title ?: video.subTitle,
                        coverUrl = bookCoverUrl.ifEmpty { video.book_info?.cover_url },
                        playUrl = video.play_url ?: "",
                        likeCount = video.like_count,
                        isLike = video.is_like,
                        isFavorite = video.is_favorite,
                        bookInfo = video.book_info,
                        videoTag = video.video_tags ?: emptyList(),
                        total = videoTotal
                    )
                }
            }
        }
    }
    // Re-runs on every change to the shared liked map. It takes the manager's value alone and
    // overrides any local toggle.
    LaunchedEffect(video.video_id, likedMapState.value) {
        isLiked = VideoInteractionStateManager.isVideoLiked(video.video_id.toString())
    }
    // Uses the map's entry for the book. If there is no book_id or no entry, it falls back to
    // video.is_favorite.
    LaunchedEffect(video.video_id, favoritedMapState.value) {
        isCollected = video.book_id?.let { bookId ->
            favoritedMapState.value[bookId]
        } ?: video.is_favorite
    }
    // Fires when video_id changes or the page leaves composition, and pauses whichever controller
    // is current at that moment.
    DisposableEffect(video.video_id) {
        onDispose {
            playbackController?.pause()
        }
    }
    // Keyed on playerManager as well, so this runs again when the player first becomes available.
    // That covers the case where the isCurrentPage effect returned early.
    LaunchedEffect(  playerManager, isCurrentPage) {
        val manager = playerManager ?: return@LaunchedEffect
        if (isCurrentPage && shouldAutoPlay && !isSliding) {
            scope.launch {
                // Plays only if the state is not already PLAYING and retries are not used up.
                // isPlaying is then read right away to decide whether to hide the icon and call
                // onVideoPlaying.
                if (playbackState != PlaybackState.PLAYING && retryCount < maxRetryCount) {
                    playbackController?.play()
                }
                if (manager.isPlaying()) {
                    showPauseBtn.value = false
                    onVideoPlaying?.invoke(video)
                }
            }
        }
        // Every 500 ms, the pause icon is hidden if the player is playing while the icon is shown
        // and no slide is in progress. On pages that are not current this does nothing, unless
        // such a page's player plays.
        while (isActive) {
            if (!isSliding && manager.isPlaying() && showPauseBtn.value) {
                showPauseBtn.value =false
            }
            delay(500)
        }
    }

    // 构建UI
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // 渲染开始前显示封面
        if (showCover) {
            EnhancedVideoGlideImage(
                video.cover_url,
                null,
                Modifier.fillMaxSize(),
                scale = ContentScale.Crop
            )
        }

        // 当PlayerManager准备好时显示视频
        playerManager?.let { player ->
            val isCurrentPlaying =playbackState==PlaybackState.PLAYING
            // Composed whenever a player exists, whether or not this page is current. The second
            // argument tells it whether playbackState is PLAYING.
            VideoPlayer(
                player,
                isCurrentPlaying,
                Modifier
                    .fillMaxSize()
                    .pointerInteropFilter { event ->
                        when (event.action) {
                            // Taking DOWN is what brings this gesture's UP here (a filter that
                            // refuses DOWN gets nothing more of it). Moves stay free for the
                            // enclosing pager, which cancels the gesture when it scrolls.
                            MotionEvent.ACTION_DOWN -> {
                                // DOWN is consumed here.
                                true
                            }
                            MotionEvent.ACTION_MOVE -> {
                                // Moves are not consumed.
                                false // 允许滑动事件继续传递
                            }
                            MotionEvent.ACTION_UP -> {
                                // No tap action is taken during a slide, and the UP is not
                                // consumed.
                                if (isSliding) {
                                    false
                                } else if (player.isPlaying()) {
                                    // 单击暂停并记录暂停位置
                                    playbackController?.pause()
                                    playbackState = PlaybackState.PAUSED
                                    // Shows the centre play icon. The pause is recorded with
                                    // lastPosition, the position from the last poll tick.
                                    showPauseBtn.value =true
                                    scope.launch {
                                        var videoTotal = video.book_info?.video_total ?: 0
                                        if (videoTotal == 0) {
                                            videoTotal = video.totalNumber
                                        }
                                        PlaybackPauseHistoryManager.getInstance(context).recordPause(
                                            videoId = video.video_id,
                                            bookId = video.book_id ?: "",
                                            videoIndex = video.video_index,
                                            position = lastPosition,
                                            duration = videoDuration,
                                            title = video.book_info?.title ?: video.subTitle,
                                            coverUrl = bookCoverUrl.ifEmpty { video.book_info?.cover_url },
                                            playUrl = video.play_url ?: "",
                                            likeCount = video.like_count,
                                            isLike = video.is_like,
                                            isFavorite = video.is_favorite,
                                            bookInfo = video.book_info,
                                            videoTag = video.video_tags ?: emptyList(),
                                            total = videoTotal
                                        )
                                    }
                                    // The UP is reported as consumed after a pause.
                                    true
                                } else {
                                    // 单击恢复播放，不可播放时重试
                                    showPauseBtn.value =false
                                    // The controller is read once into a local, so the check and
                                    // the play use the same instance.
                                    val controller = playbackController
                                    if (controller != null && controller.isPlayable()) {
                                        controller.play()
                                        retryCount = 0
                                        onVideoPlaying?.invoke(video)
                                    } else if (retryCount < maxRetryCount) {
                                        retryCount++
                                        controller?.retry()
                                    }
                                    true
                                }
                            }
                            else -> {
                                // Any other action, including CANCEL, is not consumed.
                                false
                            }
                        }
                    }
                    .composed {
                        // Adds a clickable with no indication and an empty action, inside composed
                        // so that its interaction source is remembered per use of the modifier.
                        Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { }
                    }
            )
        }


        // 底部元素（信息与时间轴）
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.BottomStart
        ) {
            // showControls picks one of two layouts. The first shows the book title, opening the
            // detail screen on click, plus a bar for the full series. The other shows the subtitle
            // and calls onClickTitle.
            if (showControls) {
                Column(  modifier = Modifier,
                    verticalArrangement = Arrangement.Top) {
                    // A click on the title pauses all players through the helper and opens the
                    // detail screen with the current position.
                    Text(
                        text = video.book_info?.title ?:"",
                        style = MaterialTheme.typography.titleMedium.copy(color = Color.White),
                        modifier = Modifier
                            .padding(start = 12.dp, end = 56.dp)
                            .clickable { openDetailFromTitle(preloadManager, context, video, videoResultLauncher, currentPositionState) },
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Box(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp)
                        ) {
                            // video_index is zero-based, so index 0 shows episode 1.
                            Text(
                                text = "第${video.video_index + 1}集",
                                modifier = Modifier,
                                style = TextStyle(
                                    color = Color(208, 208, 208),
                                    fontSize = 12.sp
                                )
                            )
                            // Example: tags ["a","b"] render as " #a #b". Null tags render as "
                            // #".
                            Text(
                                text = " #${video.book_info?.book_tags?.joinToString(" #") ?:""}",
                                modifier = Modifier,
                                style = TextStyle(
                                    color = Color.White,
                                    fontSize = 12.sp
                                )
                            )
                            // 无作者不显示分隔符
                            if (!video.book_info?.author_name.isNullOrEmpty()) {
                                Text(
                                    text = "| ${video.book_info?.author_name}",
                                    modifier = Modifier,
                                    style = TextStyle(
                                        color = Color(208, 208, 208),
                                        fontSize = 12.sp
                                    )
                                )
                            }
                        }
                        Text(
                            "含AI生成内容",
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(end = 8.dp)
                                .padding(horizontal = 6.dp, vertical = 0.dp),
                            style = TextStyle(
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Normal
                            )
                        )
                    }
                    Spacer(Modifier.size(5.dp))
                    // A tap here opens the detail screen through openDetailFromCover.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(40.dp)
                            .background(Color.Black.copy(alpha = 0.2f))
                            .clickable {
                                // Saves the progress before launching so the opened screen can
                                // read it from the cache, and also passes it as the "position"
                                // extra.
                                VideoProgressMemoryCache.getInstance().saveProgress(video.video_id, currentPosition)
                                openDetailFromCover(preloadManager, context, video, videoResultLauncher, currentPositionState)
                            }
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Image(
                                painter = painterResource(R.drawable.icon_dir),
                                contentDescription = "查看详情",
                                modifier = Modifier.size(20.dp),
                                colorFilter = ColorFilter.tint(Color.White)
                            )
                            Spacer(Modifier.size(5.dp))
                            // The total comes only from book_info and shows 0 when book_info or
                            // its total is missing.
                            Text(
                                text = "点击查看全集·全${video.book_info?.video_total ?: 0}集",
                                style = MaterialTheme.typography.titleSmall.copy(
                                    color = Color.White
                                ),
                                modifier = Modifier.weight(1f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // 右箭头图标
                            Image(
                                imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                                contentDescription = "查看详情",
                                modifier = Modifier.size(30.dp),
                                colorFilter = ColorFilter.tint(Color.White)
                            )
                        }
                    }

                }
                // Logs on every recomposition of this branch, which happens about five times a
                // second while the position updates.
                Log.i("Video", "position=====$currentPosition,-----videoDuration=====$videoDuration")
                // The bar appears only after the poll loop has found a positive duration.
                if (videoDuration > 0) {

                    // Example: a position of 45000 is passed as 45000000; when the bar reports
                    // 45000000, the callback seeks to 45000. Integer division drops any remainder
                    // below 1000.
                    DouyinStyleProgressBar(
                        currentPosition*1000,
                        videoDuration*1000,
                        {
                            // Setting currentPosition together with the seek makes the bar show
                            // the new spot before the next poll tick reads the player.
                            playerManager?.seekTo(it/1000)
                            currentPosition=it/1000
                        },
                        {
                            // The bar's second callback saves progress and opens the detail
                            // screen; in the subtitle layout this callback is empty.
                            VideoProgressMemoryCache.getInstance().saveProgress(video.video_id, currentPosition)
                            openDetailFromTitle(preloadManager, context, video, videoResultLauncher, currentPositionState)
                        },
                        {
                            // The bar supplies the text; showTime shows it in the overlay placed
                            // 90 dp above the bottom.
                            timeText = it
                            Log.i("VideoPage", "-----------onShowTime")
                            showTime = true
                        },
                        {
                            Log.i("VideoPage", "-----------HideTime")
                            showTime = false
                        },
                        Modifier.fillMaxWidth().padding(horizontal = 10.dp)
                    )
                }
            } else {
                // Subtitle layout: the whole text column calls onClickTitle, and tags and author
                // come from the video's own fields instead of book_info.
                Box(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onClickTitle() }
                    ) {
                        Text(
                            text = video.subTitle ?: "",
                            style = MaterialTheme.typography.titleMedium.copy(color = Color.White),
                            modifier = Modifier.padding(start = 12.dp, end = 56.dp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp)
                        ) {
                            Text(
                                text = "第${video.video_index + 1}集",
                                style = TextStyle(
                                    color = Color(208, 208, 208),
                                    fontSize = 12.sp
                                )
                            )
                            Text(
                                text = " #${video.bookTag ?: ""}",
                                style = TextStyle(
                                    color = Color.White,
                                    fontSize = 12.sp
                                )
                            )
                            // The author line and its separator are left out when authorName is
                            // null or empty.
                            if (!video.authorName.isNullOrEmpty()) {
                                Text(
                                    text = "| ${video.authorName}",
                                    style = TextStyle(
                                        color = Color(208, 208, 208),
                                        fontSize = 12.sp
                                    )
                                )
                            }
                        }
                    }
                    Text(
                        "含AI生成内容",
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(end = 8.dp, bottom = 10.dp)
                            .padding(horizontal = 6.dp, vertical = 0.dp),
                        style = TextStyle(
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Normal
                        )
                    )
                    if (videoDuration > 0) {
                        // Same scale and seek handling as the other bar, with no detail action.
                        DouyinStyleProgressBar(
                            currentPosition*1000,
                            videoDuration*1000,
                            {
                                playerManager?.seekTo(it/1000)
                                currentPosition=it/1000
                            },
                            {},
                            {
                                timeText = it
                                showTime = true
                            },
                            {
                                showTime = false
                            },
                            Modifier.fillMaxWidth().padding(horizontal = 10.dp)
                        )
                    }
                }
            }

        }

        // 右侧点赞与收藏
        Column(
            modifier = Modifier
                .padding(end = 8.dp, bottom = if (showControls) 63.dp else 35.dp)
                .align(Alignment.BottomEnd),
            verticalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterVertically)
        ) {
            // The bottom padding of the enclosing column is 63 dp with controls and 35 dp without.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // onLikeClick sends guests to LoginActivity and ignores clicks within 500 ms of
                // the last accepted one.
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null
                        ) {
                            // Toggled, with the count and video.is_like, before onLike. The
                            // liked-map effect later overwrites it with the manager's value.
                            onLikeClick(context, video, onLike, lastLikeClickTime, clickIntervalMs, isLikedState)
                        }
                ) {
                    Icon(
                        painter = if (isLiked) painterResource(R.drawable.like_icon_clicked) else painterResource(R.drawable.like_icon),
                        contentDescription = "Like",
                        modifier = Modifier.size(29.dp).align(Alignment.Center),
                        tint = if (isLiked) Color(132, 239, 244) else Color.White
                    )
                }
                // Shows the count stored on the video object, which onLikeClick changes in place.
                Text(
                    text = formatCount(video.like_count),
                    color = Color.White,
                    fontSize = 10.sp,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Uses the same rules as the like box: guests are sent to login, and clicks within
                // 500 ms of the last accepted one are ignored.
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null
                        ) {
                            // Toggled, with the count and video.is_favorite, before onFavorite. The
                            // favorited-map effect recomputes it from the manager's entry for the
                            // book, or from is_favorite while the manager has none.
                            onFavoriteClick(context, video, onFavorite, lastFavoriteClickTime, clickIntervalMs, isCollectedState)
                        }
                ) {
                    Icon(
                        painter = if (isCollected) painterResource(R.drawable.save_icon_clicked) else painterResource(R.drawable.save_icon),
                        contentDescription = "Favorite",
                        modifier = Modifier.size(29.dp).align(Alignment.Center),
                        tint = if (isCollected) Color(132, 239, 244) else Color.White
                    )
                }
                // A non-zero favorite_count on the video is shown; otherwise book_info's count, or
                // 0 when there is no book_info.
                Text(
                    text = formatCount(
                        if (video.favorite_count != 0) video.favorite_count
                        else video.book_info?.favorite_count ?: 0
                    ),
                    color = Color.White,
                    fontSize = 10.sp,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        // 播放失败提示
        if (playbackState is PlaybackState.ERROR && retryCount < maxRetryCount) {
            // Shown only while the state is ERROR and fewer than 3 retries have been used. After
            // the third retry the overlay stays hidden, even if the state is ERROR again.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.7f), MaterialTheme.shapes.medium)
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        "播放失败",
                        color = Color.White,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Sets the state to IDLE at once, which hides the overlay. It then retries and
                    // waits 300 ms times the new count (300, 600, 900) before playing, if the
                    // controller reports the video as playable.
                    NoRippleButton(onClick = {
                        retryCount++
                        playbackState = PlaybackState.IDLE
                        scope.launch {
                            playbackController?.retry()
                            delay(300L * retryCount)
                            if (playbackController?.isPlayable() == true) {
                                showPauseBtn.value = false
                                playbackController?.play()
                            }
                        }
                    }) {
                        Text("重试", color = Color.White)
                    }
                }
            }
        }

        // 暂停时显示播放图标
        if (showPauseBtn.value) {
            // The background alpha is 0, so only the icon is visible.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(80.dp)
                    .background(Color.Black.copy(alpha = 0f), MaterialTheme.shapes.medium),
                contentAlignment = Alignment.Center
            ) {
                // The same play drawable is shown in both cases; only the accessibility
                // description follows playbackState.
                Icon(
                    painter = painterResource(R.drawable.digua_play_icon),
                    contentDescription = if (playbackState == PlaybackState.PLAYING) "Pause" else "Play",
                    modifier = Modifier.size(48.dp),
                    tint = Color.White
                )
            }
        }

        // 拖动进度条时显示时间
        if (showTime) {
            // Drawn last in the outer Box, so it appears above the other overlays while the
            // progress bar is being dragged.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .offset(y = (-90).dp)
                    .background(Color.Transparent, RoundedCornerShape(4.dp))
                    .padding(horizontal = 12.dp, vertical = 4.dp)
            ) {
                Text(
                    text = timeText,
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * This and the functions below read or write a single Compose state value. A write causes
 * recomposition of anything that read the state.
 */
private fun isCoverVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setCoverVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getErrorMessage(state: MutableState<String>): String = state.value

private fun setErrorMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun isPageActive(state: State<Boolean>): Boolean = state.value

/**
 * The internal accessors can be called from elsewhere in the module; the private ones only from
 * this file.
 */
internal fun getCurrentPlayer(state: MutableState<AliPlayerManager?>): AliPlayerManager? = state.value

private fun setCurrentPlayer(state: MutableState<AliPlayerManager?>, player: AliPlayerManager?) {
    state.value = player
}

internal fun getPlaybackState(state: MutableState<PlaybackState>): PlaybackState = state.value

internal fun setPlaybackState(state: MutableState<PlaybackState>, value: PlaybackState) {
    state.value = value
}

private fun getLikeStatusMap(state: State<Map<String, Boolean>>): Map<String, Boolean> = state.value

private fun getFavoriteStatusMap(state: State<Map<String, Boolean>>): Map<String, Boolean> = state.value

private fun isLiked(state: MutableState<Boolean>): Boolean = state.value

private fun setLiked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isFavorited(state: MutableState<Boolean>): Boolean = state.value

private fun setFavorited(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAutoResume(state: MutableState<Boolean>): Boolean = state.value

internal fun setAutoResume(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * These read or write the long value directly, avoiding boxing.
 */
internal fun getLastPosition(state: MutableLongState): Long = state.longValue

private fun setLastPosition(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun getPlaybackPosition(state: MutableLongState): Long = state.longValue

private fun setPlaybackPosition(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun isControlsVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setControlsVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPressed(state: MutableState<Boolean>): Boolean = state.value

private fun setPressed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getPlaybackController(state: MutableState<VideoPlaybackController?>): VideoPlaybackController? = state.value

internal fun setPlaybackController(state: MutableState<VideoPlaybackController?>, value: VideoPlaybackController?) {
    state.value = value
}

/**
 * Used by handleTouchEvent to read and advance the shared retry counter.
 */
internal fun getRetryCount(state: MutableIntState): Int = state.intValue

internal fun setRetryCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun getLastTapTime(state: MutableLongState): Long = state.longValue

private fun setLastTapTime(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun getLastLikeClick(state: MutableLongState): Long = state.longValue

private fun setLastLikeClick(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun getLastFavoriteClick(state: MutableLongState): Long = state.longValue

private fun setLastFavoriteClick(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun isOverlayShown(state: State<Boolean>): Boolean = state.value

/**
 * The gap must be strictly greater than the interval. Example: last click at 1000 and now 1400
 * gives 400, which is rejected; at 1501 the gap is 501 and the click passes.
 */
private fun canClick(intervalMs: Long, lastClickTime: Long): Boolean {
    val currentTime = System.currentTimeMillis()
    return currentTime - lastClickTime > intervalMs
}

// 处理触摸事件
private fun handleTouchEvent(
    pressedState: MutableState<Boolean>,
    currentPlayer: MutableState<AliPlayerManager?>,
    playbackController: MutableState<VideoPlaybackController?>,
    scope: CoroutineScope,
    maxRetry: Int,
    onVideoStarted: ((Video) -> Unit)?,
    video: Video,
    onAutoStopOthers: () -> Unit,
    playbackState: MutableState<PlaybackState>,
    autoResume: MutableState<Boolean>,
    context: Context,
    videoUrl: String,
    watchStart: MutableLongState,
    watchTotal: MutableLongState,
    retryCount: MutableIntState,
    event: MotionEvent
): Boolean {
    // DOWN, UP, MOVE and CANCEL are consumed, and any other action returns false. MOVE marks the
    // gesture as pressed, and UP or CANCEL clears it.
    when (event.action) {
        MotionEvent.ACTION_DOWN -> {}
        MotionEvent.ACTION_UP -> {
            // Example: DOWN at 1000 and UP at 1250 gives 250, which counts as a tap. An UP at 1300
            // gives 300 and is not handled as a tap.
            val duration = event.eventTime - event.downTime
            if (duration < 300) {
                // Nothing happens unless both the player and the controller exist.
                getCurrentPlayer(currentPlayer)?.let { player ->
                    getPlaybackController(playbackController)?.let { controller ->
                        Log.i("VideoPage", "-----------------isPlaying=====${player.isPlaying()}")
                        val isCurrentlyPlaying = player.isPlaying()
                        // READY, PAUSED and PLAYING share one branch that uses the player's
                        // isPlaying to decide between pause and play. IDLE and any other state
                        // fall to the empty else.
                        when (getPlaybackState(playbackState)) {
                            PlaybackState.PLAYING,
                            PlaybackState.PAUSED,
                            PlaybackState.READY -> {
                                if (isCurrentlyPlaying) {
                                    controller.pause()
                                    setPlaybackState(playbackState, PlaybackState.PAUSED)
                                    // autoResume is set to true only when the tap had no MOVE.
                                    if (!isPressed(pressedState)) setAutoResume(autoResume, true)
                                    scope.launch { recordPlaybackPauseWithTotal(video, context, videoUrl, watchStart, watchTotal) }
                                } else {
                                    // Retries only while the file-level isPlayable check fails and
                                    // the count is below maxRetry. Otherwise it plays at once,
                                    // which includes the case where the player is not playable but
                                    // the retries are used up.
                                    if (!isPlayable(player, getPlaybackState(playbackState)) && getRetryCount(retryCount) < maxRetry) {
                                        setRetryCount(retryCount, getRetryCount(retryCount) + 1)
                                        controller.retry()
                                        scope.launch {
                                            playAfterDelay(player, controller, onVideoStarted, video, playbackState, autoResume)
                                        }
                                    } else {
                                        controller.play()
                                        setPlaybackState(playbackState, PlaybackState.PLAYING)
                                        setAutoResume(autoResume, false)
                                        onVideoStarted?.invoke(video)
                                        setRetryCount(retryCount, 0)
                                    }
                                }
                            }
                            is PlaybackState.ERROR -> {
                                // In ERROR, a tap retries and schedules autoPlayAfterDelay, until
                                // maxRetry is reached.
                                if (getRetryCount(retryCount) < maxRetry) {
                                    setRetryCount(retryCount, getRetryCount(retryCount) + 1)
                                    controller.retry()
                                    scope.launch { autoPlayAfterDelay(player, controller, playbackState, autoResume) }
                                }
                            }
                            // After completion, a tap calls onAutoStopOthers, restarts from
                            // position 0, and resets the retry count.
                            PlaybackState.COMPLETED -> {
                                onAutoStopOthers()
                                player.seekTo(0)
                                controller.play()
                                setPlaybackState(playbackState, PlaybackState.PLAYING)
                                setAutoResume(autoResume, false)
                                setRetryCount(retryCount, 0)
                                onVideoStarted?.invoke(video)
                            }
                            else -> {}
                        }
                    }
                }
            }
            // Runs on every UP, tap or not, so the next gesture starts unpressed.
            setPressed(pressedState, false)
        }
        MotionEvent.ACTION_MOVE -> setPressed(pressedState, true)
        MotionEvent.ACTION_CANCEL -> setPressed(pressedState, false)
        else -> return false
    }
    return true
}

// 打开详情页（从封面点击）
private fun openDetailFromCover(
    preloadManager: VideoPreloadManagerBase,
    context: Context,
    video: Video,
    detailLauncher: ActivityResultLauncher<Intent>,
    playbackPosition: MutableLongState
) {
    // Pauses every preloaded player before the detail screen opens. The video goes as Gson JSON
    // together with the position and is_home = true. Using the launcher sends the result back to
    // the screen that registered it.
    preloadManager.pauseAll()
    val intent = Intent(context, VideoDetailActivity::class.java).apply {
        putExtra("video", Gson().toJson(video))
        putExtra("position", getPlaybackPosition(playbackPosition)) // 传递当前播放位置
        putExtra("is_home",true)
    }
    detailLauncher.launch(intent)
}

// 打开详情页（从标题点击）
private fun openDetailFromTitle(
    preloadManager: VideoPreloadManagerBase,
    context: Context,
    video: Video,
    detailLauncher: ActivityResultLauncher<Intent>,
    playbackPosition: MutableLongState
) {
    // Builds the same intent with the same extras as openDetailFromCover.
    preloadManager.pauseAll()
    val intent = Intent(context, VideoDetailActivity::class.java).apply {
        putExtra("video", Gson().toJson(video))
        putExtra("position", getPlaybackPosition(playbackPosition)) // 传递当前播放位置
        putExtra("is_home",true)
    }
    detailLauncher.launch(intent)
}

// 点赞点击
private fun onLikeClick(
    context: Context,
    video: Video,
    onVideoInfoChanged: (Video) -> Unit,
    lastLikeClick: MutableLongState,
    debounceInterval: Long,
    isLiked: MutableState<Boolean>
) {
    // Guests are sent to login without a toggle and without stamping the debounce time.
    if (UserSessionManager.isGuestLogin()) {
        val intent = Intent(context, LoginActivity::class.java)
        context.startActivity(intent)
    } else {
        // Example: with like_count 10 and not liked, the count becomes 11, the flag becomes true
        // and is_like becomes true. The same mutated object is then passed to the callback.
        if (canClick(debounceInterval, getLastLikeClick(lastLikeClick))) {
            setLastLikeClick(lastLikeClick, System.currentTimeMillis())
            if (isLiked(isLiked)) {
                video.like_count -= 1
            } else {
                video.like_count += 1
            }
            setLiked(isLiked, !isLiked(isLiked))
            video.is_like = isLiked(isLiked)
            onVideoInfoChanged(video)
        }
    }
}

// 收藏点击
private fun onFavoriteClick(
    context: Context,
    video: Video,
    onVideoInfoChanged: (Video) -> Unit,
    lastFavoriteClick: MutableLongState,
    debounceInterval: Long,
    isFavorited: MutableState<Boolean>
) {
    // Guests are sent to login, and nothing is changed.
    if (UserSessionManager.isGuestLogin()) {
        val intent = Intent(context, LoginActivity::class.java)
        context.startActivity(intent)
    } else {
        if (canClick(debounceInterval, getLastFavoriteClick(lastFavoriteClick))) {
            setLastFavoriteClick(lastFavoriteClick, System.currentTimeMillis())
            // Example: favorite_count 0, book_info count 7, not favourited. The new count is 8,
            // written into book_info, the flag turns on, and is_favorite becomes true.
            val favoriteCount = if (video.favorite_count != 0) video.favorite_count else video.book_info?.favorite_count ?: 0
            val newCount = if (isFavorited(isFavorited)) favoriteCount - 1 else favoriteCount + 1
            // The new count goes back into whichever field it was read from.
            if (video.favorite_count != 0) video.favorite_count = newCount else video.book_info?.favorite_count = newCount
            setFavorited(isFavorited, !isFavorited(isFavorited))
            video.is_favorite = isFavorited(isFavorited)
            onVideoInfoChanged(video)
        }
    }
}

// 重试点击
private fun onRetryClick(
    playbackController: MutableState<VideoPlaybackController?>,
    retryCount: MutableIntState,
    currentPlayer: MutableState<AliPlayerManager?>,
    scope: CoroutineScope,
    playbackState: MutableState<PlaybackState>,
    autoResume: MutableState<Boolean>
) {
    // Does nothing when there is no controller. The delayed play is scheduled only when a player
    // is also present.
    getPlaybackController(playbackController)?.let { controller ->
        setRetryCount(retryCount, getRetryCount(retryCount) + 1)
        controller.retry()
        getCurrentPlayer(currentPlayer)?.let { player ->
            scope.launch { autoPlayHideButtonAfterDelay(player, controller, playbackState, autoResume) }
        }
    }
}

// 格式化时间
fun formatTime(millis: Long): String {
    // Example: 125000 ms is 125 s, which gives "02:05". Minutes do not wrap at 60, so 3725000 ms
    // gives "62:05". String.format uses the default locale.
    val totalSeconds = millis / 1000
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return String.format("%02d:%02d", minutes, seconds)
}

// 格式化计数
private fun formatCount(count: Int): String {
    // Example: 9999 shows "9999", and 25999 shows "2万", because integer division drops the
    // remainder.
    return if (count >= 10000) {
        "${count / 10000}万"
    } else {
        count.toString()
    }
}

/**
 * Returns true only when the player is prepared, neither the player status nor the state is an
 * error, the state is not COMPLETED, and the status is not IDLE.
 */
internal fun isPlayable(player: AliPlayerManager, state: PlaybackState): Boolean {
    // 播放器已处于错误状态时直接视为不可播放
    if (player.currentStatus == PlayerAdapter.PlayerStatus.ERROR) {
        // An ERROR status returns false right away, before the other checks are logged.
        return false
    }
    
    // 检查播放器是否已准备就绪
    val isPrepared = player.isPrepared()
    
    // 检查播放状态 - 包含ERROR状态检查
    val isNoError = state !is PlaybackState.ERROR && player.currentStatus != PlayerAdapter.PlayerStatus.ERROR
    
    // 检查播放状态 - 不应该是已完成状态
    val isNotCompleted = state != PlaybackState.COMPLETED
    
    // 检查是否有有效的数据源（播放器状态不是IDLE表示已设置数据源）
    val hasValidDataSource = player.currentStatus != PlayerAdapter.PlayerStatus.IDLE
    
    // Logs each condition separately, so a failed check shows which one failed.
    Log.d("VideoPage", "isPlayable check - prepared: $isPrepared, noError: $isNoError, notCompleted: $isNotCompleted, hasValidDataSource: $hasValidDataSource")
    
    // 必须同时满足所有条件才认为可播放
    return isPrepared && isNoError && isNotCompleted && hasValidDataSource
}
