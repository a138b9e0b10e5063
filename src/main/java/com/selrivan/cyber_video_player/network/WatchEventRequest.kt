package com.selrivan.cyber_video_player.network

// 观看事件请求数据类
data class WatchEventRequest(
    val video_id: Long,
    val book_id: String,
    val event_type: String,
    val duration: Int? = null, // 停留时长
    val current_pos: Int? = null, // 当前播放位置
    val total_pos: Int? = null // 视频总时长
)
