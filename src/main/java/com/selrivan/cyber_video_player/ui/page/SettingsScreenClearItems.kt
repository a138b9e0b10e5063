package com.selrivan.cyber_video_player.ui.page

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Each item only sets its dialog flag to true; nothing is cleared from here, so clearing depends
 * on the dialogs.
 */
private class SettingsScreenClearItems(
    private val showClearHistoryDialog: MutableState<Boolean>,
    private val showClearCacheDialog: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        SettingItem(title = "清空历史记录", showArrow = false, onClick = {
            showClearHistoryDialog.value = true
        })
        SettingItem(title = "清除图片缓存", showArrow = false, onClick = {
            showClearCacheDialog.value = true
        })
    }
}
