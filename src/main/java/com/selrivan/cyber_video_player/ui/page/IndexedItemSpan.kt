/*
 * Adapts a per-item span function to the index-based form a lazy grid expects, passing the span
 * scope through unchanged.
 */
package com.selrivan.cyber_video_player.ui.page

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class IndexedItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) =
        span.invoke(scope, items[index])
}
