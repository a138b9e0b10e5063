package com.selrivan.cyber_video_player.ui.page

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

// Placeholder until issue 3's LoginScreen lands: it lets LoginActivity, which the like and
// favourite buttons open for a guest, compile. Issue 3's file replaces this one.
@Composable
fun LoginScreen(navController: NavController, onLoginSuccess: () -> Unit) {
    Text("登录")
}
