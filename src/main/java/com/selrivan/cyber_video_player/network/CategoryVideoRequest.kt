package com.selrivan.cyber_video_player.network

/**
 * @param categoryId 分类ID
 * @param page 页码
 * @param size 每页大小
 */
data class CategoryVideoRequest(
    val categoryId: String,
    val page: Int,
    val size:Int,
)
