/*
 * Reports the video the pager has settled on: an emitted 0f looks up the video at the current page
 * and hands it, with the current collection data, to the callback, while any other value is
 * ignored.
 */
package com.selrivan.cyber_video_player.ui.page

import android.util.Log
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State
import com.selrivan.cyber_video_player.network.BookInfo
import com.selrivan.cyber_video_player.network.Video
import kotlinx.coroutines.flow.FlowCollector

class CurrentPlayVideoCollector(
    private val pagerState: PagerState,
    private val currentPlayVideoCallback: ((video: Video, collectionInfo: BookInfo?) -> Unit),
    private val collectionVideos: State<List<Video?>>,
    private val collectionData: State<BookInfo?>,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // Only an exact 0f passes, so any other value, even a tiny one, returns without a
        // callback.
        if (value == 0f) {
            // 值为 0 时同步当前页的视频
            val stableVideo = collectionVideos.value.getOrNull(pagerState.currentPage)
            // A page past the end of the list, or a null entry, reports nothing.
            if (stableVideo != null) {
                currentPlayVideoCallback(
                    stableVideo,
                    collectionData.value
                )

                Log.d(
                    "VideoDetailScreen",
                    "Scroll position stabilized callback: ${stableVideo.video_id}, index: ${pagerState.currentPage}"
                )
            }
        }
    }
}
