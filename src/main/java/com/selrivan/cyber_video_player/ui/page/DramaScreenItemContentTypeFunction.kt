/*
 * Adapts a per-item content-type lambda into a lookup by position, applying it to items[position].
 */
package com.selrivan.cyber_video_player.ui.page

class DramaScreenItemContentTypeFunction<T>(private val contentType: Function1<T, Any?>, private val items: List<T>) : Function1<Int, Any?> {
    override operator fun invoke(position: Int): Any? {
        return contentType.invoke(items[position])
    }
}
