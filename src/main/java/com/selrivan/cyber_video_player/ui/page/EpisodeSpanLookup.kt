package com.selrivan.cyber_video_player.ui.page

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.selrivan.cyber_video_player.viewmodel.Episode

class EpisodeSpanLookup(
    private val span: (LazyGridItemSpanScope, Int, Episode) -> GridItemSpan,
    private val items: List<Episode>,
) :
    (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Hands the span callback the episode at index, which must be within items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, index, items[index])
    }
}
