package com.selrivan.cyber_video_player.network

// 视频与书籍信息的组合类
data class VideoWithBookInfo(
    val video: Video,
    val book: Book
)
