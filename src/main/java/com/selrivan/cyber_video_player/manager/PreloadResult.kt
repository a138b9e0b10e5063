/*
 * Models a preload outcome as a shared success object or a wrapped exception.
 */
package com.selrivan.cyber_video_player.manager

sealed class PreloadResult {
    object Success : PreloadResult()
    data class Error(val exception: Exception) : PreloadResult()
}
