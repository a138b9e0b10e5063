/*
 * Request model holding the id of a book to fetch videos for.
 */
package com.selrivan.cyber_video_player.network

import androidx.annotation.Keep

@Keep
data class BookVideoRequest(
    val bookId: String
)
