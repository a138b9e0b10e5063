/*
 * Supplies grid content types: each index within items yields null, and any other index throws.
 */
package com.selrivan.cyber_video_player.ui.page

import com.selrivan.cyber_video_player.viewmodel.Episode

class EpisodeTypeLookup(private val items: List<Episode>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val episode = items[index]
        return null
    }
}
