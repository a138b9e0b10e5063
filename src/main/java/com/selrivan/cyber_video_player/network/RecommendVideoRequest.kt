/*
 * Paging payload for recommended videos, where the caller's size becomes page_size.
 */
package com.selrivan.cyber_video_player.network

data class RecommendVideoRequest(
    val page: Int,
    val page_size: Int
)
