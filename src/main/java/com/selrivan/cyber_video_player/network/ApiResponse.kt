/*
 * Wraps a typed, nullable payload with a numeric code and optional message.
 */
package com.selrivan.cyber_video_player.network

data class ApiResponse<T>(
    val code: Int,
    val msg: String?,
    val data: T?
)
