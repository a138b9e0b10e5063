/*
 * Once a positive value arrives, scrolls the episode grid so the current item sits near the top.
 */
package com.selrivan.cyber_video_player.ui.page

import androidx.compose.foundation.lazy.grid.LazyGridState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.max

class ScrollToCurrentItemCollector(private val currentIndex: Int, private val listState: LazyGridState) :
    FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value <= 0) return
        delay(100)
        // Three items before currentIndex, clamped at 0: index 10 scrolls to 7, and index 1
        // scrolls to 0.
        val targetIndex = max(0, currentIndex - 3)
        listState.scrollToItem(targetIndex)
    }
}
