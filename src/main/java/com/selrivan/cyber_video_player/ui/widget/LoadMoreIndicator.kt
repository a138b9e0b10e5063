/*
 * Shows a white 32dp spinner with 24dp of space below it while isLoading is true, and emits
 * nothing at all otherwise.
 */
package com.selrivan.cyber_video_player.ui.widget

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// 角色 / Role: 加载更多指示器 (LoadMoreIndicator.kt)
// 功能 / Description: 视频流上拉加载更多时在底部显示，空闲时不显示

@Composable
fun LoadMoreIndicator(isLoading: Boolean, modifier: Modifier = Modifier) {
    // When idle no node is emitted, so the caller's modifier, alignment included, only takes
    // effect while loading.
    if (isLoading) {
        CircularProgressIndicator(
            modifier = modifier.padding(bottom = 24.dp).size(32.dp),
            color = Color.White,
            strokeWidth = 3.dp
        )
    }
}
