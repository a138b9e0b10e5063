/*
 * Response model: status code, optional message and a nullable video list.
 */
package com.selrivan.cyber_video_player.network

import androidx.annotation.Keep

@Keep
data class BookVideoResponse(
    val code: Int,        // 明确使用 Int 类型
    val msg: String?,
    val data: List<Video>?
)
