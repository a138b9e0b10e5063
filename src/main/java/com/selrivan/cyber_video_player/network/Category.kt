package com.selrivan.cyber_video_player.network

// 视频分类
data class Category(
    val id: String,
    val name: String
)
