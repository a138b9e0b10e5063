/*
 * Red, arrowless logout row whose tap only sets the caller-owned showLogoutDialog flag to true.
 */
package com.selrivan.cyber_video_player.ui.page

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
fun ColumnScope.SettingsScreenLogoutItem(
    showLogoutDialog: MutableState<Boolean>,
) {
    // Nothing is logged out here; the action waits on whatever reads that flag.
    SettingItem(
        title = "退出登录",
        color = Color.Red,
        showArrow = false,
        onClick = { showLogoutDialog.value = true },
    )
}
