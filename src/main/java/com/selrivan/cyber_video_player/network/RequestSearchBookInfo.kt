/*
 * Pages a keyword search within one named source by page number and count.
 */
package com.selrivan.cyber_video_player.network

data class RequestSearchBookInfo(
    val keyword: String,        // 关键词
    val source: String,          // 来源
    val page: Int,                  // 页码
    val size: Int,                  // 数量
)
