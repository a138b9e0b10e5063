package com.selrivan.cyber_video_player.ui.page

/**
 * Returns null for any input: for every item, so the lazy list falls back to position-based keys.
 */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
