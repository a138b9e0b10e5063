package com.selrivan.cyber_video_player.ui.page

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.Velocity
import com.selrivan.cyber_video_player.network.BookInfo
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 加载更多嵌套滚动连接
class LoadMoreNestedScrollConnection(
    private val density: Density,
    private val triggerDistance: Dp = 30.dp,
    private val videos: List<BookInfo>,
    private var isLoadingMore: Boolean,
    private val onLoadMore: () -> Unit,
    private val onOverscrollProgress: (Float) -> Unit = {}
) : NestedScrollConnection {
    
    private var totalOverscroll = 0f
    private val triggerPx: Float
        get() = with(density) { triggerDistance.toPx() }
    private var isDragging = false
    
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (source == NestedScrollSource.UserInput) {
            isDragging = true
            if (available.y < 0) {
                // Only upward drags add up, as positive distance; downward movement never
                // subtracts, so the total only resets after a release check.
                totalOverscroll += -available.y
                // Example: 30dp at density 2 is 60px; 45px pulled gives progress 0.75, and
                // anything past 60px stays at 1.
                val progress = (totalOverscroll / triggerPx).coerceIn(0f, 1f)
                onOverscrollProgress(progress)
                android.util.Log.d("LoadMore", "上拉距离: $totalOverscroll, 进度: $progress")
            }
        }
        // Consumes nothing, so the list still scrolls normally; this only watches the drag.
        return Offset.Zero
    }
    
    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource
    ): Offset {
        android.util.Log.d("LoadMore", "onPostScroll: available=$available, source=$source, isDragging=$isDragging")
        
        // 当手指松开时（available.y为0且source为UserInput，且之前在拖动）
        if (source == NestedScrollSource.UserInput && available.y == 0f && isDragging) {
            android.util.Log.d("LoadMore", "检测到手指松开，检查触发条件")
            // Cleared before checking, so a release seen here and in onPreFling is handled once.
            isDragging = false
            checkAndTriggerLoadMore()
        }
        return Offset.Zero
    }
    
    override suspend fun onPreFling(available: Velocity): Velocity {
        // 惯性滚动开始前
        android.util.Log.d("LoadMore", "onPreFling: available=$available, isDragging=$isDragging")
        if (isDragging) {
            isDragging = false
            checkAndTriggerLoadMore()
        }
        return Velocity.Zero
    }
    
    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        return Velocity.Zero
    }
    
    private fun checkAndTriggerLoadMore() {
        android.util.Log.d("LoadMore", "检查触发条件: videos.size=${videos.size}, isLoadingMore=$isLoadingMore, totalOverscroll=$totalOverscroll, triggerPx=$triggerPx")
        if (videos.isNotEmpty() && !isLoadingMore) {
            // Strictly greater: pulling exactly the trigger distance does not load.
            if (totalOverscroll > triggerPx) {
                android.util.Log.d("LoadMore", "✅ 触发加载更多")
                // 达到触发阈值，触发加载更多
                onLoadMore()
                // 1.2 lies outside the 0–1 drag range, marking a triggered load until it is reset
                // 300 ms later.
                onOverscrollProgress(1.2f)
                
                MainScope().launch {
                    delay(300)
                    onOverscrollProgress(0f)
                }
            } else {
                android.util.Log.d("LoadMore", "❌ 未达到触发阈值")
                // 未达到阈值，重置进度
                onOverscrollProgress(0f)
            }
            totalOverscroll = 0f
        } else {
            android.util.Log.d("LoadMore", "❌ 不满足触发条件: videos空=${videos.isEmpty()}, 加载中=$isLoadingMore")
            onOverscrollProgress(0f)
            totalOverscroll = 0f
        }
    }
}
