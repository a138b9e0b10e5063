package com.selrivan.cyber_video_player.ui.page

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrivan.cyber_video_player.R
import com.selrivan.cyber_video_player.ui.util.noRippleClickable
import com.selrivan.cyber_video_player.utils.SharedPreferencesHelper
import com.selrivan.cyber_video_player.utils.UserSessionManager
import com.selrivan.cyber_video_player.viewmodel.LoginState

/**
 * 个人信息页头--使用UserSessionManager管理登录状态
 * */
@Composable
private fun ProfileHeader(onClick: () -> Unit) {
    /**
     * 格式化手机号（脱敏处理）
     */
    fun maskPhoneNumber(phone: String): String {
        // Numbers shorter than 11 characters are returned unmasked, e.g. "12345" stays "12345".
        return if (phone.length >= 11) {
            val start = phone.substring(0, 3)
            // Keeps the first 3 and last 4 characters whatever the length, e.g. "13800001234"
            // becomes "138****1234".
            val end = phone.substring(phone.length - 4)
            "$start****$end"
        } else phone
    }

    // 使用UserSessionManager管理登录态
    val loginState by UserSessionManager.loginState.collectAsState()
    val loginType by UserSessionManager.loginType.collectAsState()

    // 根据登录状态显示不同内容
    val isLoggedIn = loginState is LoginState.Success
    // True only for an SMS-verified login. It decides both the text shown and whether taps are
    // forwarded.
    val phoneNum = UserSessionManager.isSmsVerifiedLogin()
    val displayText = if (phoneNum) {
        // 从SharedPreferences获取真实手机号，如果没有则显示默认文本
        val realPhoneNumber = SharedPreferencesHelper.getPhoneNumber()
        // Null or empty stored numbers fall back to a fixed logged-in label.
        if (!realPhoneNumber.isNullOrEmpty()) {
            maskPhoneNumber(realPhoneNumber)
        } else {
            "已登录"
        }
    } else {
        // Guest and logged-out states both show the same text.
        val isGuest = UserSessionManager.isGuestLogin()
        if (isGuest) {
            "未登录" // 游客模式显示"未登录"
        } else {
            "未登录" // 未登录状态也显示"未登录"
        }
    }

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
                    // The click area includes the 107dp start padding, so taps over the avatar
                    // also land here. Once SMS-verified, taps are ignored.
                    if (!phoneNum) {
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
    // A missing number becomes "", so the result is "".
    val phone = SharedPreferencesHelper.getPhoneNumber() ?: ""
    return if (phone.length >= 11) {
        val start = phone.substring(0, 3)
        // Everything from index 7 onward is kept, so a 12-character number shows 5 trailing
        // digits.
        val end = phone.substring(7)  // 使用7，即从下标7开始到末尾
        "$start****$end"
    } else {
        phone
    }
}
