/*
 * Holds a share code, its binding status as a number, and an invite count.
 */
package com.selrivan.cyber_video_player.network

data class ShareInfoResponse(
    val share_code: String,
    val bind_status: Int,
    val invite_count: Int
)
