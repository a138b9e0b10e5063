/*
 * Preloads the cover of the video's book rather than the video's own cover; a missing book or URL
 * sends an empty string.
 */
package com.selrivan.cyber_video_player.ui.page

import android.content.Context

import com.selrivan.cyber_video_player.network.Video

import com.selrivan.cyber_video_player.manager.SmartImagePreLoader

suspend fun preloadFavoriteCover(
    context: Context,
    currentVideo: Video,
) {
    // 预加载封面到大缓存
    SmartImagePreLoader.preloadToLargeCache(
        context = context,
        imageUrl = currentVideo.book_info?.cover_url.orEmpty()
    )
}
