package com.selrivan.cyber_video_player.ui.page

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selrivan.cyber_video_player.network.Video

internal class RecordTabItemContent(
    private val items: List<Video>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val video = items[index]
        // Keyed on context and video, so the click handler is rebuilt only when either changes,
        // not on every recomposition.
        val onClick = remember(context, video) { historyVideoClick(context, video) }
        HistoryGridItem(video, onClick)
    }
}
