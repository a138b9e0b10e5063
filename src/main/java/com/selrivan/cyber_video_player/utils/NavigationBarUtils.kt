/*
 * Decides whether the system navigation bar is showing by trying checks in a fixed order. Gesture
 * navigation on Android 10 and later means hidden; then come the window's system UI flags, then
 * the gap between the decor view height and its visible frame. Last come manufacturer-specific
 * global settings, defaulting to visible. The window checks are skipped when no window is passed,
 * so the result then rests on settings alone.
 */
package com.selrivan.cyber_video_player.utils

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.Window
import kotlin.jvm.JvmStatic

object NavigationBarUtils {

    /**
     * 检测导航栏是否可见
     * @param context 上下文
     * @param window 窗口对象
     */
    @JvmStatic
    fun isNavBarVisible(
        context: Context,
        window: Window? = null
    ): Boolean {
        // 优先检测手势导航模式 (Android 10+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            isGestureNavigationEnabled(context)
        ) {
            return false
        }

        // 系统级检测
        window?.let {
            if (isNavBarHiddenBySystemUi(it)) return false
            if (isNavBarVisibleByWindow(it)) return true
        }

        // 设备特定检测（兜底）
        return isGlobalNavBarVisible(context)
    }

    private fun isGestureNavigationEnabled(context: Context): Boolean {
        return try {
            val mode = Settings.Secure.getInt(
                context.contentResolver,
                "navigation_mode"
            )
            // Reads the secure navigation_mode setting; any value other than 2, or a missing
            // setting, counts as non-gesture.
            mode == 2 // 2 = 手势模式
        } catch (e: Exception) {
            false
        }
    }

    private fun isNavBarHiddenBySystemUi(window: Window): Boolean {
        val decorView = window.decorView
        val visibility = decorView.systemUiVisibility
        // Any one of these four flags counts as hidden; e.g. a window with only the fullscreen
        // flag set returns false here.
        return (visibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0) ||
                (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0) ||
                (visibility and View.SYSTEM_UI_FLAG_IMMERSIVE != 0) ||
                (visibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
    }

    private fun isNavBarVisibleByWindow(window: Window): Boolean {
        val decorView = window.decorView as ViewGroup
        val visibleFrame = Rect()
        decorView.getWindowVisibleDisplayFrame(visibleFrame)
        // The height lost to the visible frame is taken as the bar's height and must exceed 80
        // percent of the expected bar height; e.g. 126 px against a 132 px bar passes, since the
        // cutoff is 105.
        val navBarHeight = decorView.height - visibleFrame.height()
        return navBarHeight > getNavBarMinHeight(window.context)
    }

    private fun isGlobalNavBarVisible(context: Context): Boolean {
        return when {
            isXiaomiDevice() -> isXiaomiNavBarVisible(context)
            // One manufacturer's setting is read on any version, the other's only below Android
            // 10; all remaining devices are assumed to show the bar.
            isSamsungDevice() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ->
                isSamsungNavBarVisible(context)
            else -> true
        }
    }

    // 小米设备专属检测
    private fun isXiaomiNavBarVisible(context: Context): Boolean {
        return try {
            val mode = Settings.Global.getInt(
                context.contentResolver,
                "force_fsg_nav_bar"
            )
            mode == 0
        } catch (e: Exception) {
            // A missing setting or read error assumes the bar is visible, as does the next check.
            true
        }
    }

    // 三星设备专属检测
    private fun isSamsungNavBarVisible(context: Context): Boolean {
        return try {
            val hide = Settings.Global.getInt(
                context.contentResolver,
                "navigationbar_hide_bar_enabled"
            )
            hide == 0
        } catch (e: Exception) {
            true
        }
    }

    // 工具方法
    private fun getNavBarMinHeight(context: Context): Int {
        return (getNavigationBarHeight(context) * 0.8).toInt()
    }

    // 读取系统导航栏高度，取不到时按48dp估算
    private fun getNavigationBarHeight(context: Context): Int {
        val resourceId = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (resourceId > 0) {
            return context.resources.getDimensionPixelSize(resourceId)
        }
        return dpToPx(context, 48f)
    }

    private fun dpToPx(context: Context, dp: Float): Int {
        // Adding 0.5 before truncating rounds to nearest; e.g. density 2.75 turns 48 dp into
        // 132.5, then 132 px.
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    private fun isXiaomiDevice(): Boolean =
        Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)

    private fun isSamsungDevice(): Boolean =
        Build.MANUFACTURER.equals("samsung", ignoreCase = true)
}
