/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package com.selrivan.cyber_video_player.ui.page

class IndexedItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType.invoke(items[index])
}
