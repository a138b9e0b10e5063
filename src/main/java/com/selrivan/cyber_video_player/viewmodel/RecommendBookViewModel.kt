/*
 * Holds the recommended-video feed for a screen as StateFlows and loads it page by page from
 * RecommendBookService. Page 1 replaces the list, while later pages append to it. Loading,
 * load-more and refresh flags are raised before a fetch and cleared when it emits or fails. The UI
 * reports the playing position through updateCurrentPlayIndex, and updateVideo reads that position
 * to decide where an edited Video lands before it pulses refreshSignal. Every state change runs in
 * viewModelScope.
 */
package com.selrivan.cyber_video_player.viewmodel

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.selrivan.cyber_video_player.network.BookInfo
import com.selrivan.cyber_video_player.network.RecommendBookService
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.network.VideoWithBookInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

class RecommendBookViewModel(
    private val recommendBookService: RecommendBookService = RecommendBookService()
) : InteractionViewModel(){

    /**
     * Position of the playing item in recommendVideos. It starts at 0 and changes only through
     * updateCurrentPlayIndex, and updateVideo stops early when it is -1 or past the end of the
     * list.
     */
    private var mCurrentPlayIndex: Int = 0

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing


    /**
     * replay = 1 keeps the last pulse, so a collector that subscribes after an update still
     * receives it.
     */
    private val _refreshSignal = MutableSharedFlow<Unit>(replay = 1)
    val refreshSignal: SharedFlow<Unit> = _refreshSignal

    // 书籍状态
    private val _books = MutableStateFlow<List<BookInfo>?>(null)
    val books: StateFlow<List<BookInfo>?> = _books

    // 视频和书籍信息
    private val _videos = MutableStateFlow<List<VideoWithBookInfo>>(emptyList())
    val videos: StateFlow<List<VideoWithBookInfo>> = _videos

    // 推荐视频列表
    private val _recommendVideos = MutableStateFlow<List<Video>>(emptyList())
    val recommendVideos: StateFlow<List<Video>> = _recommendVideos

    // 加载状态
    private val _loadingState = MutableStateFlow(false)
    val loadingState: StateFlow<Boolean> = _loadingState

    // 加载更多状态
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore

    // 错误状态
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    /**
     * Marks a pull-to-refresh and reloads page 1 with the default size of 10. isRefreshing drops
     * back to false once that load emits or fails.
     */
    fun refreshVideos() {
        _isRefreshing.value = true
        loadRecommendVideosList()
    }

    // 加载推荐视频列表（使用Flow）
    fun loadRecommendVideosList(page: Int = 1, size: Int = 10, showLoadMore: Boolean = false) {

        viewModelScope.launch {
            // Page 1 shows the main loading flag. A later page shows the load-more flag only when
            // showLoadMore is true, so a silent prefetch raises neither flag.
            if (page == 1) {
                _loadingState.value = true
            } else if (showLoadMore) {
                _isLoadingMore.value = true
            }

            recommendBookService.fetchRecommendVideosListFlow(page, size)
                .catch { error ->
                    _error.value = error.message
                    // An error clears all three flags so no spinner is left running, and the
                    // current list is kept as it was.
                    _loadingState.value = false
                    _isLoadingMore.value = false
                    _isRefreshing.value = false
                    Log.e("RecommendBookVM", "加载视频列表失败: ${error.message}")
                }
                .collect { newVideos ->
                    if (page == 1) {
                        // 刷新数据：安全地替换数据
                        if (newVideos != null && newVideos.isNotEmpty()) {
                            // 只有获取到新数据时才替换
                            _recommendVideos.value = newVideos
                        } else if (newVideos == null) {
                            // 保持原有数据，不清空列表
                            Log.w("RecommendBookVM", "刷新返回null，保留原有数据")
                        }
                        _loadingState.value = false
                    } else {
                        // 加载更多：追加数据到列表末尾
                        if (newVideos != null && newVideos.isNotEmpty()) {
                            // The list is copied before appending so the StateFlow receives a new
                            // list instance, because mutating the held list in place would not
                            // emit. For example, 10 items shown plus 10 returned for page 2 gives
                            // 20.
                            val currentList = _recommendVideos.value.toMutableList()
                            currentList.addAll(newVideos)
                            _recommendVideos.value = currentList
                        }
                        // 如果返回null或空列表，不修改现有数据
                        _isLoadingMore.value = false
                    }
                    _isRefreshing.value = false
                }
        }
    }
    // 更新视频信息
    fun updateVideo(updatedVideo: Video) {
        viewModelScope.launch {
            try {
                val videos = _recommendVideos.value.toMutableList()

                // 查找匹配的视频索引
                val index = videos.indexOfFirst {
                    // Takes the first entry that shares the video id, the book id or the play url
                    // with the update.
                    it.video_id == updatedVideo.video_id ||
                    it.book_id == updatedVideo.book_id ||
                    it.play_url == updatedVideo.play_url
                }

                if(mCurrentPlayIndex == -1 || mCurrentPlayIndex >= videos.size) {
                    Log.i("RecommendBookVM", "-----------------没有查到video")
                    return@launch
                }
                val updatedVideos = ArrayList(videos)

                // A video matching no entry replaces the one at the play index.
                if(index != -1 && index != mCurrentPlayIndex) {
                    // For example, with play index 1, a match at index 2 replaces entry 2, while a
                    // match at index 1 or no match at all replaces entry 1.
                    updatedVideos.removeAt(index)
                    updatedVideos.add(index, updatedVideo.copy())
                } else {
                    updatedVideos[mCurrentPlayIndex] = updatedVideo.copy()
                }

                _recommendVideos.value = updatedVideos

                // ✅ 关键：通过 refreshSignal 触发 UI 刷新
                Log.d("RecommendBookVM", "Video updated: ${updatedVideo.video_id}, UI should refresh")

                // delay returns Unit, never null, so the signal is always emitted, 50 ms after the
                // list changes.
                delay(50)?.let {
                    _refreshSignal.emit(Unit)
                }

            } catch (e: Exception) {
                // Failures are only printed, and the list stays unchanged if the failure happens
                // before the assignment above.
                e.printStackTrace()
            }
        }
    }

    fun updateCurrentPlayIndex(index: Int){
        mCurrentPlayIndex = index
    }

}
