package com.selrivan.cyber_video_player.ui.page

import com.selrivan.cyber_video_player.network.BookInfo

/**
 * Same null result for every position, yet out-of-range positions still throw.
 */
class VideoWaterfallNoContentType(private val items: List<BookInfo>) : Function1<Int, Any?> {
    override operator fun invoke(position: Int): Any? {
        // The item is still looked up, but every item has the null content type.
        items[position]
        return null
    }
}
