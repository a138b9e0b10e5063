/*
 * Draws one watch-history grid cell per index. A click sets isHistory on the video, serializes it
 * to JSON with Gson and opens VideoDetailActivity with that JSON and the saved position.
 */
package com.selrivan.cyber_video_player.ui.page

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.google.gson.Gson
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.ui.activity.VideoDetailActivity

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
        // Keyed on context and video, so the click lambda is rebuilt only when one of them
        // changes.
        val onClick = remember(context, video) { historyVideoClick(context, video) }
        HistoryGridItem(video, onClick)
    }
}

// 点击历史记录：打开详情页，从暂停处（posi）继续播放
private fun historyVideoClick(context: Context, video: Video): () -> Unit = {
    video.isHistory = true
    val intent = Intent(context, VideoDetailActivity::class.java).apply {
        putExtra("video", Gson().toJson(video))
        putExtra("position", video.posi)
    }
    context.startActivity(intent)
}
