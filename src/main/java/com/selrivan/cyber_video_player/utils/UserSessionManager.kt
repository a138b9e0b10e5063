/*
 * Holds the app's login session as a single shared object: the user token, the login type and a
 * login-state flow that screens can observe. On first use it restores the token and type from
 * SharedPreferencesHelper. Guest and SMS logins collect LoginService flows in the caller's
 * lifecycle scope, and responses pass through handleLoginResponse, which stores the token and
 * publishes it. Requesting a verification code starts a 60-second countdown that runs on
 * GlobalScope, independent of the caller. Logout and the sync methods write the flows directly,
 * and guest logins and logout also clear VideoInteractionStateManager.
 */
package com.selrivan.cyber_video_player.utils

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import com.selrivan.App
import com.selrivan.cyber_video_player.manager.VideoInteractionStateManager
import com.selrivan.cyber_video_player.network.LoginResponse
import com.selrivan.cyber_video_player.network.LoginService
import com.selrivan.cyber_video_player.viewmodel.LoginState
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 用户会话管理器
 * 统一管理登录状态、倒计时等业务逻辑
 */
object UserSessionManager {
    /**
     * Cached device id, filled lazily by getDeviceId.
     */
    private var _deviceId: String? = null
    
    // Flow状态管理
    private val _loginState = MutableStateFlow<LoginState>(LoginState.Idle)
    /**
     * Read-only view; login, code and refresh operations set Loading before launching and Success
     * or Error when they finish, while logout and reset return it to Idle.
     */
    val loginState: StateFlow<LoginState> = _loginState
    
    private val _userToken = MutableStateFlow<String?>(null)
    /**
     * isLoggedIn treats any non-null value here as logged in.
     */
    val userToken: StateFlow<String?> = _userToken
    
    // 倒计时相关
    private var countdownTimer: Job? = null
    
    private val _loginType = MutableStateFlow<LoginType?>(null)
    val loginType: StateFlow<LoginType?> = _loginType
    
    /**
     * Seconds left on the code-resend countdown, 0 when no countdown runs.
     */
    private val _countdownSeconds = MutableStateFlow(0)
    val countdownSeconds: StateFlow<Int> = _countdownSeconds
    
    // 服务实例
    private val loginService = LoginService()

    /**
     * Read once in init and never written in this object, so isCurrentLogin reports the stored
     * flag as it was at startup, whatever login or logout happens later.
     */
    private  var  isLogin:Boolean= false
    
    /**
     * Runs on the first access to the object.
     */
    init {
        // 初始化时从SharedPreferences读取用户信息
        _userToken.value = SharedPreferencesHelper.getToken()
        val loginTypeStr = SharedPreferencesHelper.getLoginType()
        if (loginTypeStr != null) {
            try {
                // valueOf throws IllegalArgumentException for a stored name that is not a
                // LoginType constant, so loginType then stays null.
                _loginType.value = LoginType.valueOf(loginTypeStr)
            } catch (e: IllegalArgumentException) {
                // 枚举值无效时忽略
            }
        }
        isLogin=SharedPreferencesHelper.getIsLogin()
        // Only the token decides the restored state; the login type may still be null here.
        if (_userToken.value != null) {
            _loginState.value = LoginState.Success("已登录")
        }
    }
    
    fun getDeviceId(): String {
        // The cache is refilled whenever it is null or empty, so an empty id is fetched again on
        // the next call.
        if (_deviceId.isNullOrEmpty()) {
            _deviceId = DeviceIdHelper.getDeviceId()
        }
        return _deviceId!!
    }
    
    /**
     * 执行游客登录
     */
    fun performGuestLogin(lifecycleScope: LifecycleCoroutineScope) {
        _loginState.value = LoginState.Loading
        lifecycleScope.launch {
            try {
                // Every emission is handled: null becomes an error, and non-null still has its
                // token checked in handleLoginResponse.
                loginService.guestLogin().collect { loginResponse ->
                    if(loginResponse != null) {
                        handleLoginResponse(loginResponse, LoginType.GUEST)
                    } else {
                        _loginState.value = LoginState.Error("游客登录失败")
                    }
                }
            } catch (e: Exception) {
                // Any failure gets a fixed network message, while the SMS path shows the
                // exception's own message.
                _loginState.value = LoginState.Error("网络连接异常，请检查网络设置")
            }
        }
    }
    
    /**
     * 执行短信登录
     */
    fun performSmsLogin(phoneNumber: String, code: String, lifecycleScope: LifecycleCoroutineScope) {
        _loginState.value = LoginState.Loading
        lifecycleScope.launch {
            try {
                loginService.smsLogin(phoneNumber, code).collect { loginResponse ->
                    if(loginResponse != null){
                        // 保存手机号到共享偏好
                        SharedPreferencesHelper.savePhone(phoneNumber)
                        handleLoginResponse(loginResponse, LoginType.SMS_VERIFY)
                    } else {
                        _loginState.value = LoginState.Error("登录失败")
                    }
                }
            } catch (e: Exception) {
                _loginState.value = LoginState.Error(e.message ?: "登录失败")
            }
        }
    }
    
    /**
     * 获取验证码
     */
    fun getVerificationCode(phoneNumber: String, lifecycleScope: LifecycleCoroutineScope) {
        _loginState.value = LoginState.Loading
        lifecycleScope.launch {
            try {
                // The emitted value is ignored; each emission counts as sent and restarts the
                // countdown.
                loginService.getVerificationCode(phoneNumber).collect {
                    _loginState.value = LoginState.Success("验证码已发送")
                    startCountdown()
                }
            } catch (e: Exception) {
                _loginState.value = LoginState.Error(e.message ?: "获取验证码失败")
            }
        }
    }
    
    /**
     * 开始倒计时
     */
    private fun startCountdown() {
        // Cancelling first keeps a single ticking job; two jobs would take 2 seconds off per
        // second.
        countdownTimer?.cancel()
        _countdownSeconds.value = 60
        
        // On GlobalScope the countdown outlives the calling screen. Only resetLoginState or the
        // next startCountdown stops it early, and from 60 it reaches 0 after about 60 one-second
        // steps.
        countdownTimer = GlobalScope.launch {
            while (_countdownSeconds.value > 0) {
                delay(1000)
                _countdownSeconds.value -= 1
            }
        }
    }
    
    /**
     * 处理登录响应
     */
    private fun handleLoginResponse(
        response: LoginResponse,
        loginType: LoginType
    ) {
       val token= response.token
        // A null or empty token, such as "", is reported as failure, and nothing is stored.
        if (token != null && token.isNotEmpty()) {
            SharedPreferencesHelper.saveToken(token)
            // A missing refresh_token is saved as an empty string, so refreshToken later reports
            // that no refresh token exists.
            SharedPreferencesHelper.saveRefreshToken(response.refresh_token ?: "")
            SharedPreferencesHelper.saveLoginType(loginType.name)
            _userToken.value = token
            _loginType.value = loginType
            _loginState.value = LoginState.Success("登录成功")
            // Only guest logins clear the interaction states; SMS logins keep them.
            if(loginType==LoginType.GUEST){
                VideoInteractionStateManager.clearAllStates()
            }
        } else {
            _loginState.value = LoginState.Error("登录失败")
        }
    }
    
    /**
     * 退出登录
     */
    fun logout() {
        // The countdown is left running, and the login type is not removed from preferences by
        // this method.
        SharedPreferencesHelper.clearToken()
        _userToken.value = null
        _loginType.value = null
        _loginState.value = LoginState.Idle
        VideoInteractionStateManager.clearAllStates()
    }
    
    /**
     * 同步游客登录状态
     */
    fun syncGuestLoginState(token: String) {
        // This only updates the in-memory flows. Unlike handleLoginResponse, it saves nothing to
        // preferences.
        _userToken.value = token
        _loginType.value = LoginType.GUEST
        _loginState.value = LoginState.Success("游客登录成功")
        VideoInteractionStateManager.clearAllStates()
    }
    
    /**
     * 同步用户登录状态
     */
    fun syncUserLoginState(token: String) {
        // Unlike syncGuestLoginState, this keeps the video interaction states.
        _userToken.value = token
        _loginType.value = LoginType.SMS_VERIFY
        _loginState.value = LoginState.Success("用户登录成功")
    }
    
    /**
     * 判断是否为手机验证登录用户
     * @return true表示是手机验证登录用户，false表示是游客用户或未登录
     */
    fun isSmsVerifiedLogin(): Boolean {
        // False when loginType is null, which covers the logged-out state.
        return _loginType.value == LoginType.SMS_VERIFY
    }

    fun isLoggedIn(): Boolean {
        val token = userToken.value
        return token != null
    }
    /**是否为游客登录*/
    fun isGuestLogin(): Boolean {
        // Also false when loginType is null.
        return loginType.value == LoginType.GUEST
    }

    /**
     * 重置登录状态
     */
    fun resetLoginState() {
        // Token and login type are untouched; only the status flow and countdown are reset.
        _loginState.value = LoginState.Idle
        countdownTimer?.cancel()
        _countdownSeconds.value = 0
    }
    
    /**
     * 手动刷新token
     */
    fun refreshToken(lifecycleScope: LifecycleCoroutineScope) {
        _loginState.value = LoginState.Loading
        lifecycleScope.launch {
            try {
                // The stored refresh token is only checked for presence. loginService.refreshToken
                // takes no argument.
                val currentRefreshToken = SharedPreferencesHelper.getRefreshToken()
                if (currentRefreshToken.isNullOrEmpty()) {
                    _loginState.value = LoginState.Error("没有刷新token")
                    return@launch
                }
                // This is a direct suspending call that returns one result, not a flow to collect.
                val response = loginService.refreshToken()
                response.let { result ->
                    if (result.code == 0 || result.code == 200) {
                        if (result.data?.token != null && result.data.token.isNotEmpty()) {
                            // 保存新的token
                            SharedPreferencesHelper.saveToken(result.data.token)
                            
                            // 如果有新的refresh_token，也保存
                            if (result.data.refresh_token != null) {
                                // When no new refresh token comes back, the previously stored one
                                // stays in place.
                                SharedPreferencesHelper.saveRefreshToken(result.data.refresh_token)
                            }
                            
                            // 更新状态
                            _userToken.value = result.data.token
                            _loginState.value = LoginState.Success("Token刷新成功")
                        } else {
                            _loginState.value = LoginState.Error("Token刷新失败，返回数据无效")
                        }
                    } else {
                        _loginState.value = LoginState.Error(result.msg ?: "Token刷新失败")
                    }
                }
            } catch (e: Exception) {
                _loginState.value = LoginState.Error(e.message ?: "Token刷新失败")
            }
        }
    }
    
    private fun getAppContext(): Context {
        return App.instance.applicationContext
    }
    
    /**
     * 用户登录类型
     */
    enum class LoginType {
        GUEST,          // 游客登录
        SMS_VERIFY      // 手机验证
    }

    /** 获取当前是否登录状态*/
    fun isCurrentLogin():Boolean {
        // Returns the flag read in init, not the value of userToken.
        return isLogin
    }
}
