/*
 * Page number and page size sent when requesting recommended books.
 */
package com.selrivan.cyber_video_player.network

data class RecommendBookRequest(
    val page: Int,
    val size: Int
)
