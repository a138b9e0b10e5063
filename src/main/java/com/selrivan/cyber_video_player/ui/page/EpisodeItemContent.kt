/*
 * Draws one lazy-grid cell per index: the episode at that index shows as selected when the index
 * equals currentIndex, and a click passes that episode to onEpisodeSelected.
 */
package com.selrivan.cyber_video_player.ui.page

import android.util.Log
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.selrivan.cyber_video_player.viewmodel.Episode

class EpisodeItemContent(
    private val items: List<Episode>,
    private val currentIndex: Int,
    private val onEpisodeSelected: (Episode) -> Unit
) {

    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // Throws if index lies outside items.
        val episode = items[index]
        val isSelected = index == currentIndex
        CollectionEpisodeItem(
            episode = episode,
            isSelected = isSelected,
            onClick = {
                Log.i("VideoDeailScreen", "--------------------Selected  item ")
                onEpisodeSelected(episode)
            })
    }
}
