/*
 * Waits 200 milliseconds, then resets the given overscroll distance to zero.
 */
package com.selrivan.cyber_video_player.ui.page

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetOverscrollAfterDelay(overscrollDistance: MutableState<Float>) {
    // If the calling coroutine is cancelled during this wait, the reset never happens.
    delay(200)
    overscrollDistance.value = 0f
}
