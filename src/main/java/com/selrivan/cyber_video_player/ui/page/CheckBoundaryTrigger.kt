/*
 * After a 1.2 second pause, hides the boundary toast and resets the overscroll distance to zero.
 */
package com.selrivan.cyber_video_player.ui.page

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun checkBoundaryTrigger(showBoundaryToast:MutableState<Boolean>,overscrollDistance:MutableState<Float>){
    delay(1200)
    showBoundaryToast.value = false
    overscrollDistance.value = 0f
}
