/*
 * Hosts the account-and-security Compose screen in a ComposeView set as the content view, then
 * applies BaseActivity's immersive mode.
 */
package com.selrivan.cyber_video_player.ui.activity

import android.os.Bundle
import androidx.compose.ui.platform.ComposeView
import androidx.navigation.compose.rememberNavController
import com.selrivan.cyber_video_player.ui.page.AccountSecurityScreen

/**
 * 账户与安全页面 Activity
 */
class AccountSecurityActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 使用 ComposeView 来承载 Compose 内容
        val composeView = ComposeView(this).apply {
            setContent {
                // rememberNavController makes a controller local to this composition, so
                // navigation stays inside this activity.
                AccountSecurityScreen(rememberNavController())
            }
        }

        setContentView(composeView)

        // 设置沉浸式模式
        setupImmersiveMode()
    }
}
