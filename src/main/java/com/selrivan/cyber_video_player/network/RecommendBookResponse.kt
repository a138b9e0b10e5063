/*
 * Server reply for recommended books, holding status code, message and book list.
 */
package com.selrivan.cyber_video_player.network

data class RecommendBookResponse(
    val code: Int,
    val msg: String?,
    val data: List<Book>?
)
