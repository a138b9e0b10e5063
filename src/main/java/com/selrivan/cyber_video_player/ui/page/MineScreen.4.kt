package com.selrivan.cyber_video_player.ui.page

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.selrivan.cyber_video_player.R
import com.selrivan.cyber_video_player.network.ApiService
import com.selrivan.cyber_video_player.network.Video
import kotlinx.coroutines.launch

// 历史记录页面
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun RecordTabContent(
    navController: NavController,
    apiService: ApiService,
    // 接收页面返回时的刷新标记
    shouldRefreshHistory: Boolean = false,
    // 刷新完成后的回调
    onRefreshComplete: () -> Unit = {}
) {
    // 加载状态变量
    val loadingState = remember { mutableStateOf(true) }
    // 视频数据列表
    val videosState = remember { mutableStateOf<List<Video>>(emptyList()) }
    // This scope belongs to the composition, so an in-flight pull refresh is cancelled when this
    // content leaves the screen.
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    // ========== 下拉刷新状态管理 ==========
    // 是否处于刷新中
    val isRefreshing = remember { mutableStateOf(false) }
    // 下拉刷新状态
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing.value,
        onRefresh = {
            Log.d("Refresh", "下拉刷新触发")
            coroutineScope.launch {
                // The flag is raised before loading so the indicator stays visible until the data
                // is back; the same value also feeds the pull-refresh state.
                isRefreshing.value = true
                loadHistoryData(context, apiService, videosState, loadingState)
                isRefreshing.value = false
            }
        }
    )

    // ========== 监听返回刷新 ==========
    LaunchedEffect(shouldRefreshHistory) {
        // The effect restarts every time the flag changes, so this check makes the switch back to
        // false a no-op instead of a second load.
        if (shouldRefreshHistory) {
            // 刷新数据
            loadHistoryData(context, apiService, videosState, loadingState)
            // 刷新完成后回调
            onRefreshComplete()
        }
    }

    // 首次加载
    LaunchedEffect(Unit) {
        // The Unit key runs this once each time the content enters composition, not on
        // recomposition.
        loadHistoryData(context, apiService, videosState, loadingState)
    }

    // 历史记录页面布局（整合下拉刷新）
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .pullRefresh(pullRefreshState)
    ) {
        // 页面内容（加载中/空数据/网格列表）
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            // Loading is checked first, so a list that is still empty during a load shows the
            // spinner rather than the empty-history message.
            when {
                loadingState.value -> {
                    // 加载中
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = Color.Blue)
                    }
                }
                videosState.value.isEmpty() -> {
                    // 空数据
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .weight(1f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Shown only after loading has finished with no items.
                        EmptyStateView(
                            R.drawable.ic_launcher_round,
                            "还没有观看历史"
                        )
                    }
                }
                else -> {
                    // ========== 历史记录按最新顺序显示（不反转） ==========
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        modifier = Modifier
                            .weight(1f)
                            .background(Color.White),
                        contentPadding = PaddingValues(start = 10.dp, end = 10.dp, bottom = 2.5.dp),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                        horizontalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        // Items are shown in the order loadHistoryData puts them in videosState;
                        // no reordering happens here.
                        val displayVideos = videosState.value // 直接使用原列表，不反转
                        items(displayVideos) { item -> // 直接遍历最新顺序列表
                            VideoCardItem(video = item, context = context)
                        }
                    }
                }
            }
        }


        // 下拉刷新指示器
        PullRefreshIndicator(
            refreshing = isRefreshing.value, // 刷新状态
            state = pullRefreshState,         // 刷新状态控制器
            modifier = Modifier.align(Alignment.TopCenter), // 指示器位置：顶部居中
            backgroundColor = Color.White,    // 背景色：白色（适配页面）
            contentColor = Color.Blue         // 指示器颜色：蓝色
        )
    }
}
