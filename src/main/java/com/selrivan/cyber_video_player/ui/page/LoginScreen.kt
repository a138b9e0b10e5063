/*
 * Runs phone-and-code sign-in in two steps held in rememberSaveable state. The phone step asks
 * UserSessionManager for a code, and the code step submits the phone and code to log in. Requests
 * run in the host lifecycle's coroutine scope. Their results come back only through the shared
 * loginState flow, which a LaunchedEffect reads to move to the code step, call onLoginSuccess, or
 * show an error toast. UserSessionManager's countdown gates both the get-code button and the
 * resend button.
 */
package com.selrivan.cyber_video_player.ui.page

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.coroutineScope
import androidx.navigation.NavController
import com.selrivan.cyber_video_player.utils.ToastUtil
import com.selrivan.cyber_video_player.utils.UserSessionManager
import com.selrivan.cyber_video_player.viewmodel.LoginState

// 角色 / Role: 登录页
// 功能 / Description: 手机号 + 短信验证码登录：输入手机号获取验证码（60秒后可重新获取），输入验证码登录
@Composable
fun LoginScreen(
    navController: NavController,
    onLoginSuccess: () -> Unit
) {
    val context = LocalContext.current
    // This scope belongs to the lifecycle owner, not to this composable, so a request still
    // running when the screen leaves composition continues until that lifecycle is destroyed.
    val scope = LocalLifecycleOwner.current.lifecycle.coroutineScope
    val loginState by UserSessionManager.loginState.collectAsState()
    val countdownSeconds by UserSessionManager.countdownSeconds.collectAsState()
    // rememberSaveable keeps the step, phone and code across configuration changes and saved-state
    // restoration.
    var step by rememberSaveable { mutableStateOf(LoginStep.PHONE_INPUT) }
    var phone by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    // Both action buttons read this flag, so they stay disabled while any request is in flight.
    val isLoading = loginState is LoginState.Loading

    // loginState 是全局的：任何已存的 token（游客的也算）都会让它为 Success，进入页面先重置
    LaunchedEffect(Unit) { UserSessionManager.resetLoginState() }

    // 游客登录、token 刷新也会写 loginState，所以按当前步骤和消息区分结果
    LaunchedEffect(loginState) {
        // Success is matched on its exact message text. If the wording changes where these states
        // are produced, the step change or the success callback stops firing.
        when (val state = loginState) {
            is LoginState.Success ->
                if (step == LoginStep.PHONE_INPUT && state.message == "验证码已发送") {
                    // Only a 验证码已发送 success that arrives during the phone step moves the screen
                    // on. The same message on the code step, such as after a resend, leaves the
                    // step unchanged.
                    step = LoginStep.CODE_INPUT
                } else if (step == LoginStep.CODE_INPUT && state.message == "登录成功" &&
                    UserSessionManager.isSmsVerifiedLogin()
                ) {
                    // A 登录成功 on the code step still ends the screen only if isSmsVerifiedLogin
                    // also returns true.
                    onLoginSuccess()
                }
            is LoginState.Error -> ToastUtil.show(state.error)
            else -> Unit
        }
    }

    // One lambda serves both the first request and the resend button. It always sends the phone
    // kept from the first step.
    val requestCode = { UserSessionManager.getVerificationCode(phone, scope) }

    Box(Modifier.fillMaxSize().background(Color.White).statusBarsPadding()) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp)) {
            // On the code step, back returns to phone entry and keeps the typed code and the
            // countdown. On the phone step it finishes the host when that is an Activity.
            IconButton(onClick = {
                if (step == LoginStep.CODE_INPUT) step = LoginStep.PHONE_INPUT
                else (context as? Activity)?.finish()
            }) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
            }
            Spacer(Modifier.height(24.dp))
            Text(
                text = if (step == LoginStep.PHONE_INPUT) "手机号登录" else "输入验证码",
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(24.dp))
            if (step == LoginStep.PHONE_INPUT) {
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it.filter(Char::isDigit).take(11) },
                    placeholder = { Text("请输入手机号") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(24.dp))
                Button(
                    onClick = requestCode,
                    enabled = !isLoading && countdownSeconds == 0,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // While the countdown runs, the label shows the seconds left, for example 42s.
                    Text(if (countdownSeconds > 0) "${countdownSeconds}s" else "获取验证码")
                }
            } else {
                Text("验证码已发送至 $phone", color = Color.Gray)
                Spacer(Modifier.height(16.dp))
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit) },
                    placeholder = { Text("请输入验证码") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth()
                )
                TextButton(onClick = requestCode, enabled = !isLoading && countdownSeconds == 0) {
                    Text(if (countdownSeconds > 0) "${countdownSeconds}s" else "重新获取")
                }
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = { UserSessionManager.performSmsLogin(phone, code, scope) },
                    enabled = !isLoading && code.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("登录")
                }
            }
        }
        // Hosts ToastUtil's container in a box centered over the form.
        Box(Modifier.align(Alignment.Center)) { ToastUtil.ToastContainer() }
    }
}
