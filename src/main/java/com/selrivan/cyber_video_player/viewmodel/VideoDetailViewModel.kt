/*
 * Keeps the episode state of a video collection for a detail screen in StateFlows that the UI
 * observes. Data comes in through setPreloadedData, loadCollectionData or handleEpisodeSelection,
 * and each path ends in generateFullEpisodeListWithNulls. That function gives each episode one
 * slot, leaves unknown slots null, copies collection metadata onto each video and rebuilds the tab
 * groups. Pages are fetched from VideoDetailRepository starting at an index chosen by
 * calculateVideoIndex, and fetched videos are merged into slots by their video_index.
 * loadCollectionData and handleMissingVideo share the isBookInfoRequesting flag, so a second
 * request is skipped while one is in flight.
 */
package com.selrivan.cyber_video_player.viewmodel

import android.util.Log

import androidx.lifecycle.viewModelScope

import com.selrivan.cyber_video_player.manager.VideoInteractionStateManager
import com.selrivan.cyber_video_player.network.BookInfo
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.network.VideoDetailRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Defaults to a new VideoDetailRepository, so it can be built without arguments; a repository can
 * be passed in instead.
 */
class VideoDetailViewModel(
    private val repository: VideoDetailRepository = VideoDetailRepository()
) : InteractionViewModel() {

    companion object {
        private const val TAG = "VideoDetailViewModel"
        private const val TAB_SIZE = 60

        // 生成剧集分组标签
        fun generateEpisodeTabs(totalCount: Int, tabSize: Int = TAB_SIZE): List<EpisodeTab> {
            // Splits totalCount episodes into consecutive groups of tabSize, with 1-based titles
            // and 0-based inclusive start and end indices; for 130 episodes and size 60 it yields
            // "1-60" (0..59), "61-120" (60..119) and "121-130" (120..129).
            if (totalCount <= 0) return emptyList()

            val tabs = mutableListOf<EpisodeTab>()
            var startIndex = 0

            while (startIndex < totalCount) {
                // The last group is clipped to totalCount - 1, so it may be shorter than tabSize.
                val endIndex = minOf(startIndex + tabSize - 1, totalCount - 1)
                val title = "${startIndex + 1}-${endIndex + 1}"

                // Each tab's id is its position in the list, which is the same number selectedTab
                // holds.
                tabs.add(
                    EpisodeTab(
                        id = tabs.size,
                        title = title,
                        startIndex = startIndex,
                        endIndex = endIndex
                    )
                )

                // Relies on tabSize being positive so startIndex moves forward on each pass.
                startIndex += tabSize
            }

            return tabs
        }
    }

    // 状态流
    private val _collectionData = MutableStateFlow<BookInfo?>(null)
    /**
     * Also read back as the source of video_total whenever the slots are rebuilt after an episode
     * selection.
     */
    val collectionData: StateFlow<BookInfo?> = _collectionData

    /**
     * One entry per episode slot, placed by video_index; null marks an episode whose video has not
     * been loaded yet.
     */
    private val _collectionVideos = MutableStateFlow<List<Video?>>(emptyList())
    val collectionVideos: StateFlow<List<Video?>> = _collectionVideos

    /**
     * Slot position of the playing video; it also decides which tab is selected when the slots are
     * rebuilt.
     */
    private val _currentIndex = MutableStateFlow(0)
    val currentIndex: StateFlow<Int> = _currentIndex

    /**
     * Same length as collectionVideos, with hasVideo true where the slot holds a video.
     */
    private val _fullEpisodeList = MutableStateFlow<List<Episode>>(emptyList())
    val fullEpisodeList: StateFlow<List<Episode>> = _fullEpisodeList

    private val _episodeTabs = MutableStateFlow<List<EpisodeTab>>(emptyList())
    val episodeTabs: StateFlow<List<EpisodeTab>> = _episodeTabs

    private val _selectedTab = MutableStateFlow(0)
    val selectedTab: StateFlow<Int> = _selectedTab

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    /**
     * Set to true when the server returns no collection or an empty video list.
     */
    private val _emptyData = MutableStateFlow<Boolean>(false)
    val emptyData: StateFlow<Boolean> = _emptyData

    /**
     * Recomputed from errorCode on every non-null server response, so a later response without
     * that code sets it back to false.
     */
    private val _errorFinish = MutableStateFlow<Boolean>(false)
    val errorFinish: StateFlow<Boolean> = _errorFinish

    private val _playbackProgress = MutableStateFlow(0f)
    val playbackProgress: StateFlow<Float> = _playbackProgress

    // 预加载状态跟踪
    private val _preloadState = MutableStateFlow<PreloadState>(PreloadState.Idle)
    val preloadState: StateFlow<PreloadState> = _preloadState
    
    // 防重复请求锁
    private var isBookInfoRequesting = false

    // 设置预加载数据
    fun setPreloadedData(data: BookInfo, currentVideo: Video) {
        // The slots are rebuilt before the current index is assigned, so the tab chosen during the
        // rebuild follows the index held before this call.
        _collectionData.value = data
        generateFullEpisodeListWithNulls(data.video_total, data.video_list, data)

        val index = data.video_list.indexOfFirst { it.video_id == currentVideo.video_id }
        // The current index is the video's slot (its video_index). When the current video is not
        // in the preloaded page, the previous index is kept.
        if (index != -1) {
            _currentIndex.value = data.video_list[index].video_index
        }
    }

    // 加载收藏夹数据
    fun loadCollectionData(video: Video) {
        // 防重复请求检查
        if (isBookInfoRequesting) {
            // Any call made while a collection request is in flight is dropped here, even one for
            // a different video.
            Log.i(TAG, "loadCollectionData: Already requesting, skipping")
            return
        }

        // Set before the coroutine starts and cleared in its finally block, so the flag stays up
        // until the network call ends, whether it succeeds or throws.
        isBookInfoRequesting = true
        
        // 如果当前视频已收藏,立即更新收藏状态
        if (video.is_favorite && video.book_id != null) {
            VideoInteractionStateManager.updateCollectionFavoriteState(video.book_id, true)
        }

        // Shows placeholder slots at once from the video's own book_info, with only this video
        // filled in, before the server page arrives; history videos skip this early fill.
        if (video.book_info != null && !video.isHistory) {
            generateFullEpisodeListWithNulls(video.book_info?.video_total ?: 0, listOf(video), video.book_info)
            _currentIndex.value = video.video_index
        }

        _loading.value = true
        _error.value = null

        viewModelScope.launch {
            try {
                Log.i(TAG, "loadCollectionData-------video_index=${video.video_index}")

                // Without a book_id nothing is fetched; the collection comes only from the data
                // carried on the video.
                val bookId = video.book_id
                if (bookId == null) {
                    // 处理直接传入的收藏夹数据
                    _collectionData.value = video.book_info
                    video.book_info?.let { bookInfo ->
                        generateFullEpisodeListWithNulls(bookInfo.video_total, bookInfo.video_list, bookInfo)
                        _currentIndex.value = video.video_index - 1
                    }
                } else {
                    // 从服务器加载数据
                    val targetVideoIndex = calculateVideoIndex(video.video_index, video.video_index, video.book_info?.video_total ?: 1)
                    val bookInfo = repository.getCollectionInfo(bookId, targetVideoIndex)

                    if (bookInfo == null) {
                        _emptyData.value = true
                    } else {
                        _errorFinish.value = bookInfo.errorCode == 4001
                        // An empty page still replaces collectionData and rebuilds the slots
                        // below.
                        if (bookInfo.video_list.isEmpty()) {
                            _emptyData.value = true
                        }
                        _collectionData.value = bookInfo
                        generateFullEpisodeListWithNulls(bookInfo.video_total, bookInfo.video_list, bookInfo)

                        val index = bookInfo.video_list.indexOfFirst {
                            it.video_id == video.video_id
                        }
                        // The current index is the video's slot (its video_index). If the video is
                        // not in the returned page, the current index stays as it was.
                        if (index != -1) {
                            _currentIndex.value = bookInfo.video_list[index].video_index
                        }
                    }
                }
            } catch (e: Exception) {
                _error.value = e.message
            } finally {
                isBookInfoRequesting = false
                _loading.value = false
            }
        }
    }

    // 生成完整的剧集列表
    private fun generateFullEpisodeListWithNulls(
        totalCount: Int,
        availableVideos: List<Video>,
        bookInfo: BookInfo? = null
    ) {
        // Rebuilds every slot from scratch by finding, for each i in 0 until totalCount, the first
        // video whose video_index equals i; videos indexed outside that range are dropped, and
        // with duplicate indices the first match wins.
        val episodes = mutableListOf<Episode>()
        val videoList = mutableListOf<Video?>()
        val collectionId = bookInfo?.book_id

        // 检查收藏状态:
        // 1. 从VideoInteractionStateManager检查收藏状态
        // 2. 检查availableVideos中是否有已收藏的视频
        val isCollectionFavorited = collectionId?.let {
            VideoInteractionStateManager.isCollectionFavorited(it)
        } ?: false

        val hasAnyFavoriteVideo = availableVideos.any { it.is_favorite }
        
        // When the collection or any loaded video is favorited, every loaded video is marked
        // favorited and the state is recorded in VideoInteractionStateManager; this path never
        // sets is_favorite back to false.
        val shouldMarkAllFavorited = isCollectionFavorited || hasAnyFavoriteVideo

        // 如果需要标记所有视频为已收藏,更新状态管理器
        if (shouldMarkAllFavorited && collectionId != null) {
            VideoInteractionStateManager.updateCollectionFavoriteState(collectionId, true)
        }

        availableVideos.forEach {
            Log.i(TAG, "------------index----------${it.video_index}")
        }

        for (i in 0 until totalCount) {
            val videoAtIndex = availableVideos.find { it.video_index == i }
            
            Log.i(TAG, "add data video index=====${videoAtIndex?.video_index}")

            // Mutates the Video objects in place, so every list holding these instances sees the
            // new values; tags join with " #", so ["a","b"] becomes "a #b", and a null book_info
            // leaves bookTag null and favorite_count 0.
            videoAtIndex?.let {
                it.subTitle = bookInfo?.title ?: ""
                it.bookTag = bookInfo?.book_tags?.joinToString(" #")
                it.authorName = bookInfo?.author_name ?: ""
            }

            videoAtIndex?.totalNumber = totalCount
            videoAtIndex?.favorite_count = bookInfo?.favorite_count ?: 0
            
            // 如果收藏已收藏,所有视频都标记为已收藏
            if (shouldMarkAllFavorited && videoAtIndex != null) {
                videoAtIndex.is_favorite = true
            }

            episodes.add(Episode(i, videoAtIndex, videoAtIndex != null))
            videoList.add(videoAtIndex)
        }

        // The slot flows are published first; the tabs are rebuilt next, and the selected tab is
        // then taken from the current index as it stands at that moment.
        _fullEpisodeList.value = episodes
        _collectionVideos.value = videoList

        // 更新tabs
        _episodeTabs.value = generateEpisodeTabs(totalCount)

        // 更新选中的tab
        updateSelectedTabForCurrentIndex(_currentIndex.value)
    }

    // 更新当前索引对应的tab
    private fun updateSelectedTabForCurrentIndex(currentIndex: Int) {
        // Finds the first tab whose inclusive range holds currentIndex; an index outside every
        // tab, such as -1 or one past the last episode, leaves the selected tab unchanged.
        val tabs = _episodeTabs.value
        for (i in tabs.indices) {
            val tab = tabs[i]
            if (currentIndex >= tab.startIndex && currentIndex <= tab.endIndex) {
                if (_selectedTab.value != i) {
                    _selectedTab.value = i
                }
                break
            }
        }
    }

    // 选择tab时调用
    fun selectTab(tabIndex: Int) {
        // Indices outside the tab list are ignored; selecting a tab never changes currentIndex.
        if (tabIndex >= 0 && tabIndex < _episodeTabs.value.size) {
            _selectedTab.value = tabIndex
        }
    }

    // 计算视频索引
    fun calculateVideoIndex(currentVideoIndex: Int, selectedEpisodeIndex: Int, totalCount: Int): Int {
        // Chooses where the requested page starts: a backward jump starts 4 before the target,
        // re-requesting the current episode starts 2 before, and a forward jump starts at the
        // target. With current 10, selecting 3 gives -1, clamped to 0; selecting 10 gives 8;
        // selecting 20 gives 20.
        val targetVideoIndex = when {
            selectedEpisodeIndex < currentVideoIndex -> selectedEpisodeIndex - 4
            selectedEpisodeIndex == currentVideoIndex -> selectedEpisodeIndex - 2
            else -> selectedEpisodeIndex
        }
        // A totalCount of 0 or less makes coerceIn throw IllegalArgumentException, which the
        // callers' try blocks turn into the error message.
        return targetVideoIndex.coerceIn(0, totalCount - 1)
    }

    // 处理剧集选择
    fun handleEpisodeSelection(
        selectedEpisode: Episode,
        currentVideo: Video
    ) {
        // loading is toggled inside the coroutine, so it still flips to true and back when
        // handleMissingVideo skips because another request is running.
        viewModelScope.launch {
            try {
                _loading.value = true
                _error.value = null

                if (selectedEpisode.hasVideo && selectedEpisode.video != null) {
                    handleExistingVideo(selectedEpisode)
                } else {
                    handleMissingVideo(selectedEpisode, currentVideo)
                }
            } catch (e: Exception) {
                _error.value = e.message
            } finally {
                _loading.value = false
            }
        }
    }

    // 处理已存在的视频
    private suspend fun handleExistingVideo(selectedEpisode: Episode) {
        // Searches by video_id; because collectionVideos holds one entry per slot, the position
        // found is the slot index.
        val existingIndex = _collectionVideos.value.indexOfFirst {
            it?.video_id == selectedEpisode.video?.video_id
        }

        // After either branch the slots are rebuilt from the non-null entries, so metadata and
        // favorite marking reach a newly placed video.
        if (existingIndex != -1) {
            _currentIndex.value = existingIndex
        } else {
            val updatedVideos = _collectionVideos.value.toMutableList()
            // An index beyond the slot list throws IndexOutOfBoundsException, which
            // handleEpisodeSelection reports through error.
            updatedVideos[selectedEpisode.index] = selectedEpisode.video
            _collectionVideos.value = updatedVideos
            _currentIndex.value = selectedEpisode.index
        }

        // 更新完整剧集列表
        _collectionData.value?.let { bookInfo ->
            generateFullEpisodeListWithNulls(
                bookInfo.video_total,
                _collectionVideos.value.filterNotNull(),
                bookInfo
            )
        }
    }

    // 处理缺失的视频
    private suspend fun handleMissingVideo(
        selectedEpisode: Episode,
        currentVideo: Video
    ) {
        // 防重复请求检查
        if (isBookInfoRequesting) {
            Log.i(TAG, "handleMissingVideo: Already requesting, skipping")
            return
        }

        isBookInfoRequesting = true
        try {
            // These early returns sit inside the try, so the finally block still clears the flag.
            val collectionId = currentVideo.book_id ?: return
            val bookInfo = _collectionData.value ?: return

            val targetVideoIndex = calculateVideoIndex(
                currentVideo.video_index,
                selectedEpisode.index,
                bookInfo.video_total
            )

            Log.i(TAG, "handleMissingVideo-------video_index=$targetVideoIndex")

            val newBookInfo = repository.getCollectionInfo(collectionId, targetVideoIndex)

            // A null response leaves the slots and the current index unchanged.
            if (newBookInfo != null) {
                _collectionData.value = newBookInfo
                mergeVideoListsWithNulls(newBookInfo.video_list)
                // The index is set after the merge, so the tab picked during that rebuild follows
                // the previous index.
                updateCurrentIndex(selectedEpisode.index)
            }
        } finally {
            isBookInfoRequesting = false
        }
    }

    // 合并视频列表，处理 null 情况
    private fun mergeVideoListsWithNulls(
        newVideos: List<Video>
    ) {
        // Starts from the existing slots, so videos loaded earlier outside the new page are kept.
        val mergedList = _collectionVideos.value.toMutableList()

        newVideos.forEach { newVideo ->
            val index = newVideo.video_index
            // Videos whose video_index is outside the current slot count are ignored; for example,
            // index 130 is ignored when there are 130 slots.
            if (index >= 0 && index < mergedList.size) {
                mergedList[index] = newVideo
            }
        }

        // The rebuild below uses the newly stored collection's video_total, so a changed total
        // resizes the slots and drops videos that fall out of range.
        _collectionVideos.value = mergedList

        // 更新完整剧集列表
        _collectionData.value?.let { bookInfo ->
            generateFullEpisodeListWithNulls(bookInfo.video_total, mergedList.filterNotNull(), bookInfo)
        }
    }

    // 更新当前索引
    private fun updateCurrentIndex(selectedEpisodeIndex: Int) {
        _currentIndex.value = selectedEpisodeIndex
    }

    // 更新当前播放索引
    fun setCurrentIndex(index: Int) {
        // Does not update selectedTab; the tab follows this index only on the next slot rebuild.
        _currentIndex.value = index
    }

    // 更新播放进度
    fun updatePlaybackProgress(progress: Float) {
        // Stored as given, with no range enforced.
        _playbackProgress.value = progress
    }

}
