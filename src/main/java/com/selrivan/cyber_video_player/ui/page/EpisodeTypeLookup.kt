package com.selrivan.cyber_video_player.ui.page

import com.selrivan.cyber_video_player.viewmodel.Episode

class EpisodeTypeLookup(private val items: List<Episode>) : (Int) -> Any? {
    /**
     * Every item gets the null content type.
     */
    override fun invoke(p1: Int): Any? {
        val episode = items[p1]
        return null
    }
}
