/*
 * Runs loadHistoryData while keeping isRefreshing true for the whole load.
 */
package com.selrivan.cyber_video_player.ui.page

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selrivan.cyber_video_player.network.ApiService
import com.selrivan.cyber_video_player.network.Video

/**
 * 刷新历史记录
 */
suspend fun refreshHistory(
    context: Context,
    apiService: ApiService,
    historyVideos: MutableState<List<Video>>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>
) {
    isRefreshing.value = true

    try {
        loadHistoryData(context, apiService, historyVideos, isLoading)
    } finally {
        // Placed in finally, so the flag is cleared even if the load throws or the coroutine is
        // cancelled.
        isRefreshing.value = false
    }
}
