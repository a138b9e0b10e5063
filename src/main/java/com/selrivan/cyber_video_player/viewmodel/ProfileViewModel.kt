/*
 * Supplies profile data to the UI as a StateFlow that starts in Loading and is only ever set to
 * Success afterwards. On creation it loads user data once, then collects the session's login state
 * and reloads on every emission. Each load asks for real user data only for SMS-verified sessions.
 * Guests, signed-out users, a null result and any exception all get test data instead.
 */
package com.selrivan.cyber_video_player.viewmodel

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.selrivan.cyber_video_player.network.UserRepository
import com.selrivan.cyber_video_player.ui.page.ProfileUiState
import com.selrivan.cyber_video_player.utils.UserSessionManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val userRepository: UserRepository
) : ViewModel() {
    
    /**
     * Only this class can write the state, because the mutable flow is private; the UI reads it
     * through uiState.
     */
    private val _uiState = MutableStateFlow<ProfileUiState>(ProfileUiState.Loading)
    val uiState: StateFlow<ProfileUiState> = _uiState
    
    // 当前选中的功能模块索引
    val selectedTab = mutableStateOf(0)
    
    init {
        loadUserData()
        
        // 监听登录状态变化，当用户登录/登出时刷新数据
        observeLoginState()
    }
    
    /**
     * 监听登录状态变化
     * 当用户登录或登出时，自动刷新用户信息
     */
    private fun observeLoginState() {
        viewModelScope.launch {
            // collectLatest would cancel a running block when a new value arrives, but
            // loadUserData starts its own coroutine, so earlier loads keep running and may finish
            // after later ones.
            UserSessionManager.loginState.collectLatest {
                // 登录状态变化时刷新用户数据
                loadUserData()
            }
        }
    }
    
    /**
     * 加载用户数据
     */
    fun loadUserData() {
        viewModelScope.launch {
            try {
                // 检查用户登录类型
                val userInfo = when {
                    // 短信验证码登录：获取真实用户数据
                    UserSessionManager.isSmsVerifiedLogin() -> {
                        // A null result from getUserInfo falls back to test data rather than to an
                        // error state.
                        userRepository.getUserInfo() ?: userRepository.getTestUserInfo()
                    }
                    // 游客登录：使用测试用户数据
                    UserSessionManager.isGuestLogin() -> {
                        userRepository.getTestUserInfo()
                    }
                    // 未登录：使用测试用户数据
                    else -> {
                        userRepository.getTestUserInfo()
                    }
                }
                
                // 加载成功，显示用户数据
                _uiState.value = ProfileUiState.Success(userInfo)
            } catch (e: Exception) {
                // 出错时使用测试用户数据
                val testUserInfo = userRepository.getTestUserInfo()
                // Failures reach the UI as a successful load of test data, so the UI cannot tell
                // them apart from real data.
                _uiState.value = ProfileUiState.Success(testUserInfo)
            }
        }
    }
}
