/*
 * Response envelope holding a status code, an optional message and optional videos.
 */
package com.selrivan.cyber_video_player.network

data class RecommendVideoResponse(
    val code: Int,
    val msg: String?,
    val data: List<Video>?
)
