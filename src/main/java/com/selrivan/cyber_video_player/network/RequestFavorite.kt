/*
 * Carries paging for a favorites request: the page number and entries per page.
 */
package com.selrivan.cyber_video_player.network

data class RequestFavorite(
    val page: Int,  // 页码
    val size: Int        // 条数
)
