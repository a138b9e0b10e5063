/*
 * Tracks how far the user drags upward and asks for more videos once a drag ends past a threshold.
 * During user drags, onPreScroll adds each upward delta to totalOverscroll and reports progress.
 * When a drag ends, checkAndTriggerLoadMore decides whether to load and then resets the sum. A
 * drag ends either in onPostScroll, once a user scroll leaves no remaining delta, or in
 * onPreFling. No scroll or fling is ever consumed.
 */
package com.selrivan.cyber_video_player.ui.page

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import com.selrivan.cyber_video_player.network.Video
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NewLoadMoreNestedScrollConnection(
    private val density: Density,
    private val triggerDistance: Dp = 30.dp,
    private val videos: () -> List<Video>,
    private val isLoadingMore: () -> Boolean,
    private val onLoadMore: () -> Unit,
    private val onOverscrollProgress: (Float) -> Unit = {}
) : NestedScrollConnection {

    // Upward distance summed in pixels since the last check; it is reset to 0 on every check.
    private var totalOverscroll = 0f
    private var isDragging = false

    private val triggerPx get() = with(density) { triggerDistance.toPx() }

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (source == NestedScrollSource.UserInput) {
            isDragging = true
            if (available.y < 0) {
                val dragAmount = -available.y
                totalOverscroll += dragAmount
                // For example, 30dp at density 2 gives triggerPx 60, so a total of 45 reports
                // 0.75, and anything past 60 is capped at 1.
                val progress = (totalOverscroll / triggerPx).coerceIn(0f, 1f)
                onOverscrollProgress(progress)
            }
        }
        return Offset.Zero
    }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        // isDragging makes sure the check runs once per drag, whether onPostScroll or onPreFling
        // gets there first.
        if (source == NestedScrollSource.UserInput && available.y == 0f && isDragging) {
            isDragging = false
            checkAndTriggerLoadMore()
        }
        return Offset.Zero
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        if (isDragging) {
            isDragging = false
            checkAndTriggerLoadMore()
        }
        return Velocity.Zero
    }

    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        return Velocity.Zero
    }

    private fun checkAndTriggerLoadMore() {
        val currentVideos = videos()
        val loading = isLoadingMore()
        // With no videos or a load already running, the progress indicator and the sum are reset
        // and nothing loads.
        if (currentVideos.isEmpty() || loading) {
            onOverscrollProgress(0f)
            totalOverscroll = 0f
            return
        }

        if (totalOverscroll > triggerPx) {
            onLoadMore()
            // 1.2 goes past the normal 0 to 1 range; after 300 ms it drops back to 0.
            onOverscrollProgress(1.2f)
            MainScope().launch {
                delay(300)
                onOverscrollProgress(0f)
            }
        } else {
            onOverscrollProgress(0f)
        }

        totalOverscroll = 0f
    }
}
