/*
 * Turns a Unit flow into Compose state: each emitted signal logs a timestamp and sets the
 * forceRefresh flag to true.
 */
package com.selrivan.cyber_video_player.ui.page

import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 接收ViewModel的刷新信号并触发强制刷新
 */
class ForceRefreshCollector(
    private val forceRefresh: MutableState<Boolean>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        Log.d("VideoScreen", "[${System.currentTimeMillis()}] 收到ViewModel的刷新信号，触发强制刷新")
        // Only ever writes true; resetting to false, as returnFromDetail does, is left to the
        // flag's other users.
        forceRefresh.value = true
    }
}
