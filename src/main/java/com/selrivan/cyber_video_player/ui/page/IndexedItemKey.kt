/*
 * Maps an index to the key function's result for that list item.
 */
package com.selrivan.cyber_video_player.ui.page

class IndexedItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key.invoke(items[index])
}
