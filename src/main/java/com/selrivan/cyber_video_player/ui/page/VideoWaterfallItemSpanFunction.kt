/*
 * Lets the staggered grid ask for a span by position: span is applied to items[position], so items
 * must follow the grid's item order.
 */
package com.selrivan.cyber_video_player.ui.page

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

class VideoWaterfallItemSpanFunction<T>(private val span: Function1<T, StaggeredGridItemSpan>, private val items: List<T>) : Function1<Int, StaggeredGridItemSpan> {
    override operator fun invoke(position: Int): StaggeredGridItemSpan {
        return span.invoke(items[position])
    }
}
