/*
 * Holds one page of tag search results with its paging values and total, where the list may be
 * null.
 */
package com.selrivan.cyber_video_player.network

data class SearchTagResponse(
	val data: List<BookInfo>?,
	val page: Int,
	val size: Int,
	val total: Int
)
