/*
 * Warms the large image cache with the cover of the current video's book, passing an empty string
 * when there is no book info or cover URL.
 */
package com.selrivan.cyber_video_player.ui.page

import android.content.Context
import com.selrivan.cyber_video_player.network.Video
import kotlinx.coroutines.CoroutineScope
import com.selrivan.cyber_video_player.manager.SmartImagePreLoader

class PreloadBookCover(private val context: Context, private val currentVideo: Video) {
    suspend operator fun invoke(scope: CoroutineScope) {
        SmartImagePreLoader.preloadToLargeCache(
            context,
            currentVideo.book_info?.cover_url ?: "",
        )
    }
}
