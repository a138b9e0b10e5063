/*
 * Keeps a short-lived cached BookInfo and a bounded pool of AliPlayerManager instances keyed by
 * video id, shared across the process through a lazily created singleton. preloadVideos takes a
 * window of up to five ids around the current index. It releases pooled players outside that
 * window, except the one recorded as playing, then creates preloading players for new ids until
 * the pool holds five. getPreloadedPlayer hands back a pooled player, or builds, prepares and
 * pools a new one, and playOnly routes playback through GlobalPlaybackManager.
 * currentPlayingVideoId is the state these methods share: pauseAll and releaseAll clear it,
 * pauseAllExcept and playOnly set it, and preloadVideos will not release its player.
 */
package com.selrivan.cyber_video_player.manager

import android.content.Context
import android.util.Log
import com.selrivan.cyber_video_player.network.BookInfo
import com.selrivan.cyber_video_player.network.Video
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VideoDetailPreloadManager private constructor(private val context: Context):VideoPreloadManagerBase {

    private var preloadedData: BookInfo? = null
    private var preloadTimestamp: Long = 0
    /**
     * Milliseconds, compared in isPreloadDataValid against the difference of
     * System.currentTimeMillis() and preloadTimestamp.
     */
    private val PRELOAD_DATA_TIMEOUT = 30_000  // 30秒有效期

    // 播放器预加载相关
    private val preloadPlayers = LinkedHashMap<Long, AliPlayerManager>()
    private var currentVideos: List<Video>? = null
    /**
     * Id whose player preloadVideos must keep even outside the window; null means no player is
     * protected.
     */
    private var currentPlayingVideoId: Long? = null
    /**
     * Caps both how many window ids are considered and how many players the pool may hold at once.
     */
    private val maxPreloadCount = 5  // 最多同时预加载的播放器数量
    private val globalPlaybackManager = GlobalPlaybackManager.getInstance()

    companion object {
        private const val TAG = "VideoDetailPreloadManager"

        @Volatile
        private var instance: VideoDetailPreloadManager? = null

        // Double-checked locking on the @Volatile field; only the application context is stored,
        // so the singleton holds no Activity reference.
        fun getInstance(context: Context): VideoDetailPreloadManager {
            return instance ?: synchronized(this) {
                instance ?: VideoDetailPreloadManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * Runs on the main dispatcher, so the read and the clearing of expired data happen on one
     * thread; an expired entry is dropped here rather than kept until clearPreloadedData.
     */
    suspend fun getPreloadedData(): BookInfo? {
        return withContext(Dispatchers.Main) {
            if(isPreloadDataValid()){
                preloadedData
            }else{
                preloadedData = null
                null
            }
        }
    }

    /**
     * The check is strict: with a timestamp 10 000 ms old the data is valid, and at 30 000 ms or
     * more it is not.
     */
    private fun isPreloadDataValid(): Boolean {
        return preloadedData != null &&
                System.currentTimeMillis() - preloadTimestamp < PRELOAD_DATA_TIMEOUT
    }

    // 清理过期数据
    fun clearPreloadedData() {
        // After this reset isPreloadDataValid fails until both new data and a new timestamp are
        // stored.
        preloadedData = null
        preloadTimestamp = 0
    }

    // ==================== 播放器预加载功能 ====================

    /**
     * 预加载视频列表
     * @param videos 视频列表
     * @param currentIndex 当前播放的视频索引
     */
    override fun preloadVideos(videos: List<Video>, currentIndex: Int) {
        Log.i(TAG, "----------preloadVideos:,currentIndex=${currentIndex}")
        // Any exception escaping the steps below is logged and swallowed, so the pool may be left
        // partly updated.
        try {
            // 获取需要预加载的视频ID列表（当前索引前后各两个视频，共5个）
            val neededVideoIds = getPreloadVideoIds(videos, currentIndex)
            Log.i(TAG, "----------neededIds:,neededIds=${neededVideoIds}")
            // 更新当前视频列表
            currentVideos = videos

            // Releasing first frees pool slots for the creation pass below; a kept playing player
            // outside the window still counts toward the five-slot limit.
            val videoIdsToRelease = preloadPlayers.keys.filter { it !in neededVideoIds && it != currentPlayingVideoId }
            videoIdsToRelease.forEach { videoId ->
                try {
                    // If release() throws, remove() is skipped and the entry stays in the map.
                    preloadPlayers[videoId]?.release()
                    preloadPlayers.remove(videoId)
                    Log.d(TAG, "Released unused player for video: $videoId")
                } catch (e: Exception) {
                    Log.e(TAG, "Error releasing player for video: $videoId", e)
                }
            }

            // 为需要预加载的视频创建播放器
            neededVideoIds.take(maxPreloadCount).forEach { videoId ->
                if (!preloadPlayers.containsKey(videoId) && preloadPlayers.size < maxPreloadCount) {
                    // Reached only for ids without a pooled player while the pool holds fewer than
                    // five. Example: a kept playing player plus four pooled window ids fill the
                    // pool, so the last window id in list order gets no player.
                    try {
                        Log.i(TAG, "----------neededIds:,videoId=$videoId")
                        // Lookup is by id, so with duplicate ids the first match is used; a 0L id
                        // from a null entry matches only a video whose id is 0.
                        val video = videos.find { it?.video_id == videoId }
                        video?.let {
                            val videoUrl = it.play_url
                            // 只有有效的 URL 才预加载
                            if (!videoUrl.isNullOrEmpty()) {
                                Log.i(TAG, "----------neededIds:,Prepared===============")
                                val player = AliPlayerManager(context)
                                player.setDataSource(videoUrl)
                                player.setOnPreparedListener {
                                    // 视频已准备好，但不播放
                                    Log.d(TAG, "Prepared player for video: $videoId")
                                }
                                player.setOnErrorListener { errorCode, message ->
                                    Log.e(TAG, "Error preparing player for video: $videoId ($errorCode, $message)")
                                    // 如果预加载失败，从 Map 中移除，避免后续误用
                                    preloadPlayers.remove(videoId)
                                    // 释放失败的播放器
                                    player.release()
                                }
                                // Pooled players go through preload() here, while
                                // createAndCacheNewPlayer uses prepare() instead.
                                player.preload()
                                preloadPlayers[videoId] = player
                                Log.d(TAG, "Started preloading video: $videoId")
                            } else {
                                Log.w(
                                    TAG,
                                    "Skipping preload for video $videoId due to empty play URL"
                                )
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error preloading video: $videoId", e)
                        // 如果创建失败，确保从 Map 中移除，避免后续误用
                        preloadPlayers.remove(videoId)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in preloadVideos", e)
        }
    }

    /**
     * 获取预加载的播放器
     * @param video 视频对象
     * @return 预加载的播放器，如果没有预加载则创建新的
     */
    override fun getPreloadedPlayer(video: Video): AliPlayerManager {
        // Every path returns a player, and all but the fallback inside createAndCacheNewPlayer
        // leave it pooled under video.video_id, where releasePlayer and releaseAll can reach it.
        return try {
            // 尝试获取预加载的播放器
            val player = preloadPlayers[video.video_id]
            if (player != null) {
                // 确保播放器是暂停状态，但不要 prepare（已经预加载过了）
                try {
                    // If isPlaying() or pause() throws, the entry is removed from the map and a
                    // replacement is built and pooled.
                    if (player.isPlaying()) {
                        player.pause()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error handling preloaded player for video: ${video.video_id}", e)
                    // 播放器可能已损坏，从 Map 中移除
                    preloadPlayers.remove(video.video_id)
                    // 创建新的
                    return createAndCacheNewPlayer(video)
                }
                // Returned in whatever state preload() left it; no prepare() is issued on this
                // path.
                player
            } else {
                // 如果没有预加载，创建新的并缓存
                Log.w(TAG, "No preloaded player found for video: ${video.video_id}, creating new one")
                createAndCacheNewPlayer(video)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting preloaded player for video: ${video.video_id}", e)
            // 发生错误时，返回一个新的播放器
            createAndCacheNewPlayer(video)
        }
    }

    /**
     * 创建并缓存新的播放器
     */
    private fun createAndCacheNewPlayer(video: Video): AliPlayerManager {
        try {
            // A null play_url becomes an empty string handed to setDataSource.
            val videoUrl = video.play_url ?: ""
            Log.i(TAG,"---------videoUrl===="+videoUrl)
            val player = AliPlayerManager(context)
            player.setDataSource(videoUrl)
            // Nothing is pooled unless setDataSource and prepare both return normally.
            player.prepare()
            // 将新创建的播放器保存到 Map 中
            preloadPlayers[video.video_id] = player
            Log.d(TAG, "Created and cached new player for video: ${video.video_id}")
            return player
        } catch (e: Exception) {
            Log.e(TAG, "Error creating new player for video: ${video.video_id}", e)
            // 如果创建失败，返回一个空播放器但不缓存
            val player = AliPlayerManager(context)
            player.setDataSource("")
            player.prepare()
            return player
        }
    }

    /**
     * 释放所有预加载的播放器
     */
    override fun releaseAll() {
        try {
            // Each release failure is logged separately, and the map is cleared even when some
            // releases threw.
            preloadPlayers.values.forEach { player ->
                try {
                    player.release()
                } catch (e: Exception) {
                    Log.e(TAG, "Error releasing player", e)
                }
            }
            preloadPlayers.clear()
            // With no id protected, the next preloadVideos may release any player outside its
            // window.
            currentPlayingVideoId = null
        } catch (e: Exception) {
            Log.e(TAG, "Error in releaseAll", e)
        }
    }

    /**
     * 释放指定视频的预加载播放器
     */
    override fun releasePlayer(videoId: Long) {
        try {
            // Stops before releasing, and the map entry is removed even if stop() or release()
            // threw.
            preloadPlayers[videoId]?.let { player ->
                try {
                    player.stop()
                    player.release()
                } catch (e: Exception) {
                    Log.e(TAG, "Error releasing player for video: $videoId", e)
                }
            }
            preloadPlayers.remove(videoId)
            // The protected id is cleared only when it names the player just released.
            if (currentPlayingVideoId == videoId) {
                currentPlayingVideoId = null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in releasePlayer for video: $videoId", e)
        }
    }

    /**
     * 暂停所有播放器
     */
    override fun pauseAll() {
        try {
            // Pauses every pooled player without checking isPlaying(), unlike pauseAllExcept.
            preloadPlayers.values.forEach { 
                try {
                    it.pause()
                } catch (e: Exception) {
                    Log.e(TAG, "Error pausing player", e)
                }
            }
            // After this, preloadVideos no longer keeps the previously playing player when it
            // falls outside the window.
            currentPlayingVideoId = null
        } catch (e: Exception) {
            Log.e(TAG, "Error in pauseAll", e)
        }
    }


    override fun playOnly(videoId: Long, player: AliPlayerManager) {
        try {
            // The player argument need not be pooled; currentPlayingVideoId changes only when
            // GlobalPlaybackManager invokes playAction, not when playOnly is called.
            Log.d(TAG, "playOnly: videoId=$videoId, currentPlayingVideoId=$currentPlayingVideoId")
            
            // 使用 GlobalPlaybackManager 管理播放
            globalPlaybackManager.requestPlay(
                videoId = videoId,
                playAction = {
                    // 开始播放
                    Log.d(TAG, "Started playing video via GlobalPlaybackManager: $videoId")
                    if (!player.isPrepared()) {
                        // 如果还没准备好，直接开始播放
                        currentPlayingVideoId = videoId
                        player.start()
                    } else {
                        // 已经准备好，确保未处于播放状态再启动
                        if (!player.isPlaying()) {
                            // currentPlayingVideoId is recorded whenever this starts the player.
                            // That is the id preloadVideos protects from release.
                            currentPlayingVideoId = videoId
                            // A PAUSED player is resumed; a prepared player in any other
                            // non-playing state is started.
                            if (player.currentStatus == PlayerAdapter.PlayerStatus.PAUSED) {
                                // 从暂停恢复
                                player.resume()
                            } else {
                                player.start()
                            }
                        }
                    }
                },
                onStateChange = { isPlaying ->
                    // 当状态改变时，如果不再应该播放，暂停
                    try {
                        // A true isPlaying does nothing here; false pauses only a player that is
                        // currently playing.
                        if (!isPlaying && player.isPlaying()) {
                            player.pause()
                            Log.d(TAG, "Paused player (state change) for video: $videoId")
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error handling state change for video: $videoId", e)
                    }
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error in playOnly for video: $videoId", e)
        }
    }

    /**
     * 暂停除了指定视频以外的所有播放器
     */
    override fun pauseAllExcept(exceptVideoId: Long) {
        try {
            // Only pooled players are paused; a player outside the map, such as the fallback from
            // createAndCacheNewPlayer, is untouched.
            Log.d(TAG, "pauseAllExcept: exceptVideoId=$exceptVideoId")
            // 直接暂停所有其他视频的播放器
            preloadPlayers.entries.forEach { entry ->
                if (entry.key != exceptVideoId) {
                    try {
                        if (entry.value.isPlaying()) {
                            entry.value.pause()
                            Log.d(TAG, "Paused video: ${entry.key}")
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error pausing player for video: ${entry.key}", e)
                    }
                }
            }

            // 确保更新当前播放视频ID，但不要重复设置
            if (currentPlayingVideoId != exceptVideoId) {
                // The id is recorded even when exceptVideoId has no pooled player, which then
                // protects nothing in preloadVideos.
                currentPlayingVideoId = exceptVideoId
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in pauseAllExcept", e)
        }
    }

    /**
     * 获取需要预加载的视频ID列表
     */
    private fun getPreloadVideoIds(videos: List<Video>, currentIndex: Int): List<Long> {
        return try {
            // Example: currentIndex 5 in 10 videos gives indices 3..7, five ids; currentIndex 0
            // gives 0..2, three ids.
            val startIndex = maxOf(0, currentIndex - 2)
            val endIndex = minOf(videos.size - 1, currentIndex + 2)
            
            // subList is a view, and map copies it into a new list; a null entry becomes 0L.
            videos.subList(startIndex, endIndex + 1).map { it?.video_id ?: 0L }
        } catch (e: Exception) {
            Log.e(TAG, "Error in getPreloadVideoIds", e)
            // Out-of-range input lands here: currentIndex 10 with 3 videos gives start 8 and end
            // 2, subList(8, 3) throws, and preloadVideos releases all but the playing player and
            // creates none.
            emptyList()
        }
    }
}
