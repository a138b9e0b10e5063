/*
 * Maps an index to a content type by passing the item at that position to contentType; an index
 * outside items throws.
 */
package com.selrivan.cyber_video_player.ui.page

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
