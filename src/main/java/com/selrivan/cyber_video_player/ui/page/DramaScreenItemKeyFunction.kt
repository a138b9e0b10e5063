/*
 * Turns a per-item key lambda into a lookup by position over items.
 */
package com.selrivan.cyber_video_player.ui.page

class DramaScreenItemKeyFunction<T>(private val key: Function1<T, Any>, private val items: List<T>) : Function1<Int, Any> {
    override operator fun invoke(position: Int): Any {
        return key.invoke(items[position])
    }
}
