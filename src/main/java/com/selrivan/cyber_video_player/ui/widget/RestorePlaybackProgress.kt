/*
 * Restores a saved position from the in-memory progress cache by seeking the player, after a short
 * wait whose length depends on the device class.
 */
package com.selrivan.cyber_video_player.ui.widget

import android.content.Context

import com.selrivan.cyber_video_player.manager.AliPlayerManager
import com.selrivan.cyber_video_player.manager.VideoProgressMemoryCache
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.utils.DevicePerformanceUtils

import kotlinx.coroutines.delay

/**
 * 从内存缓存恢复播放进度
 */
internal suspend fun restorePlaybackProgress(
    video: Video,
    startPosition: Long,
    context: Context,
    player: AliPlayerManager
) {
    val progressCache = VideoProgressMemoryCache.getInstance()
    val cachedProgress = progressCache.getProgress(video.video_id)
    
    // A cached value of 0 or less means no progress to restore, so no seek happens.
    if (cachedProgress > 0) {
        // The larger position wins when startPosition is set. For example, cached 30000 with start
        // 45000 seeks to 45000, and with start 0 it seeks to 30000.
        val finalPosition = if (startPosition > 0 && cachedProgress < startPosition) {
            startPosition
        } else {
            cachedProgress
        }
        
        // Low-end devices wait 155 ms before the seek, others 85 ms.
        delay(if (DevicePerformanceUtils.isLowEndDevice(context)) 155L else 85L)
        
        player.seekTo(finalPosition)
    }
}
