/*
 * Turns youth mode on or off with a numeric password through YouthModeManager. When the mode is
 * off, the typed text goes to enableYouthMode. When it is on, the text must pass verifyPassword
 * before disableYouthMode runs, and a mismatch shows 密码错误. The screen keeps its own enabled flag:
 * it reads the manager once on first composition, then flips the flag locally after each
 * successful call. The label, placeholder and button text follow that local flag.
 */
package com.selrivan.cyber_video_player.ui.activity

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrivan.cyber_video_player.manager.YouthModeManager
import com.selrivan.cyber_video_player.ui.page.CenteredTopAppBar

// 角色 / Role: 青少年模式页面 (YouthModeActivity)
// 功能 / Description: 设置密码开启青少年模式；输入相同密码才能关闭，密码错误则拒绝
@Composable
fun YouthModeScreen() {
    val context = LocalContext.current
    // remember keeps one manager reference for this composition instead of looking it up on every
    // recomposition.
    val youthModeManager = remember { YouthModeManager.getInstance(context) }
    // Read only once. A change made elsewhere while the screen is shown is not picked up until the
    // screen is composed anew.
    var enabled by remember { mutableStateOf(youthModeManager.isYouthModeEnabled()) }
    var password by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            CenteredTopAppBar(
                title = "青少年模式",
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
            Text(text = if (enabled) "青少年模式已开启" else "青少年模式未开启", color = Color.Black, fontSize = 18.sp)
            TextField(
                value = password,
                onValueChange = { password = it; message = null },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(if (enabled) "输入密码以关闭" else "设置密码") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true
            )
            message?.let { Text(text = it, color = Color.Red, fontSize = 14.sp) }
            // The button needs non-empty text, so enableYouthMode and verifyPassword are never
            // called with an empty string from this screen.
            Button(
                onClick = {
                    if (!enabled) {
                        // The first entry goes straight to enableYouthMode; there is no second
                        // confirmation field.
                        youthModeManager.enableYouthMode(password)
                        enabled = true
                        // Clearing the field after a success also disables the button again until
                        // something new is typed.
                        password = ""
                    } else if (youthModeManager.verifyPassword(password)) {
                        youthModeManager.disableYouthMode()
                        enabled = false
                        password = ""
                    } else {
                        // On a wrong password the field keeps its text so the user can correct it,
                        // and enabled stays true.
                        message = "密码错误"
                    }
                },
                enabled = password.isNotEmpty(),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(if (enabled) "关闭青少年模式" else "开启青少年模式")
            }
        }
    }
}
