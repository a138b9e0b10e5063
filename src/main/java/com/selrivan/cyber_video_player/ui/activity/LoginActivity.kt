/*
 * Hosts the login Compose screen in a ComposeView with a NavController local to this activity, and
 * closes the activity shortly after the screen reports a successful login. BaseActivity's
 * immersive mode is applied after the view is set.
 */
package com.selrivan.cyber_video_player.ui.activity

import android.os.Bundle
import androidx.compose.ui.platform.ComposeView
import androidx.navigation.compose.rememberNavController
import com.selrivan.cyber_video_player.ui.page.LoginScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 登录Activity
 * 使用Compose实现
 */
class LoginActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 使用ComposeView来承载Compose内容
        val composeView = ComposeView(this).apply {
            setContent {
                val navController = rememberNavController()
                LoginScreen(
                    navController = navController,
                    onLoginSuccess = {
                        // 登录成功后短暂延迟，再退出当前Activity
                        CoroutineScope(Dispatchers.Main).launch {
                            delay(200)
                            finish()
                        }
                    }
                )
            }
        }
        
        setContentView(composeView)
        
        // 设置沉浸式模式
        setupImmersiveMode()
    }
}
