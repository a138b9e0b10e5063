/*
 * Preloads the video's own cover URL, unlike the favorite path, which uses the book cover; a null
 * URL sends an empty string.
 */
package com.selrivan.cyber_video_player.ui.page

import android.content.Context

import com.selrivan.cyber_video_player.network.Video

import com.selrivan.cyber_video_player.manager.SmartImagePreLoader

suspend fun preloadLikeCover(
    context: Context,
    currentVideo: Video,
) {
    // 预加载封面到大缓存
    SmartImagePreLoader.preloadToLargeCache(
        context = context,
        imageUrl = currentVideo.cover_url.orEmpty()
    )
}
