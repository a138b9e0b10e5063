/*
 * Describes one episode tab by its id, title, and start and end indices.
 */
package com.selrivan.cyber_video_player.viewmodel

data class EpisodeTab(
    val id: Int,
    val title: String,
    val startIndex: Int,
    val endIndex: Int
)
