/*
 * Holds the last saved playback position per video id in a process-wide singleton map, so
 * positions last while the app runs but not after the process ends. Only positive positions are
 * stored, and getProgress returns 0 for ids with no entry.
 */
package com.selrivan.cyber_video_player.manager

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * 视频进度内存缓存管理器
 */
class VideoProgressMemoryCache private constructor() {
    /**
     * ConcurrentHashMap makes single reads and writes thread-safe; the synchronized blocks lock
     * this map object, but getProgress, removeProgress and getCacheSize do not take that lock.
     */
    private val progressCache = ConcurrentHashMap<Long, Long>()
    
    companion object {
        @Volatile
        private var instance: VideoProgressMemoryCache? = null
        
        fun getInstance(): VideoProgressMemoryCache {
            return instance ?: synchronized(this) {
                instance ?: VideoProgressMemoryCache().also { instance = it }
            }
        }
        
        private const val TAG = "VideoProgressMemoryCache"
    }
    
    /**
     * 保存视频播放进度到内存缓存
     */
    fun saveProgress(videoId: Long, position: Long, duration: Long = 0) {
        // Zero or negative positions are ignored, so saving 0 never erases an earlier position;
        // only removeProgress or clearAll do that.
        if (position <= 0) return
        
        synchronized(progressCache) {
            // 保存到内存缓存
            progressCache[videoId] = position
            Log.d(TAG, "Saved progress: videoId=$videoId, position=$position")
        }
    }
    
    /**
     * 获取视频播放进度，没有缓存时返回0
     */
    fun getProgress(videoId: Long): Long {
        val cachedProgress = progressCache[videoId] ?: 0L
        Log.d(TAG, "Retrieved progress: videoId=$videoId, position=$cachedProgress")
        return cachedProgress
    }
    
    /**
     * 移除指定视频的进度缓存
     */
    fun removeProgress(videoId: Long) {
        // 从内存缓存中移除
        progressCache.remove(videoId)
        Log.d(TAG, "Removed progress for videoId=$videoId")
    }
    
    /**
     * 清空所有进度缓存
     */
    fun clearAll() {
        synchronized(progressCache) {
            progressCache.clear()
            Log.d(TAG, "Cleared all progress cache")
        }
    }
    
    /**
     * 获取缓存大小
     */
    fun getCacheSize(): Int {
        return progressCache.size
    }
    
    /**
     * 获取所有已缓存进度的视频ID
     */
    fun getProgressKeys(): Set<Long> {
        return synchronized(progressCache) {
            // toSet copies the keys, so the returned set does not change with later saves or
            // removals.
            progressCache.keys.toSet()
        }
    }
}
