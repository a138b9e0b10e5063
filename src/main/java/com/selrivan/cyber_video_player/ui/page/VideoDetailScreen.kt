/*
 * Plays a collection's episodes in a full-screen VerticalPager, one episode per page, with a speed
 * menu at the top and an episode sheet at the bottom. Data comes from VideoDetailViewModel, seeded
 * from VideoDetailPreloadManager's cached data when it has any. Page changes drive three effects:
 * a collector reports the playing video, a preload effect loads around the current page, and a
 * play effect plays only the current episode. A pick from the sheet raises a flag so the play
 * effect stands aside while awaitEpisodeSelection takes over. Pausing stops all playback.
 */
package com.selrivan.cyber_video_player.ui.page

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import com.selrivan.cyber_video_player.ext.RememberLifecycleEvent
import com.selrivan.cyber_video_player.manager.GlobalPlaybackManager
import com.selrivan.cyber_video_player.manager.VideoDetailPreloadManager
import com.selrivan.cyber_video_player.manager.VideoPreloadManagerBase
import com.selrivan.cyber_video_player.network.BookInfo
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.viewmodel.Episode
import com.selrivan.cyber_video_player.viewmodel.EpisodeTab
import com.selrivan.cyber_video_player.viewmodel.VideoDetailViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 角色 / Role: 短剧详情页 (VideoDetailScreen.kt)
// 功能 / Description: 剧集竖向翻页播放，选集，倍速，点赞收藏
@Composable
fun VideoDetailScreen(
    currentVideo: Video,
    placeHolderUrl: String,
    viewModel: VideoDetailViewModel,
    initialPosition: Long,
    videoIndex: Int,
    lifecycle: Lifecycle,
    isFromHome: Boolean,
    onPositionChanged: (Long, Long) -> Unit,
    onVideoChanged: (Video, BookInfo?) -> Unit
) {
    val context = LocalContext.current
    // remember keeps one manager for this composition. The same instance serves loading,
    // preloading, playing and disposal below.
    val preloadManager = remember { VideoDetailPreloadManager.getInstance(context) }
    val coroutineScope = rememberCoroutineScope()
    // These are kept as State objects rather than delegated values. That way the same holders can
    // go to VideoPagerContent and the collectors, which read the latest value each time they run
    // instead of a value captured at composition.
    val fullEpisodeList = viewModel.fullEpisodeList.collectAsState()
    val collectionVideos = viewModel.collectionVideos.collectAsState()
    val collectionData = viewModel.collectionData.collectAsState()
    val currentIndex = viewModel.currentIndex.collectAsState()
    val episodeTabs = viewModel.episodeTabs.collectAsState()
    val selectedTab = viewModel.selectedTab.collectAsState()
    val emptyData by viewModel.emptyData.collectAsState()
    val errorFinish by viewModel.errorFinish.collectAsState()
    // Shared with the page content. It turns false on pause, true on resume, and true again before
    // startNextVideo scrolls to the next page.
    val shouldAutoPlay = remember { mutableStateOf(true) }
    val currentSpeed = remember { mutableStateOf(1f) }
    // Starts as the video the screen opened with. It is passed to both VideoPagerContent and
    // seekToSavedPosition.
    val mutableCurrentPageVideo = remember { mutableStateOf(currentVideo) }
    // Set when the user picks an episode from the sheet. While it is true, the play-on-page-change
    // effect returns early and leaves playback to awaitEpisodeSelection.
    val isUserInitiatedSelection = remember { mutableStateOf(false) }
    // Handed to ShowContentDelay after loading starts. The pager is built only once this is true
    // and the episode list is non-empty.
    val showContent = remember { mutableStateOf(false) }
    // 选集后从头播放，只有进入时的那一集从传入的位置开始
    var startPosition by remember { mutableLongStateOf(initialPosition) }
    var showEpisodes by remember { mutableStateOf(false) }
    var showSpeeds by remember { mutableStateOf(false) }
    // The result callback is empty. The launcher is passed to the page content for starting
    // activities from a page.
    val videoResultLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}

    // 加载剧集数据
    LaunchedEffect(Unit) {
        // If the manager holds preloaded data, it goes to setPreloadedData together with the
        // opening video. Otherwise the view model loads the collection itself.
        val data = preloadManager.getPreloadedData()
        if (data != null) {
            viewModel.setPreloadedData(data, currentVideo)
        } else {
            viewModel.loadCollectionData(currentVideo)
        }
        // ShowContentDelay returns a function that runs here with this effect's scope, only after
        // the chosen load call has returned.
        ShowContentDelay(showContent)(this)
    }
    // 合集不存在时关闭页面
    LaunchedEffect(errorFinish) {
        // The safe cast makes this a no-op when the context is not an Activity.
        if (errorFinish) (context as? Activity)?.finish()
    }
    RememberLifecycleEvent(lifecycle) { event ->
        when (event) {
            Lifecycle.Event.ON_PAUSE -> {
                // Autoplay is switched off before the players stop, so page content that reads it
                // does not start playback while the screen is paused. ON_RESUME only turns
                // autoplay back on; it does not start a player itself.
                shouldAutoPlay.value = false
                GlobalPlaybackManager.getInstance().stopAll()
            }
            Lifecycle.Event.ON_RESUME -> shouldAutoPlay.value = true
            else -> {}
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // The spinner stays until the delay flag is set and episodes exist. If emptyData is set,
        // 暂无内容 shows instead.
        if (!showContent.value || fullEpisodeList.value.isEmpty()) {
            if (emptyData) {
                Text("暂无内容", color = Color.White, modifier = Modifier.align(Alignment.Center))
            } else {
                CircularProgressIndicator(color = Color.White, modifier = Modifier.align(Alignment.Center))
            }
        } else {
            // The feed's completion handler names the episode to open; otherwise the one the
            // view model found for the video.
            val pagerState = rememberPagerState(
                initialPage = if (videoIndex >= 0) videoIndex else currentIndex.value,
                pageCount = { fullEpisodeList.value.size }
            )
            // VideoPagerContent receives the State holders themselves and returns the function
            // each page runs inside VerticalPager below. startPosition is read at composition, so
            // after a pick from the sheet sets it to 0, the next recomposition passes 0.
            val pagerContent = VideoPagerContent(
                pagerState = pagerState,
                currentPlayVideoCallback = onVideoChanged,
                bookCoverUrl = placeHolderUrl,
                startPosition = startPosition,
                preloadManager = preloadManager,
                fullEpisodeList = fullEpisodeList,
                composeScope = coroutineScope,
                collectionVideos = collectionVideos,
                collectionData = collectionData,
                playPositionCallback = onPositionChanged,
                viewModel = viewModel,
                coroutineScope = coroutineScope,
                context = context,
                videoResultLauncher = videoResultLauncher,
                currentIndex = currentIndex,
                shouldAutoPlay = shouldAutoPlay,
                currentSpeed = currentSpeed,
                mutableCurrentPageVideo = mutableCurrentPageVideo
            )
            LaunchedEffect(pagerState) {
                // Reading the offset fraction makes the collector run on every drag frame as well
                // as when the pager settles. CurrentPlayVideoCollector decides when to call
                // onVideoChanged. The effect restarts only if a new pager state is created.
                snapshotFlow { pagerState.currentPageOffsetFraction }
                    .collect(CurrentPlayVideoCollector(pagerState, onVideoChanged, collectionVideos, collectionData))
            }
            // 当前集或剧集列表变化：预加载前后两集
            LaunchedEffect(pagerState.currentPage, collectionVideos.value) {
                // getOrNull returns early when the current page is past the end of the loaded
                // list.
                val video = collectionVideos.value.getOrNull(pagerState.currentPage) ?: return@LaunchedEffect
                val loaded = collectionVideos.value.filterNotNull()
                // Null entries are dropped before preloading, so the index passed is the video's
                // position among loaded videos, not the page number. For example, with [A, null,
                // C] on page 2, loaded is [A, C] and the index is 1.
                preloadManager.preloadVideos(loaded, loaded.indexOf(video))
            }
            // 当前集变化：只播放当前集
            LaunchedEffect(pagerState.currentPage) {
                // Keyed only on the page, so this runs once per page change, not when the list
                // fills in later.
                val video = collectionVideos.value.getOrNull(pagerState.currentPage) ?: return@LaunchedEffect
                // A pick from the sheet skips this effect; awaitEpisodeSelection handles that page
                // change instead.
                if (isUserInitiatedSelection.value) return@LaunchedEffect
                val player = preloadManager.getPreloadedPlayer(video)
                // playOnly starts this player, and the seek below is applied after that.
                preloadManager.playOnly(video.video_id, player)
                // Gets the entry position, which becomes 0 after any pick from the sheet, along
                // with isFromHome and the page's player.
                seekToSavedPosition(video, mutableCurrentPageVideo, startPosition, isFromHome, player)
            }
            DisposableEffect(Unit) {
                // VideoDetailDisposer is the block's last expression and so serves as the disposal
                // result. It runs when the content leaves composition and gets the manager, the
                // pager state and the episode list.
                VideoDetailDisposer(preloadManager, pagerState, fullEpisodeList)
            }

            // 剧集在上，底部选集入口在下，互不遮挡
            Column(modifier = Modifier.fillMaxSize()) {
                VerticalPager(
                    state = pagerState,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) { page ->
                    pagerContent(this, page)
                }
                // 底部选集入口
                Text(
                    text = "选集 · 全${fullEpisodeList.value.size}集",
                    color = Color.White,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White.copy(alpha = 0.15f))
                        .clickable { showEpisodes = true }
                        .padding(12.dp)
                )
            }

            // 顶部：返回、剧名、倍速
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back finishes the host Activity directly; no navigation stack is popped.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                    tint = Color.White,
                    modifier = Modifier.clickable { (context as? Activity)?.finish() }
                )
                // weight(1f) gives the title the space between the back arrow and the speed label.
                // Long titles stay on one line.
                Text(
                    text = collectionData.value?.title ?: "",
                    color = Color.White,
                    fontSize = 16.sp,
                    maxLines = 1,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp)
                )
                // Toggles the speed menu. The label prints a Float, so normal speed reads 1.0X.
                Text(
                    text = "${currentSpeed.value}X",
                    color = Color.White,
                    fontSize = 14.sp,
                    modifier = Modifier.clickable { showSpeeds = !showSpeeds }
                )
            }
            if (showSpeeds) {
                Column(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .statusBarsPadding()
                        .padding(top = 40.dp, end = 8.dp)
                        .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(6.dp))
                ) {
                    // The exact Float comparison for the highlight works because currentSpeed only
                    // ever holds 1f or a value from this same list.
                    listOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f).forEach { speed ->
                        Text(
                            text = "${speed}X",
                            color = if (speed == currentSpeed.value) Color(132, 239, 244) else Color.White,
                            fontSize = 14.sp,
                            modifier = Modifier
                                .clickable {
                                    currentSpeed.value = speed
                                    // currentSpeed drives the label and the highlight, while the
                                    // playback manager gets the rate itself. The sheet's picks do
                                    // not reset it.
                                    GlobalPlaybackManager.getInstance().setGlobalPlaybackSpeed(speed)
                                    showSpeeds = false
                                }
                                .padding(horizontal = 16.dp, vertical = 8.dp)
                        )
                    }
                }
            }

            if (showEpisodes) {
                val tabs = episodeTabs.value
                val tab = tabs.getOrNull(selectedTab.value)
                // Without a tab, the sheet lists every episode. With a tab, it lists that tab's
                // inclusive range: startIndex 30 and endIndex 59 gives subList(30, 60), which is
                // 30 items.
                val items = if (tab == null) fullEpisodeList.value
                else fullEpisodeList.value.subList(tab.startIndex, tab.endIndex + 1)
                // The current page's position within the listed items. For example, page 35 with
                // startIndex 30 gives 5. When the current episode lies in another tab, the value
                // falls outside 0 until items.size.
                val selectedInTab = pagerState.currentPage - (tab?.startIndex ?: 0)
                val gridState = rememberLazyGridState()
                LaunchedEffect(Unit) {
                    // The grid reports 0 items until it has laid out, so collecting the count lets
                    // the scroll to the current episode happen once items exist. This is keyed on
                    // Unit, so it is set up once each time the sheet opens.
                    snapshotFlow { gridState.layoutInfo.totalItemsCount }
                        .collect(ScrollToCurrentItemCollector(selectedInTab, gridState))
                }
                // A fixed 360dp sheet drawn over the bottom of the pager, with only its top
                // corners rounded.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(360.dp)
                        .background(Color(30, 30, 30), RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
                        .padding(12.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = collectionData.value?.title ?: "选集",
                            color = Color.White,
                            fontSize = 16.sp,
                            modifier = Modifier.weight(1f)
                        )
                        // Closing only hides the sheet; the tab choice stays in the view model.
                        Text(
                            text = "关闭",
                            color = Color.White,
                            fontSize = 14.sp,
                            modifier = Modifier.clickable { showEpisodes = false }
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        modifier = Modifier.padding(vertical = 8.dp)
                    ) {
                        // Tapping a tab only changes selectedTab in the view model. The items and
                        // selectedInTab above are recomputed on the next recomposition.
                        tabs.forEachIndexed { index, episodeTab ->
                            Text(
                                text = episodeTab.title,
                                color = if (index == selectedTab.value) Color(132, 239, 244) else Color.Gray,
                                fontSize = 14.sp,
                                modifier = Modifier.clickable { viewModel.selectTab(index) }
                            )
                        }
                    }
                    // A pick closes the sheet, resets startPosition so the episode plays from 0,
                    // and passes the episode to the view model. The flag is set before the launch
                    // so that the play effect already sees it when the page changes.
                    val episodeItemContent = EpisodeItemContent(items, selectedInTab) { episode ->
                        showEpisodes = false
                        startPosition = 0L
                        viewModel.handleEpisodeSelection(episode, currentVideo)
                        isUserInitiatedSelection.value = true
                        // Launched in the screen's scope, so it is cancelled if the screen leaves
                        // composition.
                        coroutineScope.launch {
                            awaitEpisodeSelection(
                                episode, viewModel, pagerState, episodeTabs, selectedTab,
                                fullEpisodeList, shouldAutoPlay, isUserInitiatedSelection
                            )
                        }
                    }
                    // Six equal columns with 8dp gaps both ways.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(6),
                        state = gridState,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        items(
                            count = items.size,
                            key = EpisodeKeyLookup({ _, episode -> episode.index }, items),
                            span = EpisodeSpanLookup({ _, _, _ -> GridItemSpan(1) }, items),
                            contentType = EpisodeTypeLookup(items)
                        ) { index ->
                            with(episodeItemContent) { invoke(index) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * 选集格子：第几集，当前集高亮
 */
@Composable
fun CollectionEpisodeItem(episode: Episode, isSelected: Boolean, onClick: () -> Unit) {
    // A square cell. The selected episode gets the highlight fill with black text; the others get
    // a dark fill with white text.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .background(
                if (isSelected) Color(132, 239, 244) else Color(60, 60, 60),
                RoundedCornerShape(6.dp)
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Shows the index plus 1, so index 0 reads 1.
        Text(
            text = "${episode.index + 1}",
            color = if (isSelected) Color.Black else Color.White,
            fontSize = 14.sp
        )
    }
}

/**
 * The tab whose range holds the episode, or -1 when none does.
 */
fun findTabForEpisode(episodeIndex: Int, tabs: List<EpisodeTab>): Int =
    tabs.indexOfFirst { episodeIndex in it.startIndex..it.endIndex }

// 一集播完：翻到下一集并自动播放
internal fun startNextVideo(
    scope: CoroutineScope,
    pagerState: PagerState,
    currentPlayVideoCallback: (Video, BookInfo?) -> Unit,
    collectionVideos: State<List<Video?>>,
    shouldAutoPlay: MutableState<Boolean>,
    collectionData: State<BookInfo?>,
    nextPage: Int
) {
    // Autoplay is set before the scroll so the arriving page may start playing.
    // animateScrollToPage suspends until the animation ends, so the callback runs afterwards, and
    // only if a video is loaded at nextPage.
    scope.launch {
        shouldAutoPlay.value = true
        pagerState.animateScrollToPage(nextPage)
        collectionVideos.value.getOrNull(nextPage)?.let { currentPlayVideoCallback(it, collectionData.value) }
    }
}

// 只有一集的合集：从头重播
internal fun replayVideo(scope: CoroutineScope, preloadManager: VideoPreloadManagerBase, video: Video) {
    // Stops every player first, then rewinds this video's player to 0 and plays only that player.
    scope.launch {
        GlobalPlaybackManager.getInstance().stopAll()
        val player = preloadManager.getPreloadedPlayer(video)
        player.seekTo(0)
        preloadManager.playOnly(video.video_id, player)
    }
}

/**
 * This reader and the ones below return each holder's value at the moment of the call, so code
 * that keeps the holder always gets the latest data.
 */
internal fun readFullEpisodeList(state: State<List<Episode>>): List<Episode> = state.value

internal fun readCollectionVideos(state: State<List<Video?>>): List<Video?> = state.value

internal fun readCollectionData(state: State<BookInfo?>): BookInfo? = state.value

internal fun readCurrentIndex(state: State<Int>): Int = state.value

internal fun readShouldAutoPlay(state: MutableState<Boolean>): Boolean = state.value

internal fun readCurrentSpeed(state: MutableState<Float>): Float = state.value
