/*
 * Immutable value holder for one video's id, title, cover and play address.
 */
package com.selrivan.cyber_video_player.network

data class VideoItem(
    val id: String,           // 视频ID
    val title: String,        // 视频标题
    val coverUrl: String,     // 视频封面
    val playUrl: String       // 视频地址
)
