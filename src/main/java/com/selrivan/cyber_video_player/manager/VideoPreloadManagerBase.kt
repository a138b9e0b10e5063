/*
 * Declares the operations VideoPreloadManager implements: preloading around an index, handing out
 * a player per Video, releasing and pausing players, and starting one video through playOnly.
 */
package com.selrivan.cyber_video_player.manager

import com.selrivan.cyber_video_player.network.Video

/**
 * 视频预加载管理器基类接口，用于便于测试和依赖注入
 */
interface VideoPreloadManagerBase {
    fun preloadVideos(videos: List<Video>, currentIndex: Int)
    fun getPreloadedPlayer(video: Video): AliPlayerManager
    fun releaseAll()
    fun releasePlayer(videoId: Long)
    fun pauseAll()
    
    /**
     * 安全地播放指定的视频，确保同一时间只有一个视频播放
     * @param videoId 要播放的视频ID
     * @param player 要播放的播放器
     */
    fun playOnly(videoId: Long, player: AliPlayerManager)
    
    /**
     * 暂停除指定视频外的所有其他播放器
     * @param exceptVideoId 不需要暂停的视频ID
     */
    fun pauseAllExcept(exceptVideoId: Long)
}
