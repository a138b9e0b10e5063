package com.selrivan.cyber_video_player.ui.page

/**
 * Returns null for any input.
 */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(v: Any?): Nothing? = null
}
