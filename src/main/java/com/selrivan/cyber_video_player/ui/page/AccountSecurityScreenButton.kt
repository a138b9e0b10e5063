/*
 * Renders a red confirmation button whose click compares the typed phrase and switches which
 * dialog flag is set. The caller owns the input text and every dialog flag, and this class only
 * writes them, so the dialogs must read these same state objects. On a match, the loading flag is
 * raised before the coroutine starts, and deleteAccountDelay is then handed the loading and
 * success flags.
 */
package com.selrivan.cyber_video_player.ui.page

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.launch

class AccountSecurityScreenButton(
    private val lifecycleScope: LifecycleCoroutineScope,
    private val inputText: MutableState<String>,
    private val showInputDialog: MutableState<Boolean>,
    private val showLoadingDialog: MutableState<Boolean>,
    private val showSuccessDialog: MutableState<Boolean>,
    private val showErrorDialog: MutableState<Boolean>
) {
    /**
     * The lambda is remembered only against lifecycleScope. It still sees new input because it
     * reads inputText.value at click time, not when it is created.
     */
    @Composable
    operator fun invoke() {
        // 用 remember 缓存点击事件，作用域变化时重新创建
        val onConfirmDeleteClicked: () -> Unit = remember(lifecycleScope) {
            {
                // 输入去除首尾空白后需与确认语完全一致
                if (inputText.value.trim() == "我确认注销用户") {
                    // 匹配成功：先关闭输入框，再显示加载框，然后启动注销任务
                    showInputDialog.value = false
                    showLoadingDialog.value = true
                    // 协程与生命周期绑定
                    lifecycleScope.launch {
                        deleteAccountDelay(
                            showLoadingDialog = showLoadingDialog,
                            showSuccessDialog = showSuccessDialog
                        )
                    }
                } else {
                    // 匹配失败：关闭输入框，显示错误框
                    showInputDialog.value = false
                    showErrorDialog.value = true
                }
            }
        }
        // 「确认注销」按钮
        Button(
            onClick = onConfirmDeleteClicked,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Red,
                contentColor = Color.White
            )
        ) {
            Text("确认注销")
        }
    }
}
