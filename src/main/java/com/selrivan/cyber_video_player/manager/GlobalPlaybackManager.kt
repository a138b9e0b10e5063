/*
 * Keeps one process-wide record of which video ID is playing, so that starting one video pauses
 * the others. Each video registers a Boolean callback through requestPlay, and the manager calls
 * it with false to pause and with true to confirm playback, while currentPlayingVideoId holds the
 * single active ID. Speed changes pass through one registered controller and reach it only for the
 * current ID. stopAll clears the current ID but keeps the callbacks, release also drops them, and
 * waitForAllPaused polls until no ID is current. Apart from creating the instance, nothing here is
 * synchronized.
 */
package com.selrivan.cyber_video_player.manager

import android.util.Log

class GlobalPlaybackManager private constructor() {

    companion object {
        private const val TAG = "GlobalPlaybackManager"

        @Volatile
        private var INSTANCE: GlobalPlaybackManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two threads from each creating one.
         */
        fun getInstance(): GlobalPlaybackManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: GlobalPlaybackManager().also { INSTANCE = it }
            }
        }
    }

    // 当前正在播放的视频ID
    private var currentPlayingVideoId: Long? = null

    // 所有正在播放的视频状态监听器
    private val listeners = mutableMapOf<Long, (Boolean) -> Unit>()

    // 倍速控制监听器
    private var speedController: ((Float) -> Unit)? = {}

    // 全局倍速设置
    private var globalPlaybackSpeed = 1.0f

    /**
     * 请求播放视频
     */
    fun requestPlay(
        videoId: Long,
        playAction: () -> Unit,
        onStateChange: (Boolean) -> Unit
    ) {
        Log.d(TAG, "Requesting play for video: $videoId, current playing: $currentPlayingVideoId")

        // 添加监听器
        listeners[videoId] = onStateChange

        // 如果已经是当前视频，再执行一次播放动作后返回（它可能已被暂停；正在播放的播放器不受影响）
        if (currentPlayingVideoId == videoId) {
            Log.d(TAG, "Video $videoId is already playing")
            playAction()
            onStateChange(true)
            return
        }

        // 暂停其他所有正在播放的视频
        listeners.forEach { (id, listener) ->
            if (id != videoId) {
                Log.d(TAG, "Pausing video: $id")
                listener(false)
            }
        }
        // The paused videos' callbacks are dropped: one plays again only through requestPlay,
        // which registers it anew, so the map does not keep every video seen.
        listeners.keys.retainAll(setOf(videoId))

        // 执行播放动作
        try {
            // The current ID changes only after playAction returns. If playAction throws, the
            // other videos have already been told false, so no ID stays current.
            playAction()
            // 设置当前播放视频
            currentPlayingVideoId = videoId
            onStateChange(true)
            Log.d(TAG, "Started playing video: $videoId")
        } catch (e: Exception) {
            // The failing video's own callback stays registered, because retainAll kept it, so a
            // later stopAll or pauseAllExcept still calls it.
            Log.e(TAG, "Error playing video: $videoId", e)
            currentPlayingVideoId = null
            onStateChange(false)
        }
    }

    /**
     * 注册倍速控制监听器
     */
    fun registerSpeedController(speedController: (Float) -> Unit) {
        this.speedController = speedController
    }

    /**
     * 取消注册倍速控制监听器
     */
    fun unregisterSpeedController() {
        this.speedController = null
    }

    /**
     * 设置播放倍速
     */
    fun setPlaybackSpeed(videoId: Long, speed: Float) {
        Log.d(TAG, "Setting playback speed for video $videoId: $speed")
        
        try {
            // 只对当前播放的视频设置倍速
            if (currentPlayingVideoId == videoId) {
                // speedController starts as an empty lambda and becomes null after
                // unregisterSpeedController; in either case the speed is dropped, not stored.
                speedController?.invoke(speed)
            } else {
                Log.d(TAG, "Video $videoId is not currently playing, speed not set")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error setting playback speed for video $videoId", e)
        }
    }

    /**
     * 设置全局播放倍速
     */
    fun setGlobalPlaybackSpeed(speed: Float) {
        Log.d(TAG, "Setting global playback speed: $speed")
        // The value is stored even when nothing is playing, so a later reader such as getSpeed
        // sees it.
        globalPlaybackSpeed = speed
        
        // 应用到当前正在播放的视频
        currentPlayingVideoId?.let {
            // it is the current ID, so the check in setPlaybackSpeed passes and the speed goes
            // straight to the controller.
            setPlaybackSpeed(it, speed)
        }
    }

    /**
     * 获取全局播放倍速
     */
    fun getGlobalPlaybackSpeed(): Float {
        return globalPlaybackSpeed
    }

    /**
     * 获取当前播放倍速
     */
    fun getSpeed(): Float {
        // Returns the same stored global value as getGlobalPlaybackSpeed; a speed given only to
        // setPlaybackSpeed is not recorded here.
        return globalPlaybackSpeed
    }


    /**
     * 停止所有播放
     */
    fun stopAll() {
        try {
            Log.d(TAG, "Stopping all videos, listener count: ${listeners.size}")
            listeners.forEach { (id, listener) ->
                try {
                    Log.d(TAG, "Stopping video: $id")
                    listener(false)
                } catch (e: Exception) {
                    Log.e(TAG, "Error stopping video: $id", e)
                }
            }
            // 只重置播放状态，不清理监听器
            currentPlayingVideoId = null
            Log.d(TAG, "All videos stopped successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error in stopAll", e)
        }
    }
    
    /**
     * 释放管理器资源
     */
    fun release() {
        try {
            Log.d(TAG, "Releasing GlobalPlaybackManager")
            // stopAll runs before clear so the registered callbacks still receive false before
            // they are dropped.
            stopAll()
            listeners.clear()
            Log.d(TAG, "GlobalPlaybackManager released successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing GlobalPlaybackManager", e)
        }
    }

    /**
     * 暂停所有视频，除了指定的视频
     */
    fun pauseAllExcept(exceptVideoId: Long) {
        try {
            Log.d(TAG, "Pausing all videos except: $exceptVideoId")
            // Unlike requestPlay, this keeps the other callbacks registered, and it neither runs a
            // play action nor notifies the kept video. Example: if 5 is current and exceptVideoId
            // is 7, video 5 gets false and 7 becomes current.
            listeners.forEach { (id, listener) ->
                if (id != exceptVideoId) {
                    try {
                        listener(false)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error pausing video: $id", e)
                    }
                }
            }
            // 更新当前播放视频（如果之前的视频不是例外的视频）
            if (currentPlayingVideoId != exceptVideoId) {
                currentPlayingVideoId = exceptVideoId
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in pauseAllExcept", e)
        }
    }

    /**
     * 获取当前播放视频ID
     */
    fun getCurrentPlayingVideoId(): Long? = currentPlayingVideoId

    /**
     * 检查视频是否正在播放
     */
    fun isVideoPlaying(videoId: Long): Boolean = currentPlayingVideoId == videoId

    /**
     * 检查是否有任何视频在播放
     */
    fun isAnyVideoPlaying(): Boolean = currentPlayingVideoId != null

    /**
     * 等待所有视频暂停（阻塞调用）
     * @param timeoutMs 超时时间（毫秒）
     * @return 是否在超时前完成
     */
    fun waitForAllPaused(timeoutMs: Long): Boolean {
        val startTime = System.currentTimeMillis()
        // Polls every 10 ms. With timeoutMs 0 or less the loop is skipped and the current state is
        // returned at once.
        while (System.currentTimeMillis() - startTime < timeoutMs) {
            // Only currentPlayingVideoId is checked, so this turns true only after stopAll,
            // release or a failed requestPlay clears it.
            if (!isAnyVideoPlaying()) {
                return true
            }
            try {
                Thread.sleep(10) // 短暂等待
            } catch (e: InterruptedException) {
                // Thread.sleep clears the interrupt flag when it throws, so the wait ends without
                // that flag set and returns the state as it stands.
                break
            }
        }
        return !isAnyVideoPlaying()
    }
}
