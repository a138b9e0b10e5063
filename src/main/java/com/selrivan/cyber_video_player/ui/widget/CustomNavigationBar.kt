/*
 * Draws a full-width bar under the status bar that holds only a search icon, aligned to the right,
 * and calls onSearchClick when that icon is tapped, with no ripple.
 */
package com.selrivan.cyber_video_player.ui.widget

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.selrivan.cyber_video_player.R
import com.selrivan.cyber_video_player.ui.util.noRippleClickable

// 角色 / Role: 故事页顶部栏 (CustomNavigationBar.kt)
// 功能 / Description: 右侧搜索入口，点击进入搜索
@Composable
fun CustomNavigationBar(onSearchClick: () -> Unit) {
    // statusBarsPadding comes before height, so the 48dp is measured below the status bar inset
    // rather than including it; the 6dp end padding keeps the icon off the screen edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(48.dp)
            .padding(end = 6.dp),
        contentAlignment = Alignment.CenterEnd
    ) {
        // The clickable comes before padding(8.dp), so the whole 40dp square takes taps, while the
        // icon draws in the 24dp left inside it (40 minus 8 on each side).
        Box(
            modifier = Modifier
                .size(40.dp)
                .noRippleClickable { onSearchClick() }
                .padding(8.dp),
            contentAlignment = Alignment.Center
        ) {
            // The tint overrides the drawable's own colours with black, and the content
            // description gives the icon a spoken label.
            Icon(
                painter = painterResource(id = R.drawable.icon_sousuo_zhuye_new),
                contentDescription = "搜索",
                modifier = Modifier.size(24.dp),
                tint = Color.Black
            )
        }
    }
}
