/*
 * Draws a 34dp left-arrow icon tinted with the colour given at construction, with a spoken
 * description for accessibility. It has no click handling, so the caller must place it inside
 * something clickable to act as a back button.
 */
package com.selrivan.cyber_video_player.ui.page

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// 顶部栏的返回导航图标
class CenteredTopAppBarNavIcon(
    private val contentColor: Color
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Filled.KeyboardArrowLeft,
            contentDescription = "返回",
            modifier = Modifier.size(34.dp),
            tint = contentColor
        )
    }
}
