/*
 * Holds like flags per video id and favorite flags per book id for the whole process, each in a
 * ConcurrentHashMap mirrored by a StateFlow of snapshots. Every mutator is @Synchronized on the
 * object, writes the map first and then publishes a fresh toMap() copy, so collectors see
 * whole-map states. The isVideoLiked and isCollectionFavorited lookups read the live maps without
 * locking and treat an unknown id as false.
 */
package com.selrivan.cyber_video_player.manager

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// 点赞与收藏状态管理 - 使用单例模式和StateFlow
object VideoInteractionStateManager {
    private const val TAG = "VideoInteractionStateManager"
    
    // 使用线程安全的集合存储状态
    private val _likedVideos = ConcurrentHashMap<String, Boolean>()
    private val _favoritedCollections = ConcurrentHashMap<String, Boolean>()
    
    // 使用StateFlow提供响应式状态更新
    private val _likedStateFlow = MutableStateFlow<Map<String, Boolean>>(_likedVideos.toMap())
    val likedStateFlow: StateFlow<Map<String, Boolean>> = _likedStateFlow
    
    private val _favoriteStateFlow = MutableStateFlow<Map<String, Boolean>>(_favoritedCollections.toMap())
    val favoriteStateFlow: StateFlow<Map<String, Boolean>> = _favoriteStateFlow

    @Synchronized
    fun updateVideoLikeState(videoId: String, isLiked: Boolean) {
        _likedVideos[videoId] = isLiked
        // StateFlow skips values equal to the current one, so an update that changes nothing is
        // not re-emitted. Updates are synchronized, so the last snapshot published holds them all.
        _likedStateFlow.value = _likedVideos.toMap()
    }

    @Synchronized
    fun updateMultipleVideoLikeStates(likeStates: Map<String, Boolean>) {
        // Existing entries are overwritten, and the whole batch is published as one snapshot.
        _likedVideos.putAll(likeStates)
        _likedStateFlow.value = _likedVideos.toMap()
    }

    fun isVideoLiked(videoId: String): Boolean {
        // An unknown id and an id stored as false both return false.
        return _likedVideos[videoId] ?: false
    }

    @Synchronized
    fun updateCollectionFavoriteState(bookId: String, isFavorited: Boolean) {
        _favoritedCollections[bookId] = isFavorited
        _favoriteStateFlow.value = _favoritedCollections.toMap()
    }

    @Synchronized
    fun updateMultipleCollectionFavoriteStates(favoriteStates: Map<String, Boolean>) {
        _favoritedCollections.putAll(favoriteStates)
        _favoriteStateFlow.value = _favoritedCollections.toMap()
    }

    fun isCollectionFavorited(bookId: String): Boolean {
        return _favoritedCollections[bookId] ?: false
    }
    
    /**
     * 清除所有状态
     */
    @Synchronized
    fun clearAllStates() {
        // Maps are cleared before the flows are set, so a lookup during the call never sees a
        // value the flows have already dropped.
        _likedVideos.clear()
        _favoritedCollections.clear()
        _likedStateFlow.value = emptyMap()
        _favoriteStateFlow.value = emptyMap()
    }
    
    /**
     * 批量预加载视频状态
     */
    @Synchronized
    fun preloadVideoStates(videos: List<VideoWithState>) {
        // Entries with a null videoId skip the like map and entries with a null bookId skip the
        // favorite map; both flows are published once, after the loop.
        videos.forEach { video ->
            video.videoId?.let { videoId ->
                _likedVideos[videoId] = video.isLiked
            }
            video.bookId?.let { bookId ->
                _favoritedCollections[bookId] = video.isFavorited
            }
        }
        _likedStateFlow.value = _likedVideos.toMap()
        _favoriteStateFlow.value = _favoritedCollections.toMap()
    }
}
