package com.selrivan.cyber_video_player.ui.page

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavController
import com.selrivan.cyber_video_player.ext.RememberLifecycleEvent
import com.selrivan.cyber_video_player.network.RetrofitClient
import com.selrivan.cyber_video_player.ui.activity.LoginActivity
import com.selrivan.cyber_video_player.ui.util.NoRippleButton
import com.selrivan.cyber_video_player.utils.ToastUtil
import com.selrivan.cyber_video_player.utils.UserSessionManager
import com.selrivan.cyber_video_player.viewmodel.ProfileViewModel

/**
 * Profile page driven by ProfileUiState. User data loads on first composition and again on every
 * emission of the login state or login type. The record tab is refreshed each time the fragment
 * lifecycle resumes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MineScreen(viewModel: ProfileViewModel, navController: NavController, fragmentLifecycle: Lifecycle) {
    val profileUiState by viewModel.uiState.collectAsState()
    // remember keeps the ViewModel's state object itself. Reads go through the delegate, so writes
    // to selectedTab.value from the tab clicks recompose this screen.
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
            // The flag goes back to false only through onRefreshed. If it were left true, the next
            // resume would write true over true, no recomposition would follow, and the history
            // would not reload.
            shouldRefreshHistory = true
        }
    }
    // Reading profileUiState inside derivedStateOf tracks the collected state, so these values
    // update when the ViewModel emits.
    val isSuccess by remember {
        derivedStateOf { profileUiState is ProfileUiState.Success }
    }
    val user by remember {
        derivedStateOf { (profileUiState as? ProfileUiState.Success)?.user }
    }
    // 加载用户数据的 LaunchedEffect 和监听器
    LaunchedEffect(Unit) {
        viewModel.loadUserData()
    }

    // 监听登录状态和登录方式变化
    LaunchedEffect(UserSessionManager.loginState) {
        // Every value collected here triggers a reload, including one equal to the previous value
        // if the flow re-emits it.
        UserSessionManager.loginState.collect {
            viewModel.loadUserData()
        }
    }

    // The key is the flow object itself, so the collector restarts only if UserSessionManager
    // hands out a different flow instance.
    LaunchedEffect(UserSessionManager.loginType) {
        // loginType is a StateFlow (collectAsState takes no initial value), so collecting it
        // delivers the current value first. This also loads on entry, not only on later changes.
        UserSessionManager.loginType.collect {
            viewModel.loadUserData()
        }
    }

    // Only start, top and end padding from the Scaffold are applied below. Both horizontal sides
    // are resolved as left to right, and the bottom inset is not used.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("我的") },
                actions = {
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
            // Later Box children draw above earlier ones, so this container sits beneath whatever
            // the current state renders.
            ToastUtil.ToastContainer()
            // Capturing the state in a val lets the Error branch smart-cast and read
            // state.message.
            when (val state = profileUiState) {
                is ProfileUiState.Loading -> {
                    // 加载状态
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = androidx.compose.ui.graphics.Color.Blue)
                        // While loading, a second container is centered with the spinner inside
                        // the inner Box.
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
                        // The login screen is started as a separate activity. On return, the page
                        // depends on UserSessionManager emitting a new login state or type to
                        // reload the profile.
                        ProfileHeader(
                            onLogin = {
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
                                        // Tab indices 0, 1 and 2 match the branches of the content
                                        // when below. Any other value shows the tab row with no
                                        // content.
                                        viewModel.selectedTab.value = 0
                                    }
                                    .padding(vertical = 0.dp),
                                contentAlignment = Alignment.Center
                            ) {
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
                            // refresh carries the resume flag. onRefreshed must clear it so the
                            // next ON_RESUME flips false to true again.
                            0 -> RecordTabContent(
                                controller = navController,
                                service = apiService,
                                refresh = shouldRefreshHistory,
                                onRefreshed = { shouldRefreshHistory = false }
                            )
                            // Favorite and like tabs get no refresh flag. Only the record tab
                            // reloads on resume.
                            1 -> FavoriteTabContent(controller = navController, service = apiService)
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
                            // Retry runs the same load as first composition. The screen leaves
                            // Error only when the ViewModel emits a new state.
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
