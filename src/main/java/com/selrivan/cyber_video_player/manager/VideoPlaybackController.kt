/*
 * Wraps an AliPlayerManager for one video and turns its callbacks and calls into PlaybackState
 * values, which it caches and passes to onStateChanged. prepare() installs the player listeners
 * before it starts preparation. play() does not start the player directly: it asks
 * GlobalPlaybackManager for the right to play this videoId, and that manager later runs the play
 * action or reports a state change. Every public action catches its own exceptions and reports
 * them as PlaybackState.ERROR instead of throwing. currentState is the shared record that
 * isPlaying() and isPlayable() read.
 */
package com.selrivan.cyber_video_player.manager

import android.util.Log

/**
 * 视频播放控制器类
 * 封装AliPlayerManager的播放逻辑
 *
 * @param playerManager 视频播放管理器
 * @param preloadManager 预加载管理器
 * @param videoId 视频ID
 * @param onStateChanged 状态变化回调
 */
class VideoPlaybackController(
    private val playerManager: AliPlayerManager,
    private val preloadManager: VideoPreloadManagerBase? = null,
    private val videoId: Long = 0L,
    private val onStateChanged: (PlaybackState) -> Unit
) {

    companion object {
        private const val TAG = "VideoPlaybackController"
    }

    // 当前播放状态
    private var currentState: PlaybackState = PlaybackState.IDLE // 默认为IDLE状态

    // 全局播放管理器
    private val globalPlaybackManager = GlobalPlaybackManager.getInstance()

    /**
     * 准备播放器
     * @param listener 准备完成回调
     */
    fun prepare(listener: () -> Unit = {}) {
        // The listeners are installed before playerManager.prepare() runs, so callbacks raised
        // during preparation reach updateState.
        try {
            Log.d(TAG, "Preparing player...")
            playerManager.setOnPreparedListener {
                Log.d(TAG, "Player prepared")
                updateState(PlaybackState.READY)
                listener()
            }

            // PLAYING comes from the first rendered frame here, not from start(). A start() that
            // never renders therefore leaves the state at READY or BUFFERING.
            playerManager.setOnRenderingStartListener {
                updateState(PlaybackState.PLAYING)
            }

            playerManager.setOnCompletionListener {
                Log.d(TAG, "Playback completed from completion listener")
                updateState(PlaybackState.COMPLETED)
            }

            // ERROR carries the player's message, so isPlayable() checks it with "is" and not with
            // equality.
            playerManager.setOnErrorListener { code, msg ->
                Log.e(TAG, "播放器错误: code=$code, msg=$msg")
                updateState(PlaybackState.ERROR(msg))
            }

            playerManager.prepare()
            // BUFFERING is set after the prepare request has returned without throwing. If
            // prepare() throws, the catch block sets ERROR instead.
            updateState(PlaybackState.BUFFERING)
        } catch (e: Exception) {
            Log.e(TAG, "Error preparing player", e)
            updateState(PlaybackState.ERROR(e.message ?: "准备播放器时发生错误"))
        }
    }

    /**
     * 播放视频（内部使用全局播放管理器）
     */
    fun play() {
        // All work is handed to requestPlay. This method changes no state itself unless
        // requestPlay throws.
        try {
            Log.d(TAG, "Attempting to play video: videoId=$videoId, isPrepared=${playerManager.isPrepared()}, isPlaying=${playerManager.isPlaying()}, currentStatus=${playerManager.currentStatus}")

            // 请求播放权限
            globalPlaybackManager.requestPlay(
                videoId = videoId,
                playAction = {
                    // 获取到播放权限后执行播放逻辑
                    if (!playerManager.isPrepared()) {
                        // Here the prepared callback starts playback. Thread.sleep below blocks
                        // whichever thread delivers that callback for 150 ms.
                        prepare {
                            // 短暂延迟后再启动播放
                            try {
                                Thread.sleep(150)
                            } catch (e: InterruptedException) {
                                Log.w(TAG, "Thread sleep interrupted", e)
                            }
                            // 启动播放
                            playerManager.start()
                        }
                    } else {
                        // 如果播放器已准备好但未播放，启动播放
                        if (!playerManager.isPlaying()) {
                            // 检查播放器当前状态
                            if (playerManager.currentStatus == PlayerAdapter.PlayerStatus.PAUSED) {
                                // 如果播放器处于暂停状态，调用resume方法恢复播放
                                playerManager.resume()
                            } else {
                                // 否则调用start方法启动播放
                                playerManager.start()
                            }
                        }
                    }
                },
                onStateChange = { isPlaying ->
                    if (isPlaying) {
                        // Granting playback reports PLAYING at once, before the rendering-start
                        // listener fires.
                        updateState(PlaybackState.PLAYING)
                    } else {
                        // 如果播放器正在播放，先暂停
                        if (playerManager.isPlaying()) {
                            // Losing playback rights pauses the player only if it is actually
                            // running, but PAUSED is reported in both cases.
                            playerManager.pause()
                        }
                        updateState(PlaybackState.PAUSED)
                    }
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error playing video", e)
            updateState(PlaybackState.ERROR(e.message ?: "播放视频时发生错误"))
        }
    }

    /**
     * 暂停视频播放
     */
    fun pause() {
        // If the global manager does not list this videoId as playing, the call does nothing and
        // the cached state stays as it was.
        try {
            // 仅当全局播放管理器认为该视频正在播放时暂停
            if (globalPlaybackManager.isVideoPlaying(videoId)) {
                Log.i(TAG, "------------pause")
                playerManager.pause()
                updateState(PlaybackState.PAUSED)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error pausing video", e)
            updateState(PlaybackState.ERROR(e.message ?: "暂停视频时发生错误"))
        }
    }

    /**
     * 停止视频播放
     */
    fun stop() {
        try {
            // stop() and reset() do the same thing: both stop the player and report IDLE.
            playerManager.stop()
            updateState(PlaybackState.IDLE)
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping video", e)
            updateState(PlaybackState.ERROR(e.message ?: "停止视频时发生错误"))
        }
    }

    /**
     * seek到指定位置
     * @param position 位置
     */
    fun seekTo(position: Long) {
        try {
            // A seek leaves currentState unchanged. Only a thrown exception changes it, to ERROR.
            playerManager.seekTo(position)
        } catch (e: Exception) {
            Log.e(TAG, "Error seeking to position", e)
            updateState(PlaybackState.ERROR(e.message ?: "跳转到指定位置时发生错误"))
        }
    }

    /**
     * 检查视频是否正在播放
     */
    fun isPlaying(): Boolean {
        // This reads the cached state, not the player. It is true only after the last updateState
        // was PLAYING, for example after the rendering-start listener or a granted
        // onStateChange(true).
        return try {
            // 使用缓存的状态
            currentState == PlaybackState.PLAYING
        } catch (e: Exception) {
            Log.e(TAG, "Error checking if playing", e)
            false
        }
    }

    /**
     * 获取当前播放位置
     */
    fun getCurrentPosition(): Long {
        return try {
            // 0L on failure cannot be told apart from a real position at the start of the video.
            playerManager.getCurrentPosition()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting current position", e)
            0L
        }
    }

    /**
     * 获取视频总时长
     */
    fun getDuration(): Long {
        return try {
            // As with the position, 0L is also what callers get when the duration call throws.
            playerManager.getDuration()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting duration", e)
            0L
        }
    }

    /**
     * 更新播放状态
     */
    private fun updateState(newState: PlaybackState) {
        try {
            Log.d(TAG, "updateState() called with: newState=$newState, currentState=$currentState, videoId=$videoId")
            
            // 重要：特别检查COMPLETED状态
            if (newState == PlaybackState.COMPLETED) {
                Log.d(TAG, "IMPORTANT: COMPLETED state detected for videoId=$videoId")
            }
            
            // currentState is assigned before the callback runs, so a callback that calls
            // isPlaying() or isPlayable() sees the new state. If the callback throws, the
            // exception is only logged and the new state is kept.
            currentState = newState
            if (onStateChanged != null) {
                Log.d(TAG, "Calling onStateChanged callback with: $newState")
                onStateChanged.invoke(newState)
                Log.d(TAG, "onStateChanged callback called successfully")
            } else {
                Log.w(TAG, "Warning: onStateChanged callback is null")
            }
            Log.d(TAG, "updateState() completed successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error updating state for videoId=$videoId, newState=$newState", e)
        }
    }

    /**
     * 释放播放器资源
     */
    fun release() {
        try {
            Log.d(TAG, "Releasing VideoPlaybackController for videoId=$videoId")
            
            // 直接释放播放器
            try {
                // stop and release each have their own try block, so a failing stop still lets
                // release run.
                playerManager.stop()
            } catch (e: Exception) {
                Log.w(TAG, "Error stopping player during release", e)
            }
            
            try {
                playerManager.release()
            } catch (e: Exception) {
                Log.w(TAG, "Error releasing player during release", e)
            }
            
            // IDLE is reported even when stop or release failed, because their exceptions are
            // caught above.
            updateState(PlaybackState.IDLE)
            Log.d(TAG, "VideoPlaybackController released for videoId=$videoId")
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing player", e)
            updateState(PlaybackState.ERROR(e.message ?: "释放播放器时发生错误"))
        }
    }

    /**
     * 重置播放器状态
     */
    fun reset() {
        try {
            playerManager.stop()
            updateState(PlaybackState.IDLE)
        } catch (e: Exception) {
            Log.e(TAG, "Error resetting player", e)
            updateState(PlaybackState.ERROR(e.message ?: "重置播放器时发生错误"))
        }
    }

    /**
     * 重试播放：重置后重新准备并播放
     */
    fun retry() {
        try {
            Log.d(TAG, "Retrying playback for videoId=$videoId")
            // reset() catches its own errors. A failed stop therefore reports ERROR, and retry
            // still goes on to prepare and start.
            reset()
            // play() runs from the prepared callback, so playback rights are requested from the
            // global manager again. prepare() only marks the player as preparing: start() loads
            // the source again, which brings the prepared callback.
            prepare {
                play()
            }
            // start() is called straight after prepare() returns. The play() inside the prepared
            // callback then runs the normal requestPlay path.
            playerManager.start()
        } catch (e: Exception) {
            Log.e(TAG, "Error retrying playback", e)
            updateState(PlaybackState.ERROR(e.message ?: "重试播放时发生错误"))
        }
    }

    /**
     * 检查播放器是否处于可播放状态
     * @return true 表示播放器可以播放，false 表示需要恢复
     */
    fun isPlayable(): Boolean {
        // All four checks must hold. For example, a prepared player whose cached state is
        // COMPLETED gives notCompleted = false, so the result is false even with no error.
        val isPrepared = playerManager.isPrepared()
        val noError = currentState !is PlaybackState.ERROR &&
                     playerManager.currentStatus != PlayerAdapter.PlayerStatus.ERROR
        // COMPLETED is only set by the completion listener, and only stop, reset, release or a
        // later state change clears it.
        val notCompleted = currentState != PlaybackState.COMPLETED
        // 播放器状态不为IDLE时视为已设置数据源
        val hasValidDataSource = playerManager.currentStatus != PlayerAdapter.PlayerStatus.IDLE
        
        Log.d(TAG, "isPlayable check - prepared: $isPrepared, noError: $noError, notCompleted: $notCompleted, hasValidDataSource: $hasValidDataSource")
        
        return isPrepared && noError && notCompleted && hasValidDataSource
    }
}
