/*
 * Holds a user's unique id, username and avatar link.
 */
package com.selrivan.cyber_video_player.network

data class User(
    val id: String,          // 用户唯一标识
    val username: String,    // 用户名
    val avatar: String       // 头像链接
)
