/*
 * Shows the user's own invite code and invite count from InviteCodeViewModel, in exactly one of
 * three states: a spinner while loading, an error text with a retry button, or the code. Retry
 * calls fetchShareInfo again. The back arrow finishes the host when the context is an Activity and
 * does nothing otherwise.
 */
package com.selrivan.cyber_video_player.ui.activity

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selrivan.cyber_video_player.ui.page.CenteredTopAppBar
import com.selrivan.cyber_video_player.viewmodel.InviteCodeViewModel

// 角色 / Role: 我的邀请码页面 (InviteCodeActivity)
// 功能 / Description: 显示 /api/user/share 返回的邀请码与已邀请人数；加载失败显示原因与重试
@Composable
fun InviteCodeScreen(viewModel: InviteCodeViewModel = viewModel()) {
    val context = LocalContext.current
    val isLoading by viewModel.isLoading.collectAsState()
    val shareCode by viewModel.shareCode.collectAsState()
    val inviteCount by viewModel.inviteCount.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()

    Scaffold(
        topBar = {
            CenteredTopAppBar(
                title = "我的邀请码",
                onBackClick = { (context as? Activity)?.finish() },
                containerColor = Color.White,
                contentColor = Color.Black
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Color(0xFFF5F5F5))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Order matters. Loading wins over an error, so while isLoading is true only the
            // spinner shows, even if an old error is still set. The code shows only when there is
            // no load in progress and no error.
            when {
                isLoading -> CircularProgressIndicator()
                errorMessage != null -> {
                    // errorMessage is a delegated property, so the null check above does not
                    // smart-cast it. The elvis operator hands Text a non-null String.
                    Text(text = errorMessage ?: "", color = Color.Gray, fontSize = 14.sp)
                    Button(onClick = { viewModel.fetchShareInfo() }) {
                        Text("重试")
                    }
                }
                else -> {
                    Text(text = "我的邀请码", color = Color.Gray, fontSize = 14.sp)
                    // Shown as soon as loading ends without an error, whatever shareCode holds at
                    // that moment.
                    Text(text = shareCode, color = Color.Black, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    Text(text = "已邀请 $inviteCount 人", color = Color.Black, fontSize = 16.sp)
                }
            }
        }
    }
}
