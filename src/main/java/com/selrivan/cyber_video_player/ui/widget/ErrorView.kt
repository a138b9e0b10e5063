/*
 * Fills its parent and centres a message above a retry button; the button hands its taps straight
 * to onRetry, so the caller decides what retrying means and what replaces this view.
 */
package com.selrivan.cyber_video_player.ui.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 角色 / Role: 加载失败视图 (ErrorView.kt)
// 功能 / Description: 显示错误信息和重试按钮
@Composable
fun ErrorView(message: String, onRetry: () -> Unit) {
    // fillMaxSize with Center alignment puts the column in the middle of whatever space the parent
    // gives, in both directions.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The message is shown as given, and when it wraps, each line is centred.
            Text(
                text = message,
                color = Color.Gray,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(12.dp))
            // onRetry is passed on unchanged, so each tap calls it once; the view keeps no loading
            // state and leaves the button enabled.
            Button(onClick = onRetry) {
                Text(text = "重试")
            }
        }
    }
}
