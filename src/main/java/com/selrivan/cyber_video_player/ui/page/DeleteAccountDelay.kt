/*
 * Waits two seconds, then hides the loading dialog and shows the success dialog through the shared
 * flags.
 */
package com.selrivan.cyber_video_player.ui.page

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun deleteAccountDelay(
    showLoadingDialog: MutableState<Boolean>,
    showSuccessDialog: MutableState<Boolean>
) {
    // 模拟注销过程
    delay(2000)
    showLoadingDialog.value = false
    showSuccessDialog.value = true
}
