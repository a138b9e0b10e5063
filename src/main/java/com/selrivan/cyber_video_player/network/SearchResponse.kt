/*
 * Holds one page of search results: the overall hit total and a book list that may be null.
 */
package com.selrivan.cyber_video_player.network

data class SearchResponse (
    val total: Int,
    val data: List<BookInfo>? = null
)
