/*
 * Holds one user's profile fields; avatarUrl, bio and phoneNumber may be null.
 */
package com.selrivan.cyber_video_player.network

data class UserProfile(
    val id: String,
    val avatar: String,
    val userId: String,
    val username: String,
    val avatarUrl: String?,
    val bio: String?,
    val followersCount: Int,
    val followingCount: Int,
    val likesCount: Int,
    val phoneNumber: String?
)
