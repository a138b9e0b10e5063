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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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

// 带下拉刷新的点赞标签页
@Composable
private fun FavoriteTabContent(
    navController: NavController,
    service: ApiService
) {
    val isInitialLoading = remember { mutableStateOf(true) }
    val isLoading = remember { mutableStateOf(false) }
    val currentPage = remember { mutableStateOf(1) }
    val hasMoreVideos = remember { mutableStateOf(true) }
    val favoriteVideos = remember { mutableStateOf(emptyList<Video>()) }
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    // 【节流控制】最后一次调用点赞API的时间
    val lastFavoriteCallTime = remember { mutableStateOf(0L) }
    // This interval and lastFavoriteCallTime are shared by the login reload, pull-to-refresh and
    // load-more, so all three paths throttle against the same last call.
    val favoriteDebounceInterval = 1000L  // 1秒节流间隔

    // 下拉刷新状态
    val refreshing = remember { mutableStateOf(false) }
    // Read during composition and handed to rememberPullRefreshState, so the indicator follows the
    // refreshing state on each recomposition.
    val isRefreshingState = isRefreshing(refreshing)

    // 下拉刷新回调
    val refreshHandler = remember(coroutineScope, service) {
        {
            onRefresh(
                scope = coroutineScope,
                currentPage = currentPage,
                hasMoreVideos = hasMoreVideos,
                lastFavoriteCallTime = lastFavoriteCallTime,
                favoriteDebounceInterval = favoriteDebounceInterval,
                service = service,
                favoriteVideos = favoriteVideos,
                isInitialLoading = isInitialLoading,
                refreshing = refreshing
            )
        }
    }

    // 创建下拉刷新状态
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshingState,
        onRefresh = refreshHandler
    )

    // LazyGrid状态
    val favoriteGridState = rememberLazyGridState()

    // 进度状态
    val loadProgress = remember { mutableStateOf(0f) }

    // 【核心】NestedScrollConnection：监听滚动到底部
    // 获取Density用于dp转换
    val density = LocalDensity.current
    // Remembered without keys, so this connection is built once. It reads state through lambdas to
    // see current values, but keeps the density from the first composition.
    val nestedScrollConnection = remember {
        NewLoadMoreNestedScrollConnection(
            density = density,
            getData = { favoriteVideos.value },
            isLoading = { isLoading.value },
            onLoadMore = {
                onLoadMore(
                    isLoading = isLoading,
                    hasMoreVideos = hasMoreVideos,
                    coroutineScope = coroutineScope,
                    currentPage = currentPage,
                    favoriteVideos = favoriteVideos,
                    lastFavoriteCallTime = lastFavoriteCallTime,
                    favoriteDebounceInterval = favoriteDebounceInterval,
                    service = service,
                    isInitialLoading = isInitialLoading
                )
            },
            setProgress = { value -> setLoadProgress(loadProgress, value) }
        )
    }

    LaunchedEffect(isLoading.value, favoriteVideos.value) {
    }

    // 登录状态监听器：登录状态变化后刷新数据
    val loginState = UserSessionManager.loginState.collectAsState()

    // Runs on first composition and again on every login state change. Any earlier run of this
    // block is cancelled when the key changes.
    LaunchedEffect(loginState.value) {
        Log.i(
            "like",
            "=====================loadFavoriteData=========loginState"
        )

        // 登录状态变化时，也应用API调用节流
        val currentTime = System.currentTimeMillis()
        val timeSinceLastCall = currentTime - lastFavoriteCallTime.value

        // lastFavoriteCallTime starts at 0, so the first run always loads. After that, a login
        // change within 1000 ms of the last call is skipped and only logged. For example, a call
        // at t and a change at t+600 is skipped, while a change at t+1200 reloads.
        if (timeSinceLastCall > favoriteDebounceInterval) {
            // A reload restarts paging at page 1 and assumes more pages exist again, so later
            // load-more requests continue from the fresh first page.
            currentPage.value = 1
            hasMoreVideos.value = true
            loadFavoriteData(service, favoriteVideos, isInitialLoading, 1)
            // The stamp is the time taken before the load started, so the 1 s window counts from
            // the call's start, not its end.
            lastFavoriteCallTime.value = currentTime
        } else {
            Log.d("FavoriteTab", "跳过收藏API调用，距离上次调用时间：${timeSinceLastCall}ms")
        }
    }

    // 主容器：Box + pullRefresh
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .pullRefresh(pullRefreshState)
    ) {
        // Branch order decides what shows. The spinner wins while the first load is pending. Then
        // a guest sees the login prompt rather than the empty-state view, even with no videos.
        when {
            // 首次加载
            isInitialLoading.value -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        color = Color.Blue
                    )
                }
            }

            // 【访客模式】游客未登录时，显示登录按钮
            !UserSessionManager.isSmsVerifiedLogin() -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        modifier = Modifier.noRippleClickable {
                            // 跳转到登录页面
                            val intent = Intent(context, LoginActivity::class.java)
                            context.startActivity(intent)
                        },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = "登录后查看",
                            color = Color.Black,
                            fontSize = 16.sp
                        )
                        Spacer(modifier = Modifier.height(24.dp))
                    }

                }
            }

            // 空状态
            favoriteVideos.value.isEmpty() -> {
                EmptyStateView(
                    iconRes = R.drawable.ic_launcher_round,
                    text = "还没有收藏内容"
                )
            }

            // 正常状态：显示点赞内容 + 嵌套滚动连接
            else -> {
                // 内容 + 懒加载 + 嵌套滚动
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.White)
                        .nestedScroll(nestedScrollConnection)
                ) {
                    // Scroll events from this grid reach the parent Box's nestedScrollConnection.
                    // That connection is attached only in this branch, so load-more cannot fire
                    // while the spinner, login prompt or empty view is shown.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        modifier = Modifier
                            .fillMaxSize(),
                        state = favoriteGridState,
                        contentPadding = PaddingValues(
                            start = 10.dp,
                            top = 0.dp,
                            end = 10.dp,
                            bottom = 2.5.dp
                        ),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        content = {
                            favoriteGridContent(
                                data = favoriteVideos,
                                isLoading = isLoading,
                                context = context,
                                progress = loadProgress,
                                lazyGridScope = this
                            )
                        }
                    )
                }
            }
        }

        // 下拉刷新指示器
        PullRefreshIndicator(
            refreshing = isRefreshing(refreshing),
            state = pullRefreshState,
            modifier = Modifier.align(Alignment.TopCenter),
            backgroundColor = Color.White,
            contentColor = Color.Blue
        )
    }
}
