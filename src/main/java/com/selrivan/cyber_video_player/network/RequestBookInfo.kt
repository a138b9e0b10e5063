/*
 * Identifies one episode of a book by the book's id and its episode number.
 */
package com.selrivan.cyber_video_player.network

data class RequestBookInfo(
	val book_id: String,   // 链接
	val video_index: Int,          // 集数
)
