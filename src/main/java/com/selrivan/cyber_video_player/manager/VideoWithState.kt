package com.selrivan.cyber_video_player.manager

// 视频状态数据类
data class VideoWithState(
    val videoId: String? = null,
    val bookId: String? = null,
    val isLiked: Boolean = false,
    val isFavorited: Boolean = false
)
