/*
 * Maps a grid position to the key that key computes from items[position].
 */
package com.selrivan.cyber_video_player.ui.page

class VideoWaterfallItemKeyFunction<T>(private val key: Function1<T, Any>, private val items: List<T>) : Function1<Int, Any> {
    override operator fun invoke(position: Int): Any {
        return key.invoke(items[position])
    }
}
