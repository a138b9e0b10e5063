package com.selrivan.cyber_video_player.ui.page

import com.selrivan.cyber_video_player.viewmodel.Episode

class EpisodeKeyLookup(private val key: (Int, Episode) -> Any, private val items: List<Episode>) :
    (Int) -> Any {
    /**
     * index must be a valid index into items, or this throws.
     */
    override fun invoke(index: Int): Any {
    return key(index, items[index])
    }
}
