/*
 * Renders the video card at one staggered-grid position. Each call takes the BookInfo at index in
 * items and hands it to VideoCard with a click lambda that passes that same BookInfo to
 * onItemClick.
 */
package com.selrivan.cyber_video_player.ui.page

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import com.selrivan.cyber_video_player.network.BookInfo

class VideoWaterfallItemContent(private val items: List<BookInfo>, private val onItemClick: Function1<BookInfo, Unit>) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        val video = items[index]
        VideoCard(
            video = video,
                            onClick = { onItemClick(video) }
                        )
    }
}
