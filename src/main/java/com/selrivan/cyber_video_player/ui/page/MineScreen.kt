/*
 * Builds the profile screen in Jetpack Compose: a header with the login text, then three tabs for
 * playback history, favorites and likes, each a three-column grid with pull-to-refresh. MineScreen
 * reads ProfileViewModel's uiState and selectedTab, reloads user data on start and on each new
 * UserSessionManager loginState or loginType value, and sets a flag on ON_RESUME that
 * RecordTabContent consumes and clears through a callback. History comes from
 * PlaybackPauseHistoryManager; favorites and likes come from ApiService in pages of 10, written
 * into MutableState lists held by the tab composables, replaced on page 1 and appended after. The
 * favorites and likes tabs throttle API calls with a remembered last-call time and page forward
 * through NewLoadMoreNestedScrollConnection.
 */
package com.selrivan.cyber_video_player.ui.page

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavController
import com.selrivan.cyber_video_player.R
import com.selrivan.cyber_video_player.ext.RememberLifecycleEvent
import com.selrivan.cyber_video_player.manager.PlaybackPauseHistoryManager
import com.selrivan.cyber_video_player.manager.VideoInteractionStateManager
import com.selrivan.cyber_video_player.network.ApiService
import com.selrivan.cyber_video_player.network.RequestFavorite
import com.selrivan.cyber_video_player.network.RetrofitClient
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.ui.activity.LoginActivity
import com.selrivan.cyber_video_player.ui.activity.SettingActivity
import com.selrivan.cyber_video_player.ui.util.NoRippleButton
import com.selrivan.cyber_video_player.ui.util.noRippleClickable
import com.selrivan.cyber_video_player.ui.widget.EnhancedGlideImage
import com.selrivan.cyber_video_player.utils.SharedPreferencesHelper
import com.selrivan.cyber_video_player.utils.ToastUtil
import com.selrivan.cyber_video_player.utils.UserSessionManager
import com.selrivan.cyber_video_player.viewmodel.LoginState
import com.selrivan.cyber_video_player.viewmodel.ProfileViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Load-more footer of the Mine screen: a spinner while
// more items load, otherwise a "load more" caption.
@Composable
fun NewLoadMoreItem(isLoading: Boolean, modifier: Modifier = Modifier) {
    // The caller's modifier decides the footer's size; this Box only centers the spinner or the
    // caption inside it.
    Box(modifier, Alignment.Center) {
        if (isLoading) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
        else Text("加载更多...", fontSize = 14.sp, color = Color.Gray)
    }
}

/**
 * The opt-in covers the experimental Material3 TopAppBar. The whole screen switches on one
 * ProfileUiState snapshot, and tab content is built only in the Success branch.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MineScreen(viewModel: ProfileViewModel, navController: NavController, fragmentLifecycle: Lifecycle) {
    // collectAsState recomposes the screen whenever uiState emits; the when block below picks
    // Loading, Success or Error from this value.
    val profileUiState by viewModel.uiState.collectAsState()
    // selectedTab is the view model's own state object, so the chosen tab lives as long as the
    // view model does. The tab clicks write it directly. Values 0, 1 and 2 pick history, favorites
    // and likes; any other value shows no tab content at all.
    val selectedTab by remember { viewModel.selectedTab }
    val context = LocalContext.current
    // 获取API服务
    val apiService = RetrofitClient.apiService

    val scope = rememberCoroutineScope()

    // 添加登录状态的监听
    val loginType by UserSessionManager.loginType.collectAsState()

    // 添加刷新历史列表的状态
    var shouldRefreshHistory by remember { mutableStateOf(false) }

    // 添加 LifecycleObserver 在页面重新显示时刷新历史
    RememberLifecycleEvent(fragmentLifecycle) { event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            // RecordTabContent sees true, reloads history and then calls onRefreshComplete, which
            // sets this back to false. If the flag is still true from an earlier resume, setting
            // it again changes nothing and triggers no extra reload.
            shouldRefreshHistory = true
        }
    }
    val isSuccess by remember {
        derivedStateOf { profileUiState is ProfileUiState.Success }
    }
    val user by remember {
        derivedStateOf { (profileUiState as? ProfileUiState.Success)?.user }
    }
    // 加载用户数据的 LaunchedEffect 和监听器
    LaunchedEffect(Unit) {
        // loginState and loginType are collected with collectAsState and no initial value, so they
        // are StateFlows. Their collectors below fire at once with the current value, so
        // loadUserData runs three times on first composition.
        viewModel.loadUserData()
    }

    // 监听登录状态和登录方式变化
    LaunchedEffect(UserSessionManager.loginState) {
        // Keyed on the flow object, which stays the same, so this collector lives as long as the
        // screen stays composed. A StateFlow emits only values that differ from the previous one,
        // so only a real change reloads user data.
        UserSessionManager.loginState.collect {
            viewModel.loadUserData()
        }
    }

    LaunchedEffect(UserSessionManager.loginType) {
        // Switching the login method reloads user data even when the login state itself is
        // unchanged.
        UserSessionManager.loginType.collect {
            viewModel.loadUserData()
        }
    }

    // The content Box applies the Scaffold's start, top and end padding but not its bottom
    // padding. Start and end are resolved with a fixed left-to-right direction, and end comes from
    // calculateRightPadding.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("我的") },
                actions = {
                    // 设置入口
                    Text(
                        text = "设置",
                        modifier = Modifier
                            .padding(end = 16.dp)
                            .noRippleClickable {
                                // Opens SettingActivity with an explicit Intent from the
                                // composition's Context; this navigation bypasses navController.
                                context.startActivity(Intent(context, SettingActivity::class.java))
                            }
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    titleContentColor = Color.Black
                )
            )
        },
        containerColor = Color.White
    ) { contentPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = contentPadding.calculateStartPadding(androidx.compose.ui.unit.LayoutDirection.Ltr),
                    top = contentPadding.calculateTopPadding(),
                    end = contentPadding.calculateRightPadding(androidx.compose.ui.unit.LayoutDirection.Ltr)
                )
                .background(androidx.compose.ui.graphics.Color.White),
            contentAlignment = Alignment.TopStart
        ) {
            // Composed before the when block. Box draws its children in order, so the branch
            // content is drawn above it. The Loading branch composes a second container inside its
            // own Box.
            ToastUtil.ToastContainer()
            // Binding the state to a local val lets the Error branch smart-cast it and read
            // message.
            when (val state = profileUiState) {
                is ProfileUiState.Loading -> {
                    // 加载状态
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = androidx.compose.ui.graphics.Color.Blue)
                        ToastUtil.ToastContainer()
                    }
                }

                is ProfileUiState.Success -> {

                    // 成功状态，显示用户数据
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(androidx.compose.ui.graphics.Color.White)  // 整个Column背景白色
                    ) {
                        // The header forwards taps to this lambda only while the session is not an
                        // SMS-verified login, so a logged-in user never reaches LoginActivity from
                        // here.
                        ProfileHeader(
                            onClick = {
                                val intent = Intent(context, LoginActivity::class.java)
                                context.startActivity(intent)
                            }
                        )

                        // Tab 切换区域
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(androidx.compose.ui.graphics.Color.White),  // 确保Tab区域背景白色
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top
                        ) {
                            // 记录
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null
                                    ) {
                                        // Writing the shared state recomposes the label colors and
                                        // the when block that picks the tab content. indication =
                                        // null removes the press ripple, and each tab remembers
                                        // its own interaction source.
                                        viewModel.selectedTab.value = 0
                                    }
                                    .padding(vertical = 0.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // Only the selected tab's label is black; the other two are gray.
                                Text(
                                    text = "记录",
                                    color = if (selectedTab == 0) androidx.compose.ui.graphics.Color.Black else androidx.compose.ui.graphics.Color.Gray,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Normal
                                )
                            }

                            // 收藏
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null
                                    ) {
                                        // Same pattern as the history tab, for index 1.
                                        viewModel.selectedTab.value = 1
                                    }
                                    .padding(vertical = 0.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "收藏",
                                    color = if (selectedTab == 1) androidx.compose.ui.graphics.Color.Black else androidx.compose.ui.graphics.Color.Gray,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Normal
                                )
                            }

                            // 喜欢
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null
                                    ) {
                                        // Same pattern, for index 2.
                                        viewModel.selectedTab.value = 2
                                    }
                                    .padding(vertical = 0.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "喜欢",
                                    color = if (selectedTab == 2) androidx.compose.ui.graphics.Color.Black else androidx.compose.ui.graphics.Color.Gray,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Normal
                                )
                            }
                        }

                        // Tab内容区域
                        when (selectedTab) {
                            // Switching tabs removes the previous tab's composable from
                            // composition. Its remembered lists, page counters and throttle times
                            // are dropped, so it loads again from page 1 when it is selected
                            // again.
                            0 -> RecordTabContent(
                                navController = navController,
                                apiService = apiService,
                                shouldRefreshHistory = shouldRefreshHistory,
                                onRefreshComplete = { shouldRefreshHistory = false }
                            )
                            1 -> FavoriteTabContent(navController = navController, service = apiService)
                            2 -> LikeTabContent(controller = navController, service = apiService)
                        }
                    }
                }

                is ProfileUiState.Error -> {
                    // 错误状态
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = state.message,
                                color = androidx.compose.ui.graphics.Color.Red
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            // Retry calls loadUserData again; whatever state the view model
                            // publishes next replaces this error view.
                            NoRippleButton(
                                onClick = {
                                    viewModel.loadUserData()
                                }
                            ) {
                                Text("重试")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * 个人信息页头--使用UserSessionManager管理登录状态
 * */
@Composable
private fun ProfileHeader(onClick: () -> Unit) {
    /**
     * 格式化手机号（脱敏处理）
     */
    fun maskPhoneNumber(phone: String): String {
        // Keeps the first three and last four characters, so 12345678901 becomes 123****8901.
        // Strings shorter than 11 come back unchanged. Longer strings still keep only the last
        // four, so every character between is hidden behind exactly four stars.
        return if (phone.length >= 11) {
            val start = phone.substring(0, 3)
            val end = phone.substring(phone.length - 4)
            "$start****$end"
        } else phone
    }

    // 使用UserSessionManager管理登录态
    val loginState by UserSessionManager.loginState.collectAsState()
    val loginType by UserSessionManager.loginType.collectAsState()

    // 根据登录状态显示不同内容
    val isLoggedIn = loginState is LoginState.Success
    // isSmsVerifiedLogin and getPhoneNumber are plain calls, not observed state. They are
    // re-evaluated only when the header recomposes, for example when loginState, read just above,
    // changes.
    val isSmsVerified = UserSessionManager.isSmsVerifiedLogin()
    // Only an SMS-verified login shows a phone number; every other case, guest or not, shows the
    // 未登录 text.
    val displayText = if (isSmsVerified) {
        // 从SharedPreferences获取真实手机号，如果没有则显示默认文本
        val realPhoneNumber = SharedPreferencesHelper.getPhoneNumber()
        // An SMS login with no stored number falls back to the 已登录 text. This calls the local
        // maskPhoneNumber above, which shadows the file-level function of the same name.
        if (!realPhoneNumber.isNullOrEmpty()) {
            maskPhoneNumber(realPhoneNumber)
        } else {
            "已登录"
        }
    } else {
        val isGuest = UserSessionManager.isGuestLogin()
        if (isGuest) {
            "未登录" // 游客模式显示"未登录"
        } else {
            "未登录" // 未登录状态也显示"未登录"
        }
    }

    // The Box is 70 dp tall, but the avatar is 80 dp and shifted up 10 dp, so the avatar draws
    // past the Box's edges. The name column is padded 20 + 80 + 7 = 107 dp from where the avatar
    // starts, which leaves 27 dp after the 80 dp avatar.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(70.dp)
            .background(Color.White)
            .padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 0.dp)
    ) {
        // 圆形白底头像容器
        Box(
            modifier = Modifier
                .size(80.dp)
                .offset(y = (-10).dp) // 向上移动以突破露出顶部
                .clip(CircleShape)
                .background(Color.White)
        ) {
            // 显示头像
            Image(
                painter = painterResource(R.drawable.ic_launcher_round),
                contentDescription = "用户头像",
                modifier = Modifier
                    .size(80.dp)
                    .clip(CircleShape) // 确保圆形效果
            )
        }

        // 用户名区域，上移10dp；短信验证登录后不再响应点击
        Column(
            modifier = Modifier
                .offset(y = (-10).dp) // 整个Column上移10dp
                .noRippleClickable {
                    // isSmsVerified is the value captured at the last recomposition. Once it is
                    // true, taps on the name are swallowed.
                    if (!isSmsVerified) {
                        onClick()
                    }
                }
                .align(Alignment.CenterStart)
                .padding(start = 20.dp + 80.dp + 7.dp)
        ) {
            // 用户名
            Text(
                text = displayText,
                color = Color.Black, // 改为黑色字体
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * 获取脱敏后的手机号（用于显示）
 */
fun getMaskedPhoneNumber(): String {
    // A null stored number becomes an empty string, which the length check returns as is.
    val phone = SharedPreferencesHelper.getPhoneNumber() ?: ""
    return if (phone.length >= 11) {
        val start = phone.substring(0, 3)
        // For an 11-character number, substring(7) keeps the last four, the same as the header's
        // masker. For 12 characters it keeps five: 123456789012 becomes 123****89012.
        val end = phone.substring(7)  // 使用7，即从下标7开始到末尾
        "$start****$end"
    } else {
        phone
    }
}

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
    // The pull refresh callback below launches its reload in this scope, so the reload is
    // cancelled if the tab leaves composition.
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
                // The flag is set inside the coroutine and cleared after loadHistoryData returns,
                // so the indicator spins for the length of the read. loadHistoryData catches its
                // own exceptions, so the clearing line is still reached when the read fails.
                isRefreshing.value = true
                // loadingState is not set back to true here, so the grid stays on screen during a
                // pull refresh and only the indicator shows progress.
                loadHistoryData(context, apiService, videosState, loadingState)
                isRefreshing.value = false
            }
        }
    )

    // ========== 监听返回刷新 ==========
    LaunchedEffect(shouldRefreshHistory) {
        // The effect restarts each time the flag flips. A run with false does nothing. If the flag
        // is already true when this tab first enters composition, this effect and the initial load
        // below both call loadHistoryData.
        if (shouldRefreshHistory) {
            // 刷新数据
            loadHistoryData(context, apiService, videosState, loadingState)
            // 刷新完成后回调
            onRefreshComplete()
        }
    }

    // 首次加载
    LaunchedEffect(Unit) {
        // loadingState starts true, so the spinner shows until this first load ends.
        // loadHistoryData clears the flag in finally on success and failure alike.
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
            // Branch order matters: the spinner wins over the empty view, and the grid appears
            // only after loading ends with at least one video. pullRefresh listens through nested
            // scrolling, so the scrollable Column lets a drag over the spinner or the empty view
            // still start a refresh.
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
                // A failed first read also ends here, since loadHistoryData leaves the initial
                // empty list in place on error.
                videosState.value.isEmpty() -> {
                    // 空数据
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .weight(1f),
                        contentAlignment = Alignment.TopStart
                    ) {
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
                        // items() is given no keys, so cells are matched by position, and a reload
                        // that reorders entries rebinds cells by index.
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

// 历史记录单元格：点击打开详情页
@Composable
private fun LazyGridItemScope.VideoCardItem(video: Video, context: Context) =
    RecordTabItemContent(listOf(video), context)(this, 0)

// 带下拉刷新的点赞标签页
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun FavoriteTabContent(
    navController: NavController,
    service: ApiService
) {
    // Starts true and is cleared only by loadFavoriteData's finally block, so the first-load
    // spinner shows until the first login-triggered request ends.
    val isInitialLoading = remember { mutableStateOf(true) }
    // Guards load-more so only one next-page request runs at a time; favoriteGridContent also
    // shows the footer row while it is true.
    val isLoading = remember { mutableStateOf(false) }
    // One-based number of the last page requested; load-more increments it before fetching.
    val currentPage = remember { mutableStateOf(1) }
    // Set false once a page counts fewer than 10 books or fails; login reloads reset it to true.
    val hasMoreVideos = remember { mutableStateOf(true) }
    // Replaced on page 1 and appended on later pages by loadFavoriteData, always with a new list
    // instance so readers of the state see the change.
    val favoriteVideos = remember { mutableStateOf(emptyList<Video>()) }
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    // 【节流控制】最后一次调用点赞API的时间
    val lastFavoriteCallTime = remember { mutableStateOf(0L) }
    // One window shared by login reloads and load-more. It is measured from the start time of the
    // previous call, stored once that call finishes. With a call started at 5000 ms, a request at
    // 5800 ms is skipped and one at 6100 ms proceeds.
    val favoriteDebounceInterval = 1000L  // 1秒节流间隔

    // 下拉刷新状态
    val refreshing = remember { mutableStateOf(false) }
    // Reading refreshing.value during composition subscribes this composable, so the plain Boolean
    // handed to rememberPullRefreshState stays current.
    val isRefreshingState = isRefreshing(refreshing)

    // 下拉刷新回调
    val refreshHandler = remember(coroutineScope, service) {
        {
            // Remembered so the same lambda reaches rememberPullRefreshState across
            // recompositions, and rebuilt only if the scope or service changes. It captures the
            // MutableState holders rather than their values, so it always works on the current
            // list and page.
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
    // remember has no keys, so the first connection is kept for the tab's lifetime. The list and
    // loading flag are read through lambdas and stay current, while density stays as first
    // captured.
    val nestedScrollConnection = remember {
        NewLoadMoreNestedScrollConnection(
            density = density,
            videos = { favoriteVideos.value },
            isLoadingMore = { isLoading.value },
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
            onOverscrollProgress = { value -> setLoadProgress(loadProgress, value) }
        )
    }

    LaunchedEffect(isLoading.value, favoriteVideos.value) {
    }

    // 登录状态监听器：登录状态变化后刷新数据
    val loginState = UserSessionManager.loginState.collectAsState()

    // Keyed on the login value, so it runs at first composition and on every distinct login state.
    // isInitialLoading is not set back to true, so after a login change the old list stays visible
    // until the new page replaces it.
    LaunchedEffect(loginState.value) {
        Log.i(
            "like",
            "=====================loadFavoriteData=========loginState"
        )

        // 登录状态变化时，也应用API调用节流
        val currentTime = System.currentTimeMillis()
        // The first run always passes, because the stored time starts at 0.
        val timeSinceLastCall = currentTime - lastFavoriteCallTime.value

        // A strict > here and <= in onLoadMore both treat exactly 1000 ms as too soon. A skipped
        // login change is not retried, since this effect reruns only on the next change.
        if (timeSinceLastCall > favoriteDebounceInterval) {
            // The page is reset before the load, so a later load-more asks for page 2.
            currentPage.value = 1
            hasMoreVideos.value = true
            loadFavoriteData(service, favoriteVideos, isInitialLoading, 1)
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
        // The first-load spinner is checked before login, so a signed-out user also sees it until
        // the first request returns. Only then does the login prompt replace it.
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
                // isSmsVerifiedLogin is a plain call; this branch is re-evaluated only when the
                // tab recomposes, for example after loginState, read above, changes.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        modifier = Modifier.noRippleClickable {
                            // 跳转到登录页面
                            val intent = Intent(context, LoginActivity::class.java)
                            // Tapping anywhere in the prompt column opens LoginActivity.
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
                // Shown to an SMS-verified user whose favorites are empty, including when the
                // first load failed and left the initial empty list.
                EmptyStateView(
                    icon = R.drawable.ic_launcher_round,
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
                    // The connection is attached to the parent Box, so it receives the scroll
                    // events the grid passes up. Its callbacks are what call onLoadMore and write
                    // loadProgress.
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

/**
 * A plain reader; calling it during composition registers a read of refreshing, so a change
 * recomposes the caller.
 */
private fun isRefreshing(refreshing: MutableState<Boolean>): Boolean = refreshing.value

/**
 * Called from the scroll connection, outside composition. A value above zero makes
 * favoriteGridContent add the footer row.
 */
private fun setLoadProgress(progress: MutableState<Float>, value: Float) {
    progress.value = value
}

// 下拉刷新：重新加载第一页
private fun onRefresh(
    scope: CoroutineScope,
    currentPage: MutableState<Int>,
    hasMoreVideos: MutableState<Boolean>,
    lastFavoriteCallTime: MutableState<Long>,
    favoriteDebounceInterval: Long,
    service: ApiService,
    favoriteVideos: MutableState<List<Video>>,
    isInitialLoading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>
) {
    // Launches refreshFavorites in the tab's scope and returns at once. The shared holders are
    // passed through, so refreshFavorites works on the same list, page and throttle time the tab
    // reads.
    scope.launch {
        refreshFavorites(
            currentPage, hasMoreVideos, lastFavoriteCallTime, favoriteDebounceInterval,
            service, favoriteVideos, isInitialLoading, refreshing
        )
    }
}

// 上拉加载更多：下一页追加到列表，与登录刷新、下拉刷新共用节流时间
private fun onLoadMore(
    isLoading: MutableState<Boolean>,
    hasMoreVideos: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    currentPage: MutableState<Int>,
    favoriteVideos: MutableState<List<Video>>,
    lastFavoriteCallTime: MutableState<Long>,
    favoriteDebounceInterval: Long,
    service: ApiService,
    isInitialLoading: MutableState<Boolean>
) {
    // The time is taken before the guards, so the stored throttle time is when the request was
    // decided, not when it finished.
    val currentTime = System.currentTimeMillis()
    // Returns quietly while a page is loading or after a short page has ended the list.
    if (isLoading.value || !hasMoreVideos.value) return
    // With the last call recorded at 10000 ms, a request at 11000 ms (1000 <= 1000) is skipped and
    // one at 11001 ms proceeds.
    if (currentTime - lastFavoriteCallTime.value <= favoriteDebounceInterval) {
        Log.d("FavoriteTab", "跳过收藏API调用，距离上次调用时间：${currentTime - lastFavoriteCallTime.value}ms")
        return
    }
    // Set before launching, so a second scroll event that arrives before the coroutine starts is
    // already blocked.
    isLoading.value = true
    coroutineScope.launch {
        // The page advances even if the request fails. A failure returns 0, which also sets
        // hasMoreVideos false, so paging stops until a login reload resets it. The count is of
        // books, not added videos, so a page of 10 books with some lacking videos still keeps
        // paging on.
        currentPage.value += 1
        // 不足一页（10条）说明已到末尾，停止加载更多
        hasMoreVideos.value = loadFavoriteData(service, favoriteVideos, isInitialLoading, currentPage.value) >= 10
        // The start time captured above is stored only now, after the load.
        lastFavoriteCallTime.value = currentTime
        isLoading.value = false
    }
}

// 收藏网格：每项点击打开详情页，加载中或上拉时显示整行的加载更多
private fun favoriteGridContent(
    data: MutableState<List<Video>>,
    isLoading: MutableState<Boolean>,
    context: Context,
    progress: MutableState<Float>,
    lazyGridScope: LazyGridScope
) {
    // Reads the list once; every cell built in this pass indexes into this same snapshot.
    val videos = data.value
    // Cells are addressed by index with no stable keys; LikeGridItem receives the whole list and
    // the index.
    lazyGridScope.items(videos.size) { index -> LikeGridItem(index, videos, context) }
    // The footer shows while a page loads or while the scroll connection reports progress above
    // zero. maxLineSpan makes it fill the whole row of three.
    if (isLoading.value || progress.value > 0f) {
        lazyGridScope.item(span = { GridItemSpan(maxLineSpan) }) { LoadMoreFooterItem(isLoading) }
    }
}

/**
 * Same layout as the favorites tab, with its own flags and a 500 ms throttle. The throttle is
 * shared by pull refresh and login reloads, while load-more checks only its loading flag and
 * hasMoreData.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun LikeTabContent(
    controller: NavController,
    service: ApiService
) {
    // 状态管理
    val isLoading = remember { mutableStateOf(true) }
    // Guards the inline load-more handler and shows the full-width spinner row.
    val isLoadingMore = remember { mutableStateOf(false) }
    // One-based page counter, incremented before each next-page request.
    val currentPage = remember { mutableStateOf(1) }
    // Set false when a page returns fewer than 10 videos or fails; pull refresh and login reloads
    // reset it.
    val hasMoreData = remember { mutableStateOf(true) }
    // Replaced on page 1 and appended on later pages by loadLikedData.
    val likeVideos = remember { mutableStateOf<List<Video>>(emptyList()) }

    // 协程作用域和上下文
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // 添加防抖动，避免重复刷新
    val lastLikeApiCallTime = remember { mutableStateOf(0L) }
    // Pull refresh and login reloads store their call's start time here once the load ends. After
    // a refresh that began at 2000 ms, a pull at 2400 ms is ignored and one at 2500 ms proceeds.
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
                // A pull that comes too soon never sets refreshing, so the indicator is never put
                // into its refreshing state.
                Log.d("LikeTab", "刷新过于频繁，请稍后再试")
            } else {
                // 【步骤2】初始化刷新状态
                refreshing = true              // 显示刷新指示器
                // The page is reset before launching, so the next load-more asks for page 2.
                currentPage.value = 1          // 重置分页到第一页
                hasMoreData.value = true       // 重置"还有更多数据"标志

                // 【步骤3】启动协程执行网络刷新
                scope.launch {
                    // finally clears refreshing and records the time even if the coroutine is
                    // cancelled mid-load.
                    try {
                        // isLoading is passed only to be cleared, so the current grid stays
                        // visible while page 1 reloads.
                        loadLikedData(service, likeVideos, isLoading, 1)
                    } finally {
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
    // Captured once by the remembered connection below, so a later density change is not seen by
    // it.
    val density = LocalDensity.current

    // 滚动连接器：上拉时加载更多，并回传越界偏移
    val scrollResponse = remember {

        // Created once. Its callbacks reach the list and flags through their MutableState holders,
        // so they always see current values.
        NewLoadMoreNestedScrollConnection(
            density = density,
            videos = { likeVideos.value },
            isLoadingMore = { isLoadingMore.value },
            onLoadMore = {
                // 并发控制：如果正在加载中或没有更多数据，直接返回，不执行任何操作
                if (!isLoadingMore.value && hasMoreData.value) {
                    // Set synchronously before launching, so repeated scroll callbacks cannot
                    // start a second page.
                    isLoadingMore.value = true
                    scope.launch {
                        // After page 1, the first load-more asks for page 2. Seven results end
                        // paging because 7 < 10, and a failure returns 0, which also ends paging
                        // while currentPage stays advanced.
                        currentPage.value += 1
                        // 不足一页（10条）说明已到末尾，停止加载更多
                        hasMoreData.value = loadLikedData(service, likeVideos, isLoading, currentPage.value) >= 10
                        // Cleared after hasMoreData is updated, so the next scroll already sees
                        // whether more pages exist.
                        isLoadingMore.value = false
                    }
                }
            },
            onOverscrollProgress = { offset -> overscrollOffset = offset }
        )
    }

    LaunchedEffect(isLoadingMore.value, likeVideos.value) {
    }

    // 初始加载和登录状态变化时重新加载数据
    val loginState by UserSessionManager.loginState.collectAsState()
    // Keyed on loginState, this runs on first composition and on every login state change.
    LaunchedEffect(loginState) {
        // 检查距离上次API调用的时间间隔
        val currentTime = System.currentTimeMillis()
        // This uses <= while pull-to-refresh uses <. A login change within 500 ms of the last call
        // skips the reload entirely, because this effect re-runs only when loginState changes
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

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .pullRefresh(pullRefreshState)  // 添加此行才能全屏监听下拉事件
    ) {
        when {
            // isLoading starts true and is cleared by the first loadLikedData, so the spinner is
            // checked before the login prompt, as in the favorites tab.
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
            // A plain call, re-evaluated only when the tab recomposes, such as after loginState
            // changes.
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
                // An SMS-verified user with no likes, or whose first load failed, sees this view.
                if (likeVideos.value.isEmpty()) {
                    EmptyStateView(
                        icon = R.drawable.ic_launcher_round,
                        text = "暂无获赞"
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
                            // Each cell reads likeVideos.value again; LikeGridItem gets the whole
                            // list and the index, with no item keys.
                            items(likeVideos.value.size) { index ->
                                // 点击打开详情页
                                LikeGridItem(index, likeVideos.value, context)
                            }

                            // 加载更多指示器
                            if (isLoadingMore.value) {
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

// Grid cell that shows a video's cover, its episode count, its title and its episode index.
@Composable
internal fun MediaGridItem(
    isSingleVideo: Boolean = true,
    media: Video, onClick: () -> Unit
){
    // The whole column is one tap target, including cover, title and episode line.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp)
            .clickable { onClick() }
            .background(Color.White)
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .aspectRatio(0.75f)
                .background(Color.Gray)
        ) {
            // With isSingleVideo true, the cover comes from book_info and the title below from the
            // video itself; with false, both are swapped. A missing URL becomes an empty model
            // string.
            EnhancedGlideImage(
                model = if(isSingleVideo)  media.book_info?.cover_url ?: "" else media.cover_url ?: "",
                contentDescription = media.title ?: "",
                modifier =  Modifier.fillMaxSize(),
                scale = ContentScale.Crop,
            )

            // Uses book_info's video_total when book_info is present, otherwise totalNumber;
            // loadFavoriteData sets both from the same book.
            Text(
                text =  if(media.book_info != null) "全${media.book_info?.video_total}集" else  "全${media.totalNumber}集",
                color = Color.White,
                fontSize = 10.sp,
                modifier = Modifier
                    .offset(x = (-3).dp, y = 4.dp)
                    .align(Alignment.BottomEnd)
                    .padding(horizontal = 2.dp)
            )
        }

        // A missing title shows as empty text, clipped to one line.
        Text(
            text = if(isSingleVideo) media.title ?: "" else media.book_info?.title ?: "",
            color = Color.Black,
            fontSize = 13.sp,
            fontWeight = FontWeight.Normal,
            maxLines = 1,
            modifier = Modifier
                .padding(top = 4.dp)
                .fillMaxWidth()
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
        ) {
            // video_index is shown one-based, so index 0 reads 第1集.
            Text(
                text = "第${media.video_index + 1}集",
                lineHeight = 12.sp,
                color = Color.Gray,
                fontSize = 10.sp,
                modifier = Modifier
                    .padding(bottom = 4.dp)
                    .padding(horizontal = 0.dp)
                    .align(Alignment.TopStart)
            )
        }
    }
}

// icon is accepted by callers but not drawn
@Composable
private fun EmptyStateView(icon: Int, text: String, modifier: Modifier = Modifier) {
    // The caller's modifier is extended with fillMaxSize, so the view always takes all the space
    // it is given.
    Box(
        modifier = modifier.fillMaxSize().background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = text,
                color = Color.Gray,
                fontSize = 16.sp
            )
        }
    }
}

/**
 * Formats epoch milliseconds in the device's default time zone and locale. A new formatter is
 * built on each call, since SimpleDateFormat is not safe to share across threads.
 */
private fun formatTime(time: Long): String {
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    return format.format(Date(time))
}

/**
 * 加载历史数据
 */
suspend fun loadHistoryData(
    context: Context,
    apiService: ApiService,
    videosState: MutableState<List<Video>>,
    loadingState: MutableState<Boolean>
) {
    // Reads local history only; apiService is not called. On any exception the previous list is
    // kept and only the loading flag changes.
    try {
        // Whatever getLocalPlaybackHistory returns becomes the whole list the record tab shows,
        // since that tab has no paging.
        val historyVideos = getLocalPlaybackHistory(context);
        // 更新状态，使用新的列表实例
        videosState.value = ArrayList(historyVideos).toList()
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        // Clearing the flag on every path is what ends the record tab's first-load spinner.
        loadingState.value = false
    }
}

/**
 * 加载收藏数据，返回本页条数（失败为0）
 */
suspend fun loadFavoriteData(
    apiService: ApiService,
    videosState: MutableState<List<Video>>,
    loadingState: MutableState<Boolean>,
    page: Int = 1
): Int {
    try {
        // Asks for page page with a page size of 10; callers treat a count below 10 as the last
        // page.
        val requestFavorite = RequestFavorite(page, 10)
        val response = apiService.getFavoriteList(requestFavorite)
        
        // A nonzero code or missing data skips to return 0 without touching the list or showing a
        // toast.
        if (response.code == 0 && response.data != null) {
            val pageData = response.data
            val bookInfoList = pageData.data ?: emptyList()

            // 转换BookInfo为Video对象
            val newVideos = mutableListOf<Video>()
            // Every returned book is marked favorite in VideoInteractionStateManager, even one
            // that has no videos and is left out of the grid.
            bookInfoList.forEach { bookInfo ->
                VideoInteractionStateManager.updateCollectionFavoriteState(bookInfo.book_id, true)

                // Only a book's first video stands for it in the grid. That video takes the book's
                // title and total, the book itself as book_info, and is_favorite = true.
                if (bookInfo.video_list.size > 0) {
                    val firstVideo = bookInfo.video_list.first()
                    firstVideo.title = bookInfo.title ?: ""
                    firstVideo.totalNumber = bookInfo.video_total
                    firstVideo.book_info = bookInfo
                    firstVideo.is_favorite = true
                    newVideos.add(firstVideo)
                    // The book's video_list is emptied after the first video is taken, so the book
                    // held in firstVideo.book_info no longer carries its nested list.
                    bookInfo.video_list = emptyList()
                    // Runs over the whole newVideos list each time a book is added, syncing each
                    // video's is_like. For three books that is 1 + 2 + 3 = 6 updates.
                    newVideos.forEach { video ->
                        VideoInteractionStateManager.updateVideoLikeState(video.video_id.toString(), video.is_like)
                    }
                }
            }
            
            // 根据页码更新数据
            if (page == 1) {
                // Page 1 replaces the list. Later pages append with no duplicate check, so a page
                // fetched twice shows twice.
                videosState.value = newVideos
            } else {
                videosState.value = videosState.value + newVideos
            }
            // Returns the number of books on the page, not the number of videos added, and a book
            // without videos still counts toward the 10 that keeps paging on.
            return bookInfoList.size
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // A thrown error prints its trace, shows a toast and falls through to return 0.
        ToastUtil.show("加载收藏数据失败，请稍后重试")
    } finally {
        // Cleared on every path. FavoriteTabContent passes isInitialLoading, so every load clears
        // it, not only the first.
        loadingState.value = false
    }
    return 0
}

// Liked-videos loader, local playback history reader, phone number masker, state readers
// and recomposition wrappers of the profile screen's composables.
private suspend fun loadLikedData(
    apiService: ApiService,
    videosState: MutableState<List<Video>>,
    loadingState: MutableState<Boolean>,
    page: Int = 1
): Int {
    try {
        // Same request type and page size as favorites, against the like list.
        val response = apiService.getLikeList(RequestFavorite(page, 10))
        // A nonzero code or null data returns 0 and leaves the list unchanged.
        if (response.code == 0) {
            response.data?.let { pageData ->
                val newList = pageData.data ?: emptyList()
                // Each liked video is marked liked, its book's favorite flag is synced from
                // book_info (false when book_info is absent), and is_like is set on the object
                // itself.
                newList.forEach { video -> VideoInteractionStateManager.updateVideoLikeState(
                    video.video_id.toString(),
                    true
                )
                    VideoInteractionStateManager.updateCollectionFavoriteState(video.book_id.toString(),video.book_info?.is_favorite?:false)
                    video.is_like = true
                    Log.i("Mine","=========favorite===="+video.is_favorite)
                }
                // Page 1 replaces the list, and later pages append a new combined list.
                if (page == 1) {
                    videosState.value = newList
                } else {
                    videosState.value = videosState.value + newList // 确保不可变更新
                }
                // Returns the number of videos on this page; LikeTabContent ends paging when this
                // is below 10.
                return newList.size
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        ToastUtil.show("加载点赞数据失败，请稍后重试")
    } finally {
        // Clears the passed flag on every path; LikeTabContent passes its first-load flag.
        loadingState.value = false
    }
    return 0
}
suspend fun getLocalPlaybackHistory(context: Context): List<Video> {
        // 从本地缓存获取播放历史
        val playbackHistoryManager = PlaybackPauseHistoryManager.getInstance(context)
        // Asks PlaybackPauseHistoryManager for getPage(1, 200); the result is returned unchanged.
        return playbackHistoryManager.getPage(1, 200)
}

// 隐藏手机号中间四位
private fun maskPhoneNumber(phone: String): String {
    // Strings under 7 characters are returned unchanged.
    if (phone.length < 7) return phone
    // Replaces indices 3 to 6 with four stars, so 12345678901 becomes 123****8901. minOf keeps the
    // end in range, and the guard above already ensures a length of at least 7.
    return phone.replaceRange(3, minOf(7, phone.length), "****")
}

/**
 * Reads the current value; when called during composition this registers a read, so the caller
 * recomposes when the state changes.
 */
private fun mineScreenUiState(state: State<ProfileUiState>): ProfileUiState = state.value

private fun mineScreenLoginType(state: State<UserSessionManager.LoginType>): UserSessionManager.LoginType =
    state.value

/**
 * Same reader for the login state.
 */
private fun profileHeaderLoginState(state: State<LoginState>): LoginState = state.value

private fun profileHeaderLoginType(state: State<UserSessionManager.LoginType>): UserSessionManager.LoginType =
    state.value

/**
 * Forwards to EmptyStateView with an explicit modifier; the wrappers below likewise pass their
 * arguments straight through.
 */
@Composable
private fun showEmptyStateView(
    iconRes: Int,
    message: String,
    modifier: Modifier
) = EmptyStateView(iconRes, message, modifier)

@Composable
private fun showFavoriteTabContent(controller: NavController, service: ApiService) =
    FavoriteTabContent(controller, service)

@Composable
private fun showHistoryGridItem(video: Video, onClick: () -> Unit) =
    HistoryGridItem(video, onClick)

@Composable
private fun showLikeTabContent(controller: NavController, service: ApiService) =
    LikeTabContent(controller, service)

@Composable
private fun showMediaGridItem(isSingleVideo: Boolean, video: Video, onClick: () -> Unit) =
    MediaGridItem(isSingleVideo, video, onClick)

/**
 * The parameter names differ from MineScreen's, but the order matches, so the arguments map
 * positionally.
 */
@Composable
private fun showMineScreen(model: ProfileViewModel, controller: NavController, lifecycle: Lifecycle) =
    MineScreen(model, controller, lifecycle)

@Composable
private fun showNewLoadMoreItem(isLoading: Boolean, modifier: Modifier) =
    NewLoadMoreItem(isLoading, modifier)

@Composable
private fun showProfileHeader(onClick: () -> Unit) = ProfileHeader(onClick)

/**
 * Passes the refresh flag and its callback positionally, in RecordTabContent's declared order.
 */
@Composable
private fun showRecordTabContent(
    controller: NavController,
    service: ApiService,
    shouldRefreshHistory: Boolean,
    onRefreshComplete: () -> Unit
) = RecordTabContent(
    controller,
    service,
    shouldRefreshHistory,
    onRefreshComplete
)
