/*
 * Keeps a small pool of AliPlayerManager instances, one per video id, around the video being
 * viewed so that its neighbours are already loading when reached. preloadVideos works out the ids
 * up to two either side of currentIndex, releases cached players outside that set, and starts
 * players for new ids; getPreloadedPlayer then hands out the cached player or builds and caches
 * one on a miss. currentPlayingVideoId is shared state: playOnly and pauseAllExcept set it,
 * pauseAll, releaseAll and releasePlayer clear it, and preloadVideos never evicts the player
 * stored under it. Play requests are passed to GlobalPlaybackManager rather than started directly.
 */
package com.selrivan.cyber_video_player.manager

import android.content.Context
import android.util.Log
import com.selrivan.cyber_video_player.network.Video

/**
 * 视频预加载管理器，单例模式：
 * 负责在视频播放时预加载相邻视频，优化用户体验。
 * 只预加载当前视频前后两个视频。
 * 实现 VideoPreloadManagerBase 接口，支持作为依赖注入。
 * 
 * 支持GlobalPlaybackManager统一管理播放状态，确保同一时间只有一个视频播放。
 */
class VideoPreloadManager(private val context: Context) : VideoPreloadManagerBase {
    companion object {
        @Volatile
        private var instance: VideoPreloadManager? = null
        
        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two threads from both creating one. Only the
         * application context is kept, so the singleton does not hold on to an Activity passed in.
         */
        fun getInstance(context: Context): VideoPreloadManager {
            return instance ?: synchronized(this) {
                instance ?: VideoPreloadManager(context.applicationContext).also { instance = it }
            }
        }
        
        private const val TAG = "VideoPreloadManager"
    }
    
    /**
     * Players keyed by video_id. Besides the preload window it can hold players that
     * getPreloadedPlayer added for other ids; those stay until a later preloadVideos or
     * releasePlayer removes them, unless their id is currentPlayingVideoId.
     */
    private val preloadPlayers = mutableMapOf<Long, AliPlayerManager>()
    /**
     * Five is the current video plus two on each side, which is the most ids getPreloadVideoIds
     * can return.
     */
    private val maxPreloadCount = 5  // 最大预加载数量：前后各2个，最多5个
    private var currentVideos: List<Video>? = null
    /**
     * Id whose player must survive eviction in preloadVideos; it may name a video outside the
     * window or one with no cached player.
     */
    private var currentPlayingVideoId: Long? = null  // 当前播放的视频ID
    private val globalPlaybackManager = GlobalPlaybackManager.getInstance()
    
    override fun preloadVideos(videos: List<Video>, currentIndex: Int) {
        Log.i("VideoPreloadManager","----------preloadVideos currentIndex="+currentIndex)
        try {
            // Example: with 10 videos and currentIndex 7 this covers indices 5 to 9; with
            // currentIndex 0 it covers only indices 0 to 2, so three ids.
            val neededIds = getPreloadVideoIds(videos, currentIndex)
            Log.i("VideoPreloadManager","----------neededIds neededIds="+neededIds+", preloadPlayers size="+preloadPlayers.size)
            
            currentVideos = videos
            
            // 释放不再需要的播放器
            val currentIds = mutableSetOf<Long>().apply {
                addAll(neededIds)
                // The playing player is kept even after the user has scrolled it out of the
                // window, so a preload pass does not cut off playback.
                currentPlayingVideoId?.let { add(it) } // 不释放当前播放的播放器
            }
            // Entries are removed through the iterator; calling preloadPlayers.remove inside a for
            // loop over the map would throw ConcurrentModificationException.
            val iterator = preloadPlayers.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val videoId = entry.key
                if (videoId !in currentIds) {
                    try {
                        entry.value.release()
                        iterator.remove()
                        Log.d(TAG, "Released unused player for video: $videoId, current preloadPlayers size: ${preloadPlayers.size}")
                    } catch (e: Exception) {
                        Log.e(TAG, "Error releasing player for video: $videoId", e)
                        // The entry is dropped even when release throws, so a broken player is not
                        // handed out later.
                        iterator.remove()
                    }
                }
            }
            
            // 只保留 maxPreloadCount 个播放器
            val idsToPreload = neededIds.take(maxPreloadCount)
            // 预加载新的视频
            for (videoId in idsToPreload) {
                // Ids already cached are left alone. The size check counts every cached player, so
                // a kept playing player outside the window takes one of the five slots, and with a
                // full window the last id still missing is then not preloaded.
                if (!preloadPlayers.containsKey(videoId) && preloadPlayers.size < maxPreloadCount) {
                    try {
                        val video = videos.find { it.video_id == videoId } ?: continue
                        // A video with a null or empty play_url gets no player here;
                        // getPreloadedPlayer later falls back to createAndCacheNewPlayer for it.
                        if (video.play_url.isNullOrEmpty()) {
                            Log.w(TAG, "Skipping preload for video $videoId due to empty play URL")
                            continue
                        }
                        
                        val player = AliPlayerManager(context).apply {
                            setDataSource(video.play_url)
                            setOnPreparedListener { 
                                Log.d(TAG, "Prepared player for video: $videoId")
                            }
                            setOnErrorListener { errCode, message ->
                                Log.e(TAG, "Error preparing player for video: $videoId (${errCode}, $message)")
                                // On a load error the player removes itself from the cache and is
                                // released, so the next getPreloadedPlayer for this id builds a
                                // fresh one instead of returning it.
                                preloadPlayers.remove(videoId)
                                release()
                            }
                            preload()
                        }
                        // Stored only after preload() returned; if any step above throws, the
                        // catch below leaves no entry for this id.
                        preloadPlayers[videoId] = player
                        Log.d(TAG, "Started preloading video: $videoId, current preloadPlayers size: ${preloadPlayers.size}")
                    } catch (e: Exception) {
                        Log.e(TAG, "Error preloading video: $videoId", e)
                        preloadPlayers.remove(videoId)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in preloadVideos", e)
        }
    }
    
    /**
     * Always returns a player: a miss creates one with preload() and caches it, and a cached
     * player that is playing is paused before being handed out.
     */
    override fun getPreloadedPlayer(video: Video): AliPlayerManager {
        return try {
            val player = preloadPlayers[video.video_id]
            if (player == null) {
                // 没有预加载的播放器，创建新的
                Log.w(TAG, "No preloaded player found for video: ${video.video_id}, creating new one")
                createAndCacheNewPlayer(video)
            } else {
                // 确保播放器状态正确
                try {
                    if (player.isPlaying()) {
                        player.pause()
                    }
                    player
                } catch (e: Exception) {
                    Log.e(TAG, "Error handling preloaded player for video: ${video.video_id}", e)
                    // 如果播放器有问题，重新创建
                    preloadPlayers.remove(video.video_id)
                    createAndCacheNewPlayer(video)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting preloaded player for video: ${video.video_id}", e)
            createAndCacheNewPlayer(video)
        }
    }
    
    /**
     * 创建并缓存新的播放器
     */
    private fun createAndCacheNewPlayer(video: Video): AliPlayerManager {
        return try {
            // A null play_url becomes an empty string, so setDataSource always receives a non-null
            // value.
            val videoUrl = video.play_url ?: ""
            Log.i("VideoPreloadManager","---------videoUrl===="+videoUrl)
            
            AliPlayerManager(context).apply {
                setDataSource(videoUrl)
                // Loads as a preloaded player does (prepare, start, pause): a player that was only
                // prepared has no source loaded, and a later resume() would play nothing.
                preload()
                // Cached only after setDataSource and preload succeed; the fallback player built
                // in the catch is never cached.
                preloadPlayers[video.video_id] = this
                Log.d(TAG, "Created and cached new player for video: ${video.video_id}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error creating new player for video: ${video.video_id}", e)
            // 返回一个空的播放器，避免崩溃
            AliPlayerManager(context).apply {
                setDataSource("")
                prepare()
            }
        }
    }
    
    override fun releaseAll() {
        try {
            // Each player is stopped and released in its own try, so one failure does not leave
            // the rest running; the map is cleared afterwards in any case.
            preloadPlayers.values.forEach { player ->
                try {
                    player.stop()
                    player.release()
                } catch (e: Exception) {
                    Log.e(TAG, "Error releasing player", e)
                }
            }
            preloadPlayers.clear()
            currentPlayingVideoId = null
            Log.d(TAG, "Released all players")
        } catch (e: Exception) {
            Log.e(TAG, "Error in releaseAll", e)
        }
    }
    
    override fun releasePlayer(videoId: Long) {
        try {
            // An unknown id is harmless: nothing is stopped, the remove does nothing, and
            // currentPlayingVideoId is cleared only if it matches.
            val player = preloadPlayers[videoId]
            if (player != null) {
                try {
                    player.stop()
                    player.release()
                } catch (e: Exception) {
                    Log.e(TAG, "Error releasing player for video: $videoId", e)
                }
            }
            preloadPlayers.remove(videoId)
            if (currentPlayingVideoId == videoId) {
                currentPlayingVideoId = null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in releasePlayer for video: $videoId", e)
        }
    }
    
    override fun pauseAll() {
        try {
            // pause() is called on every cached player, playing or not, whereas pauseAllExcept
            // checks isPlaying first.
            preloadPlayers.forEach { (videoId, player) ->
                try {
                    player.pause()
                    Log.d(TAG, "Paused player for video: $videoId")
                } catch (e: Exception) {
                    Log.e(TAG, "Error pausing player for video: $videoId", e)
                }
            }
            // With no playing id recorded, the next preloadVideos may evict any player outside the
            // window.
            currentPlayingVideoId = null
        } catch (e: Exception) {
            Log.e(TAG, "Error in pauseAll", e)
        }
    }
    
    /**
     * 安全地播放指定的视频，确保同一时间只有一个视频播放
     * 使用GlobalPlaybackManager来统一管理播放状态
     */
    override fun playOnly(videoId: Long, player: AliPlayerManager) {
        try {
            // Nothing is started here directly: the start logic goes in as playAction and the
            // pause logic as onStateChange, and they run only when GlobalPlaybackManager calls
            // them.
            Log.d(TAG, "playOnly: videoId=$videoId, currentPlayingVideoId=$currentPlayingVideoId")
            
            // 使用GlobalPlaybackManager来统一管理播放状态
            globalPlaybackManager.requestPlay(
                videoId = videoId,
                playAction = {
                    Log.d(TAG, "Started playing video via GlobalPlaybackManager: $videoId")
                    
                    // 确保播放器已准备好
                    if (!player.isPrepared()) {
                        // 等待一段时间确保播放器准备好
                        try {
                            // Blocks the thread running playAction for 150 ms, then records the id
                            // and calls start() whether or not the player became prepared in that
                            // time.
                            Thread.sleep(150)
                        } catch (e: InterruptedException) {
                            Log.w(TAG, "Thread sleep interrupted", e)
                        }
                        currentPlayingVideoId = videoId
                        player.start()
                    } else if (!player.isPlaying()) {
                        // 更新当前播放的视频ID
                        currentPlayingVideoId = videoId

                        
                        // 开始播放
                        if (player.currentStatus == PlayerAdapter.PlayerStatus.PAUSED) {
                            // A paused player resumes from its position; any other non-playing
                            // status goes through start(). If the player is already playing,
                            // neither branch runs and currentPlayingVideoId is left unchanged.
                            player.resume()
                        } else {
                            player.start()
                        }
                    }
                },
                onStateChange = { isManaged ->
                    // 当状态被其他视频管理时，暂停当前播放器
                    try {
                        // The player is paused only when it is playing and isManaged is false; it
                        // need not be one of the cached players.
                        if (!isManaged && player.isPlaying()) {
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
     * 暂停除指定视频外的所有其他播放器
     */
    override fun pauseAllExcept(exceptVideoId: Long) {
        try {
            Log.d(TAG, "pauseAllExcept: exceptVideoId=$exceptVideoId")
            preloadPlayers.forEach { (videoId, player) ->
                if (videoId != exceptVideoId) {
                    try {
                        if (player.isPlaying()) {
                            player.pause()
                            Log.d(TAG, "Paused player for video: $videoId")
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error pausing player for video: $videoId", e)
                    }
                }
            }
            // 更新当前播放的视频ID，保持播放状态
            if (currentPlayingVideoId != exceptVideoId) {
                // The excepted id is recorded even if no cached player has it, which keeps that id
                // from eviction in the next preloadVideos.
                currentPlayingVideoId = exceptVideoId
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in pauseAllExcept", e)
        }
    }
    
    private fun getPreloadVideoIds(videos: List<Video>, currentIndex: Int): List<Long> {
        return try {
            if (videos.isEmpty()) return emptyList()
            // Example: currentIndex 1 in a list of 3 gives start 0 and end 2. An index far outside
            // the list, such as -5 or 10 with 3 videos, makes subList throw, and the catch returns
            // an empty list.
            val startIndex = maxOf(0, currentIndex - 2)
            val endIndex = minOf(videos.size - 1, currentIndex + 2)
            videos.subList(startIndex, endIndex + 1)
                .filterNotNull()
                .map { it.video_id }
                .filter { it != 0L } // 过滤掉无效ID
        } catch (e: Exception) {
            Log.e(TAG, "Error in getPreloadVideoIds", e)
            emptyList()
        }
    }
}
