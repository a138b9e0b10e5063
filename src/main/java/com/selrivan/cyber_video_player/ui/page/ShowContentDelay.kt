/*
 * Sets showContent to true after a 100 ms delay, so content appears one short pause after the
 * effect starts.
 */
package com.selrivan.cyber_video_player.ui.page

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class ShowContentDelay(private val showContent: MutableState<Boolean>) {
    suspend operator fun invoke(scope: CoroutineScope) {
        delay(100)
        showContent.value = true
    }
}
