/*
 * Gives activities a helper that lays content out edge to edge behind transparent system bars. It
 * uses the insets controller on API 30 and later and the older visibility flags below that.
 * Subclasses must call setupImmersiveMode themselves.
 */
package com.selrivan.cyber_video_player.ui.activity

import android.os.Build
import android.view.View
import android.view.WindowInsetsController
import androidx.activity.ComponentActivity
import androidx.core.view.WindowCompat

// 角色 / Role: 页面基类
// 功能 / Description: 沉浸式状态栏，内容延伸到系统栏下方
open class BaseActivity : ComponentActivity() {

    protected fun setupImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // VERSION_CODES.R is API 30, where the window's insetsController is available. Older
        // versions take the flag set below, which also hides the navigation and status bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window?.insetsController?.systemBarsBehavior =
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    )
        }
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
    }
}
