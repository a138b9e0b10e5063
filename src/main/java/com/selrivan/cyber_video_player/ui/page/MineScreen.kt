package com.selrivan.cyber_video_player.ui.page

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Load-more footer of the Mine screen: a spinner while
// more items load, otherwise a "load more" caption.
@Composable
fun NewLoadMoreItem(isLoading: Boolean, modifier: Modifier = Modifier) {
    // Only one child shows at a time, and the Box centers it within whatever size the caller's
    // modifier gives.
    Box(modifier, Alignment.Center) {
        // The spinner is pinned at 24.dp with a 2.dp stroke, smaller than the Material default, so
        // it fits as a footer.
        if (isLoading) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
        else Text("加载更多...", fontSize = 14.sp, color = Color.Gray)
    }
}
