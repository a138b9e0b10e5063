/*
 * Pages a search by tag, with the page number and entries per page.
 */
package com.selrivan.cyber_video_player.network

data class RequestSearchTag(
    val tag: String,        // 关键词
    val page: Int,  // 页码
    val size: Int        // 条数
)
