/*
 * Holds the login reply; every field is nullable, so callers must handle missing values.
 */
package com.selrivan.cyber_video_player.network

data class LoginResponse(
    val token: String?,
    val access_token: String?,
    val user: User?,
    val refresh_token: String?
)
