package com.selrivan.cyber_video_player.ui.page

import android.content.Intent
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.selrivan.cyber_video_player.R
import com.selrivan.cyber_video_player.network.ApiService
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.ui.activity.LoginActivity
import com.selrivan.cyber_video_player.ui.util.noRippleClickable
import com.selrivan.cyber_video_player.utils.UserSessionManager
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun LikeTabContent(
    controller: NavController,
    service: ApiService
) {
    // 状态管理
    val isLoading = remember { mutableStateOf(true) }
    // These are held with remember rather than rememberSaveable, so they keep their values across
    // recomposition but are reset when the activity is recreated.
    val isLoadingMore = remember { mutableStateOf(false) }
    val currentPage = remember { mutableStateOf(1) }
    val hasMoreData = remember { mutableStateOf(true) }
    val likeVideos = remember { mutableStateOf<List<Video>>(emptyList()) }

    // 协程作用域和上下文
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // 添加防抖动，避免重复刷新
    val lastLikeApiCallTime = remember { mutableStateOf(0L) }
    // For example, if a call is recorded at t=1000, a pull at t=1400 (gap 400) is skipped and a
    // pull at t=1500 (gap 500) runs.
    val minLikeApiInterval = 500L // 最小API调用间隔500ms

    // 下拉刷新状态
    var refreshing by remember { mutableStateOf(false) }

    // 下拉刷新状态管理
    val pullRefreshState = rememberPullRefreshState(
        refreshing = refreshing,  // 动态刷新状态
        onRefresh = {             // 下拉时执行的回调
            // 【步骤1】防抖动检查：避免快速重复触发（最小间隔500ms）
            val currentTime = System.currentTimeMillis()
            val timeSinceLastCall = currentTime - lastLikeApiCallTime.value

            if (timeSinceLastCall < minLikeApiInterval) {
                // A skipped pull never sets refreshing to true, so the indicator springs back
                // without a request.
                Log.d("LikeTab", "刷新过于频繁，请稍后再试")
            } else {
                // 【步骤2】初始化刷新状态
                refreshing = true              // 显示刷新指示器
                // A refresh always restarts from page 1, whatever page load-more had reached.
                currentPage.value = 1          // 重置分页到第一页
                hasMoreData.value = true       // 重置"还有更多数据"标志

                // 【步骤3】启动协程执行网络刷新
                scope.launch {
                    try {
                        loadLikedData(service, likeVideos, isLoading, 1)
                    } finally {
                        // The time recorded is when the pull started, not when loading finished.
                        // It is written in finally, so the 500 ms gap also applies after a load
                        // that throws.
                        lastLikeApiCallTime.value = currentTime
                        refreshing = false
                    }
                }
            }
        }
    )
    // 创建LazyGridState用于监控滚动位置
    val gridState = rememberLazyGridState()

    // 顶部重试状态检测
    var overscrollOffset by remember { mutableStateOf(0f) }
    val density = LocalDensity.current

    // 滚动连接器：上拉时加载更多，并回传越界偏移
    val scrollResponse = remember {

        // The connection is remembered once with no keys. The lambdas still see current values
        // because they read State.value when called, but density stays the value from the first
        // composition.
        NewLoadMoreNestedScrollConnection(
            density = density,
            isReachEnd = { likeVideos.value },
            isLoading = { isLoadingMore.value },
            onLoadMore = {
                // 并发控制：如果正在加载中或没有更多数据，直接返回，不执行任何操作
                if (!isLoadingMore.value && hasMoreData.value) {
                    // The flag is set before launching, so a second onLoadMore in the same frame
                    // is ignored instead of requesting the same page twice.
                    isLoadingMore.value = true
                    scope.launch {
                        // The page advances before the request, so the request uses the new page
                        // number.
                        currentPage.value += 1
                        loadLikedData(service, likeVideos, isLoading, currentPage.value)
                        isLoadingMore.value = false
                    }
                }
            },
            onOverscrollOffsetChange = { offset -> overscrollOffset = offset }
        )
    }

    LaunchedEffect(isLoadingMore.value, likeVideos.value) {
    }

    // 初始加载和登录状态变化时重新加载数据
    val isLoggedIn by UserSessionManager.loginState.collectAsState()
    // Keyed on isLoggedIn, this runs on first composition and on every login state change.
    LaunchedEffect(isLoggedIn) {
        // 检查距离上次API调用的时间间隔
        val currentTime = System.currentTimeMillis()
        // This uses <= while pull-to-refresh uses <. A login change within 500 ms of the last call
        // skips the reload entirely, because this effect re-runs only when isLoggedIn changes
        // again. The first run always passes, since the stored time starts at 0.
        if (currentTime - lastLikeApiCallTime.value <= minLikeApiInterval) {
            Log.d("LikeTab", "跳过点赞API调用，距离上次调用时间：${currentTime - lastLikeApiCallTime.value}ms")
            return@LaunchedEffect
        }

        // 重置状态
        currentPage.value = 1
        hasMoreData.value = true

        // 加载新数据
        loadLikedData(service, likeVideos, isLoading, 1)

        // 更新最后调用时间
        lastLikeApiCallTime.value = currentTime
    }

    // pullRefresh sits on the outer Box, so pulling works over the spinner, the login prompt and
    // the empty view, not only over the grid.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .pullRefresh(pullRefreshState)  // 添加此行才能全屏监听下拉事件
    ) {
        // Order matters: loading wins over the login check, and the login check wins over showing
        // the list.
        when {
            isLoading.value -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        color = Color.Blue
                    )
                }
            }
            !UserSessionManager.isSmsVerifiedLogin() -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {Column(
                    modifier = Modifier.noRippleClickable {
                        // 点击后跳转到登录页面
                        context.startActivity(Intent(context, LoginActivity::class.java))
                    },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = "登录后查看",
                        color = Color.Black,
                        fontSize = 16.sp
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                }}
            }
            else -> {
                // The nestedScroll connection is attached only in the non-empty branch, so
                // load-more cannot fire while the list is empty.
                if (likeVideos.value.isEmpty()) {
                    EmptyStateView(
                        iconRes = R.drawable.ic_launcher_round,
                        message = "暂无获赞"
                    )
                } else {
                    // 使用Box包装网格，挂载上拉加载的滚动连接器
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.White)
                            .nestedScroll(scrollResponse),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // 视频网格布局
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(3), // 3列
                            modifier = Modifier.fillMaxSize(),
                            state = gridState,
                            contentPadding = PaddingValues(
                                start = 10.dp,
                                top = 0.dp,
                                end = 10.dp,
                                bottom = 2.5.dp
                            ),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                            horizontalArrangement = Arrangement.spacedBy(5.dp)
                        ) {
                            items(likeVideos.value.size) { index ->
                                val video = likeVideos.value[index]
                                LikeVideoGridItem(
                                    video = video,
                                    onClick = {
                                        Log.d("LikeTab", "点击了点赞视频: ${video.title}, ID: ${video.id}")
                                    }
                                )
                            }

                            // 加载更多指示器
                            if (isLoadingMore.value) {
                                // The span must match GridCells.Fixed(3) so the indicator takes a
                                // full row. Change both together.
                                item(span = {
                                    GridItemSpan(3) // 占满3列
                                }) {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(16.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(24.dp),
                                            color = Color.Blue
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // 下拉刷新指示器
        PullRefreshIndicator(
            refreshing = refreshing, // 使用动态状态
            state = pullRefreshState,
            modifier = Modifier.align(Alignment.TopCenter),
            backgroundColor = Color.White,
            contentColor = Color.Blue
        )
    }
}
