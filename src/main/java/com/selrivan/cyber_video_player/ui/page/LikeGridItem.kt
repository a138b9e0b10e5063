/*
 * Renders one liked video as a grid cell whose click marks it as history and opens the detail
 * screen with the video as JSON and a start position of zero.
 */
package com.selrivan.cyber_video_player.ui.page

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.ui.activity.VideoDetailActivity

@Composable
fun LazyGridItemScope.LikeGridItem(index: Int, items: List<Video>, context: Context) {
    // The index must be within items, or this lookup throws.
    val item = items[index]
    val isFav = item.is_favorite
    MediaGridItem(isFav, item) {
        // Mutates the shared list item in place, before it is serialized below.
        item.isHistory = true
        Log.i("Mine", "=================Like=====" + item.is_like + "=====Favorite===" + item.is_favorite)
        val intent = Intent(context, VideoDetailActivity::class.java).apply {
            putExtra("video", Gson().toJson(item))
            putExtra("position", 0L)
        }
        if (context is FragmentActivity) {
            context.startActivity(intent)
        } else {
            context.startActivity(intent)
        }
    }
}
