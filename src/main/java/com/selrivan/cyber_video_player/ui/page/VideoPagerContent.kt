/*
 * Renders one page of a vertical video pager and wires that page's player events back to shared
 * state, the view model and the supplied callbacks. The constructor gathers the pager state, list
 * states, mutable playback settings and scopes, and invoke is then called once per page index
 * during composition. invoke picks one of three outcomes: a playing VideoPage when the collection
 * video list has an entry at that index, a spinner when only the episode list does, and a
 * placeholder text otherwise. Completion, favorite, like and playing events from VideoPage go back
 * through these fields: completion advances the pager or replays, and favorite and like update the
 * current-page video and call the view model.
 */
package com.selrivan.cyber_video_player.ui.page

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selrivan.cyber_video_player.manager.VideoPreloadManagerBase
import com.selrivan.cyber_video_player.network.BookInfo
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.ui.widget.VideoPage
import com.selrivan.cyber_video_player.viewmodel.Episode
import com.selrivan.cyber_video_player.viewmodel.VideoDetailViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * 视频分页内容组合状态类
 * 封装VideoDetailScreen中VerticalPager每一页内容所需的状态与回调
 * 
 * 使用示例：
 * val pagerContent = VideoPagerContent(
 *     pagerState = compositionPagerState,
 *     currentPlayVideoCallback = { video, bookInfo -> },
 *     bookCoverUrl = "covers/id.jpg",
 *     startPosition = 0L,
 *     preloadManager = preloadManager,
 *     fullEpisodeList = fullEpisodeListState,
 *     composeScope = coroutineScope,
 *     collectionVideos = collectionVideosState,
 *     collectionData = collectionDataState,
 *     playPositionCallback = { videoId, position -> },
 *     viewModel = viewModel,
 *     coroutineScope = coroutineScope,
 *     context = context,
 *     videoResultLauncher = videoResultLauncher,
 *     currentIndex = currentIndexState,
 *     shouldAutoPlay = shouldAutoPlayState,
 *     currentSpeed = currentSpeedState,
 *     mutableCurrentPageVideo = mutableCurrentPageVideoState
 * )
 */
class VideoPagerContent(
    val pagerState: PagerState,
    val currentPlayVideoCallback: (Video, BookInfo?) -> Unit,
    val bookCoverUrl: String?,
    val startPosition: Long,
    val preloadManager: VideoPreloadManagerBase,
    val fullEpisodeList: State<List<Episode>>,
    val composeScope: CoroutineScope,
    val collectionVideos: State<List<Video?>>,
    val collectionData: State<BookInfo?>,
    val playPositionCallback: (Long, Long) -> Unit,
    val viewModel: VideoDetailViewModel,
    val coroutineScope: CoroutineScope,
    val context: Context,
    val videoResultLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    val currentIndex: State<Int>,
    val shouldAutoPlay: MutableState<Boolean>,
    val currentSpeed: MutableState<Float>,
    val mutableCurrentPageVideo: MutableState<Video>
) {
    /**
     * Runs in composition for a given page index, and recomposition can run it again for the same
     * index.
     */
    @Composable
    operator fun invoke(scope: PagerScope, page: Int) {

        // 加载指定子集数据
        val fullList = readFullEpisodeList(fullEpisodeList)
        // getOrNull gives null for an index past the end of the list, so a page outside the
        // episode list reaches the placeholder branch instead of throwing.
        val episode = fullList.getOrNull(page)

        // The collection video at the same index decides the branch, and a non-null video wins
        // even when the episode list has no entry there.
        val playingVideo = readCollectionVideos(collectionVideos).getOrNull(page)

        // Only this branch reads the pager's current page, so the spinner and placeholder branches
        // never report a playing video.
        if (playingVideo != null) {
            // 当前页时通知当前播放的视频
            if (page == pagerState.currentPage) {
                // This runs inside composition, so it fires again on every recomposition of the
                // current page, not once per page change.
                currentPlayVideoCallback(playingVideo, readCollectionData(collectionData))
            }

            // The start position applies only to the page equal to the current index. For example,
            // with current index 3 and startPosition 12000, page 3 starts at 12000 and page 4
            // starts at 0. A null cover URL is passed as an empty string.
            VideoPage(
                video = playingVideo,
                bookCoverUrl = bookCoverUrl ?: "",
                isCurrentPage = page == pagerState.currentPage,
                preloadManager = preloadManager,
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
                startPosition = if (page == readCurrentIndex(currentIndex)) startPosition else 0L,
                isResume = MutableStateFlow(true),
                shouldAutoPlay = readShouldAutoPlay(shouldAutoPlay),
                currentSpeed = readCurrentSpeed(currentSpeed),
                onPositionUpdate = remember(playingVideo, playPositionCallback) {
                    { currentPlayingVideo, time ->
                        if (currentPlayingVideo.video_id == playingVideo.video_id && time != 0L) {
                            // Reports from a different video id, or a time of 0, are dropped, so a
                            // zero position never reaches playPositionCallback for this page.
                            Log.d("VideoDetailScreen", "playing position=====$time")
                            playPositionCallback(currentPlayingVideo.video_id, time)
                        }
                    }
                },
                onCompleted = remember(
                    fullEpisodeList,
                    pagerState,
                    playingVideo,
                    composeScope,
                    preloadManager,
                    collectionVideos,
                    currentPlayVideoCallback,
                    collectionData
                ) {
                    {
                        // With an empty episode list, completion does nothing: there is no replay
                        // and no page change.
                        if (readFullEpisodeList(fullEpisodeList).isNotEmpty()) {
                            // The next page is taken from the pager's current page when playback
                            // completes, not from this page's index, and it wraps around. With 5
                            // episodes, page 2 gives 3 and page 4 gives 0.
                            val nextPage = if (pagerState.currentPage < (readFullEpisodeList(
                                    fullEpisodeList
                                ).size - 1)
                            ) {
                                // The wrap compares against the episode list size, not the
                                // collection video list size.
                                pagerState.currentPage + 1
                            } else {
                                0
                            }
                            // 处理循环播放逻辑
                            if ((playingVideo.book_info?.video_total ?: playingVideo.totalNumber) == 1) {
                                // The total comes from book_info.video_total, and falls back to
                                // totalNumber when book_info or video_total is null. A total of
                                // exactly 1 replays the same video, and the nextPage computed
                                // above goes unused.
                                replayVideo(composeScope, preloadManager, playingVideo)
                            } else {
                                // Any other total, including 0, hands nextPage and the shared
                                // states to startNextVideo.
                                startNextVideo(
                                    composeScope,
                                    pagerState,
                                    currentPlayVideoCallback,
                                    collectionVideos,
                                    shouldAutoPlay,
                                    collectionData,
                                    nextPage
                                )
                            }
                        }
                    }
                },
                onFavorite = remember(viewModel, coroutineScope, context) {
                    { video ->
                        if (mutableCurrentPageVideo.value.video_id == video.video_id) {
                            // This sets the field on the object already held by the state; the
                            // state's value itself is not replaced. The same pattern is used for
                            // likes below.
                            mutableCurrentPageVideo.value.is_favorite = video.is_favorite
                        }
                        // The favorite flag sent is the one VideoPage reports on the video it
                        // passes in, not a value read back from mutableCurrentPageVideo.
                        viewModel.toggleFavorite(
                            videoId = video.video_id,
                            bookId = video.book_id,
                            isFavorite = video.is_favorite
                        )

                        // 收藏后预加载封面
                        coroutineScope.launch {
                            // This is launched so the click handler returns without waiting for
                            // the preload of the book's cover.
                            preloadFavoriteCover(context, video)
                        }
                    }
                },
                onLike = remember(viewModel, coroutineScope, context) {
                    { video ->
                        if (mutableCurrentPageVideo.value.video_id == video.video_id) {
                            // The current-page video is only changed when its id matches the liked
                            // video.
                            mutableCurrentPageVideo.value.is_like = video.is_like
                        }
                        // Unlike toggleFavorite, a null book_id is turned into an empty string
                        // here.
                        viewModel.likeVideo(video.video_id, video.book_id ?: "", video.is_like)

                        // 点赞后预加载封面
                        coroutineScope.launch {
                            // This is launched so the click handler returns without waiting for
                            // the preload of the video's cover.
                            preloadLikeCover(context, video)
                        }
                    }
                },
                videoResultLauncher = videoResultLauncher,
                onVideoPlaying = remember(pagerState, page, currentPlayVideoCallback, collectionData) {
                    { video -> playingVideoAction(page, pagerState, currentPlayVideoCallback, collectionData, video) }
                },
            )
        } else if (episode != null) {
            // 显示加载指示器
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
                contentAlignment = Alignment.Center
            ) {
                // The spinner is shown when an episode exists at this index but its collection
                // video is still null.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Nothing here triggers a load; the page switches to VideoPage once the
                    // collection video list gains an entry at this index and invoke runs again.
                    CircularProgressIndicator(
                        color = Color.Blue,
                    )
                }
            }
        } else {
            // 显示其他占位内容
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
                contentAlignment = Alignment.Center
            ) {
                // Shown when neither list has an entry at this page index.
                Text(
                    text = "暂无内容",
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }

    /**
     * Handles VideoPage's playing event. page is the index captured when the lambda was
     * remembered, and it is compared with the pager's current page when the event arrives.
     */
    private fun playingVideoAction(
        page: Int,
        pagerState: PagerState,
        currentPlayVideoCallback: (Video, BookInfo?) -> Unit,
        collectionData: State<BookInfo?>,
        video: Video
    ) {
        // 只有当这是当前页时才更新
        if (page == pagerState.currentPage) {
            // Off-screen pages that start playing do not report, so only the visible page drives
            // currentPlayVideoCallback.
            currentPlayVideoCallback(video, readCollectionData(collectionData))
            // The log tag is shared with the position log above.
            Log.d("VideoDetailScreen", "OnVideoPlaying callback with video_id: ${video.video_id}")
        }
    }

}
