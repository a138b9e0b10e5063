/*
 * Simple book model: an id, a title and a cover URL.
 */
package com.selrivan.cyber_video_player.network

import androidx.annotation.Keep

@Keep
data class Book(
    val id: String,
    val title: String,
    val coverUrl: String
)
