/*
 * Renders the load-more footer of the staggered grid. isLoadingMore is fixed when this object is
 * built, so only a new instance shows a changed loading state.
 */
package com.selrivan.cyber_video_player.ui.page

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class VideoWaterfallLoadMore(private val isLoadingMore: Boolean) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope) {
        // Padding arguments run start, top, end, bottom: 16 dp at the sides and 30 dp above and
        // below.
        LoadMoreItem(
            isLoading = isLoadingMore,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp, 30.dp, 16.dp, 30.dp)
        )
    }
}
