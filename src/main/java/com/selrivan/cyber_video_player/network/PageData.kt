package com.selrivan.cyber_video_player.network

/**
 * 分页数据包装类
 */
data class PageData<T>(
    val total: Int? = 0,
    val data: List<T>? = emptyList(),
    val page: Int? = 1,
    val size: Int? = 10
)
