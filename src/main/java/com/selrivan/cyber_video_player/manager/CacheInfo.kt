/*
 * Pairs a cached file with its size and last-modified timestamp.
 */
package com.selrivan.cyber_video_player.manager

import java.io.File

data class CacheInfo(
    val file: File,
    val size: Long,
    val lastModified: Long
)
