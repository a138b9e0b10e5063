/*
 * Declares a player contract that callers drive through source, surface, transport and query
 * calls, while results flow back through five listener setters. TXPlayerAdapter expects a source
 * to be set before prepare and start, and reports state changes as PlayerStatus values. Buffering
 * and first-render notices arrive through OnInfoListener as the codes in the companion object.
 * Each setter takes a nullable listener, so passing null detaches that kind of notice.
 */
package com.selrivan.cyber_video_player.manager

import android.view.SurfaceHolder

interface PlayerAdapter {
    /**
     * 设置数据源
     */
    fun setDataSource(url: String?)
    /**
     * Returns the currently stored source, or null when none has been set.
     */
    fun getDataSource(): String?

    /**
     * 设置视频源（校验地址并停止当前播放）
     */
    fun setVideoSource(url: String?)

    /**
     * 设置显示表面
     */
    fun setDisplay(surfaceHolder: SurfaceHolder?)

    /**
     * 准备播放
     */
    fun prepare()

    /**
     * 开始播放
     */
    fun start()

    /**
     * 恢复播放
     */
    fun resume()
    /**
     * 暂停播放
     */
    fun pause()

    /**
     * 停止播放
     */
    fun stop()

    /**
     * 跳转到指定位置
     */
    fun seekTo(position: Long)

    /**
     * 设置播放速度
     */
    fun setSpeed(speed: Float)

    /**
     * 获取当前播放位置
     */
    fun getCurrentPosition(): Long

    /**
     * 获取视频总时长
     */
    fun getDuration(): Long

    /**
     * 是否正在播放
     */
    fun isPlaying(): Boolean

    /**
     * 是否已准备好播放
     */
    fun isPrepared(): Boolean

    /**
     * 释放播放器资源
     */
    fun release()

    /**
     * 设置播放状态监听器
     */
    fun setOnPlayerStateListener(listener: OnPlayerStateListener?)

    /**
     * 设置播放完成监听器
     */
    fun setOnCompletionListener(listener: OnCompletionListener?)

    /**
     * 信息事件监听（如缓冲开始/结束）
     */
    fun setOnInfoListener(listener: OnInfoListener?)

    /**
     * 错误处理监听
     */
    fun setOnErrorListener(listener: OnErrorListener?)

    /**
     * 视频尺寸变化监听
     */
    fun setOnVideoSizeChangedListener(listener: OnVideoSizeChangedListener?)

    // 播放器状态监听
    interface OnPlayerStateListener {
        // TXPlayerAdapter fires this on every status update, even when the status has not changed.
        fun onPlayerStateChanged(newState: PlayerStatus)
    }

    // 播放完成监听
    interface OnCompletionListener {
        fun onCompletion()
    }

    // 信息事件监听
    interface OnInfoListener {
        /**
         * The what argument carries one of the MEDIA_INFO codes below; TXPlayerAdapter always
         * passes 0 as extra.
         */
        fun onInfo(what: Int, extra: Int)
    }

    // 错误处理监听
    interface OnErrorListener {
        /**
         * TXPlayerAdapter passes the raw player event code as code and a message that is never
         * null.
         */
        fun onError(code: Int, message: String?)
    }

    /**
     * 视频尺寸变化监听器
     */
    interface OnVideoSizeChangedListener {
        /**
         * TXPlayerAdapter reports 0 for a dimension that is missing from the event data.
         */
        fun onVideoSizeChanged(width: Int, height: Int)
    }

    // 播放状态
    enum class PlayerStatus {
        /**
         * STOPPED and COMPLETED differ in TXPlayerAdapter: the first follows an explicit stop, and
         * the second follows the player's end-of-playback event.
         */
        IDLE,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        COMPLETED,
        ERROR
    }

    /**
     * These codes are passed as the what argument of OnInfoListener.onInfo.
     */
    companion object {
        // MEDIA_INFO 常量
        const val MEDIA_INFO_BUFFERING_START = 701
        const val MEDIA_INFO_BUFFERING_END = 702
        const val MEDIA_INFO_RENDERING_START = 3
    }
}
