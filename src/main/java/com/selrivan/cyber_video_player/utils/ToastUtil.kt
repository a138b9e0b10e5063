/*
 * Shows a timed text toast in Compose from anywhere. show writes three shared snapshot states held
 * by the object, and ToastContainer, placed in the UI tree, reads them. The container copies the
 * shared values into its own saveable state. A second effect, keyed on that local flag, waits the
 * duration and then clears both flags. Nothing appears unless ToastContainer is being composed.
 */
package com.selrivan.cyber_video_player.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Toast 管理工具类
 *
 * 使用方式：
 * 1. 调用 ToastUtil.show("消息内容") 显示消息
 * 2. 在 Compose 根节点添加 ToastContainer() 以显示 Toast
 */
object ToastUtil {
    // 使用对象单例来管理 Toast 状态
    private val toastMessage = mutableStateOf("")
    private val showToast = mutableStateOf(false)
    private val toastDuration = mutableStateOf(2000L)

    /**
     * 显示 Toast 消息
     * @param message Toast 消息内容
     * @param duration 显示时长（毫秒），默认 2000ms
     */
    fun show(message: String, duration: Long = 2000L) {
        toastMessage.value = message
        showToast.value = true
        // All three writes are keys of the first LaunchedEffect in ToastContainer, so a change
        // restarts it. Repeating the same message and duration while the flag is still true
        // changes no key and shows nothing new.
        toastDuration.value = duration
    }

    /**
     * Toast 容器组件 - 需要在 Compose 根节点添加此组件以显示 Toast
     */
    @Composable
    fun ToastContainer() {
        // 本地保存当前 Toast 状态
        val currentShow = rememberSaveable { mutableStateOf(showToast.value) }
        val currentMessage = rememberSaveable { mutableStateOf(toastMessage.value) }
        // These values are seeded from the shared state and are saveable, so a toast visible
        // before recreation shows again afterwards, with its timer restarted at the full duration.
        val currentDuration = rememberSaveable { mutableStateOf(toastDuration.value) }

        // 监听状态变化
        LaunchedEffect(showToast.value, toastMessage.value, toastDuration.value) {
            if (showToast.value) {
                currentShow.value = true
                currentMessage.value = toastMessage.value
                currentDuration.value = toastDuration.value
            }
        }

        // 处理自动隐藏逻辑
        LaunchedEffect(currentShow.value) {
            if (currentShow.value) {
                // This effect is keyed only on the local flag, so a second show while a toast is
                // visible swaps the text but does not restart this wait. Example: show("A", 3000)
                // then show("B", 5000) one second later hides B about two seconds after it
                // appears.
                delay(currentDuration.value)
                currentShow.value = false
                // Resetting the shared flag lets a later show with the same text flip the key from
                // false to true and appear again.
                showToast.value = false
            }
        }

        // 显示 Toast 提示
        if (currentShow.value) {
            Box(
                modifier = Modifier
                    .padding(horizontal = 24.dp, vertical = 12.dp)
                    .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(8.dp))
            ) {
                Text(
                    text = currentMessage.value,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
