/*
 * Confirm button for the clear-history dialog. A tap calls clearAll on the
 * PlaybackPauseHistoryManager instance for this context, shows a long success toast, then closes
 * the dialog by setting the shared flag to false.
 */
package com.selrivan.cyber_video_player.ui.page

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.blankj.utilcode.util.ToastUtils
import com.selrivan.cyber_video_player.manager.PlaybackPauseHistoryManager

@Composable
fun SettingsScreenClearHistoryButton(
    context: Context,
    showClearHistoryDialog: MutableState<Boolean>,
) {
    // The dialog flag is reset only after clearAll returns, so an exception from clearAll leaves
    // the dialog open. Red with white text sets this button apart as destructive.
    Button(
        onClick = {
            PlaybackPauseHistoryManager.getInstance(context).clearAll()
            ToastUtils.showLong("清除成功")
            showClearHistoryDialog.value = false
        },
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Red,
            contentColor = Color.White,
        ),
        content = { Text("确定") },
    )
}
