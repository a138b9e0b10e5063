/*
 * Adds three setting rows to a column, and each row opens a fixed web page through openBrowser
 * using the caller's context.
 */
package com.selrivan.cyber_video_player.ui.page

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun ColumnScope.AboutItems(context: Context) {
    // Keying remember on context keeps the same click lambda across recompositions and rebuilds it
    // only when the context changes.
    SettingItem(
        "关于我们", onClick = remember(context) {
            { openBrowser(context, "https://user.app-portal.example/about.html") }
        }
    )

    SettingItem(
        "用户协议", onClick = remember(context) {
            { openBrowser(context, "https://user.app-portal.example/user-agreement.html") }
        }
    )

    SettingItem(
        "隐私协议", onClick = remember(context) {
            { openBrowser(context, "https://user.app-portal.example/privacy-policy.html") }
        }
    )
}
