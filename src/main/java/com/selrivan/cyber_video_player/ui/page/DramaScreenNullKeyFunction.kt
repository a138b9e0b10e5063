/*
 * Supplies null as the key for any item, whatever its value.
 */
package com.selrivan.cyber_video_player.ui.page

object DramaScreenNullKeyFunction : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
