package com.selrivan.cyber_video_player.ui.page

/**
 * Returns null for every item, so the lazy list falls back to position-based keys.
 */
internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
