/*
 * Models preloading of a BookInfo as idle, loading, loaded with its data, or failed with the
 * thrown exception.
 */
package com.selrivan.cyber_video_player.viewmodel

import com.selrivan.cyber_video_player.network.BookInfo

sealed class PreloadState {
    object Idle : PreloadState()
    object Loading : PreloadState()
    data class Loaded(val data: BookInfo) : PreloadState()
    data class Error(val exception: Exception) : PreloadState()
}
