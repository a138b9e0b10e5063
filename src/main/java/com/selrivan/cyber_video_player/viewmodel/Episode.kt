package com.selrivan.cyber_video_player.viewmodel

import com.selrivan.cyber_video_player.network.Video

// ======================
// 选集相关数据结构
// ======================
data class Episode(
    val index: Int,        // 集数
    val video: Video?,     // 对应视频
    val hasVideo: Boolean  // 是否有视频
)
