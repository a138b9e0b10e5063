/*
 * Restarts favorites paging at page one and reloads that page unless the last load was within
 * debounceTime; isRefreshing covers the whole call and is cleared in finally, even if loading
 * throws.
 */
package com.selrivan.cyber_video_player.ui.page

import android.util.Log
import androidx.compose.runtime.MutableState
import com.selrivan.cyber_video_player.network.ApiService
import com.selrivan.cyber_video_player.network.Video

suspend fun refreshFavorites(
    currentPage: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    lastFavoriteCallTime: MutableState<Long>,
    debounceTime: Long,
    apiService: ApiService,
    favorites: MutableState<List<Video>>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>
) {
    try {
        isRefreshing.value = true
        currentPage.value = 1
        hasMore.value = true
        val currentTime = System.currentTimeMillis()
        // Calls within the debounce window only reset the paging state
        if (currentTime - lastFavoriteCallTime.value > debounceTime) {
            loadFavoriteData(apiService, favorites, isLoading, 1)
            // Stamped only after the load returns, so a throwing load keeps the old time; e.g.
            // debounce 1000, last 5000, now 5800 gives 800, which skips.
            lastFavoriteCallTime.value = currentTime
        } else {
            Log.d("FavoriteTab", "跳过收藏API调用，距离上次调用时间：${currentTime - lastFavoriteCallTime.value}ms")
        }
    } finally {
        isRefreshing.value = false
    }
}
