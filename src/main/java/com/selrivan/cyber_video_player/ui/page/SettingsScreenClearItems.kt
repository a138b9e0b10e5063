/*
 * Two arrowless settings rows that each raise a caller-owned dialog flag to true instead of acting
 * directly.
 */
package com.selrivan.cyber_video_player.ui.page

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.SettingsScreenClearItems(
    showClearHistoryDialog: MutableState<Boolean>,
    showClearCacheDialog: MutableState<Boolean>,
) {
    // History is cleared only when the dialog's confirm button is tapped, and that button resets
    // this flag.
    SettingItem(title = "清空历史记录", showArrow = false, onClick = {
        showClearHistoryDialog.value = true
    })
    SettingItem(title = "清除图片缓存", showArrow = false, onClick = {
        showClearCacheDialog.value = true
    })
}
