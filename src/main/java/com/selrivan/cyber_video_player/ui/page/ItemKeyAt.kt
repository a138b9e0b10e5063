/*
 * Turns an index into a key by passing the item at that position to key, for index-based lazy
 * layouts.
 */
package com.selrivan.cyber_video_player.ui.page

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
