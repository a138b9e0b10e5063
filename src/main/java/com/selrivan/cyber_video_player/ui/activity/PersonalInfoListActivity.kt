/*
 * Shows a fixed, scrollable list of the personal information the app collects, rendered as one
 * styled AnnotatedString. The activity only sets PersonalInfoListScreen as its content. The
 * composable assembles the text with two local helpers and three span styles, then renders it
 * under a centered top bar whose back action finishes the hosting activity. The scroll position is
 * kept by rememberScrollState.
 */
package com.selrivan.cyber_video_player.ui.activity

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrivan.cyber_video_player.ui.page.CenteredTopAppBar

/**
 * 个人信息列表Activity
 * 使用Compose实现
 */
class PersonalInfoListActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContent {
            PersonalInfoListScreen()
        }
    }
}

/**
 * Takes no parameters and all content is hard-coded. The back button only works when LocalContext
 * is an Activity; otherwise a tap does nothing.
 */
@Composable
fun PersonalInfoListScreen() {
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    // This block is not wrapped in remember, so it re-runs on each recomposition, producing the
    // same text every time.
    val annotatedString = buildAnnotatedString {
        // Appends one styled line. The trailing newline sits outside the style span, so it gets
        // default styling.
        fun appendText(s: String, style: SpanStyle) {
            withStyle(style) {
                append(s)
            }
            append("\n")
        }

        // Unlike appendText, the bullet, the text and the newline all sit inside the span; for
        // example, "• 查询…\n" is entirely bodyStyle.
        fun appendBulletItem(s: String, style: SpanStyle) {
            withStyle(style) {
                append("• ")
                append(s)
                append("\n")
            }
        }

        // Three levels: section titles are 17sp bold, subtitles 16sp bold, and body bullets 15sp
        // dark gray.
        val sectionTitleStyle = SpanStyle(
            color = Color.Black,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
        val subTitleStyle = SpanStyle(
            color = Color.Black,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        val bodyStyle = SpanStyle(
            color = Color.DarkGray,
            fontSize = 15.sp
        )
        appendText("一、我们收集的个人信息类型与用途", sectionTitleStyle)
        appendText("1. 账户注册与登录", subTitleStyle); appendBulletItem("必要信息：手机号码、短信验证码（一次性）", bodyStyle)
        appendBulletItem("用途：创建账户、登录验证、保障账号安全", bodyStyle)
        appendBulletItem("说明：验证码仅用于本次校验，不做长期保存", bodyStyle);
        // Each bullet already ends with a newline, so this bare newline leaves a blank line
        // between groups.
        append("\n")

        appendText("2. 使用过程产生的信息", subTitleStyle); appendBulletItem(
            "设备信息：设备型号、系统版本、设备标识符（DeviceID）",
            bodyStyle
        )
        appendBulletItem("日志信息：操作记录、崩溃日志、网络请求状态", bodyStyle)
        appendBulletItem("用途：保障产品功能运行、问题定位与性能优化", bodyStyle);
        append("\n")

        appendText("3. 内容浏览与互动信息", subTitleStyle); appendBulletItem(
            "浏览记录：观看历史、搜索关键词（仅用于本地与服务优化）",
            bodyStyle
        )
        appendBulletItem("互动信息：点赞、收藏、关注等操作记录", bodyStyle)
        appendBulletItem("用途：为你提供历史记录、个性化推荐与统计分析", bodyStyle);
        append("\n")

        appendText("二、信息的存储与保护", sectionTitleStyle); appendBulletItem(
            "存储地域：依法在境内存储（法律法规另有规定的除外）",
            bodyStyle
        )
        appendBulletItem(
            "存储期限：为实现目的所必需的最短期间；账号注销或超期后删除或匿名化处理",

            bodyStyle
        )
        appendBulletItem(
            "安全措施：访问控制、加密传输/存储、最小化授权与安全审计",
            bodyStyle
        );
        append("\n")

        appendText("三、对外共享与委托处理", sectionTitleStyle); appendBulletItem(
            "仅在必要时与服务提供商共享，例如短信服务（发送验证码）、统计分析与崩溃监控",
            bodyStyle
        )
        appendBulletItem(
            "我们会与第三方签署严格的数据保护协议，限定其仅为实现目的而使用数据",

            bodyStyle
        )
        appendBulletItem("详见《第三方信息共享清单》", bodyStyle);
        append("\n")

        appendText("四、你的权利", sectionTitleStyle); appendBulletItem(
            "查询、更正与删除个人信息",
            bodyStyle
        )
        appendBulletItem(
            "撤回授权同意：你可以在系统设置或应用内关闭相关权限（可能影响部分功能）",
            bodyStyle
        )
        appendBulletItem("注销账号：在设置-账户与安全中可发起账号注销", bodyStyle);
        append("\n")

        // The final section adds no bare newline, so the text ends on the last bullet's own
        // newline.
        appendText("五、未成年人保护", sectionTitleStyle); appendBulletItem(
            "我们重视未成年人保护，提供青少年模式以协助家长进行内容管理",
            bodyStyle
        )
    }
    Scaffold(
        topBar = {
            CenteredTopAppBar(
                title = "个人信息收集清单",
                onBackClick = remember(context) {
                    {
                        (context as? Activity)?.finish()
                    }
                },
                containerColor = Color.White,
                contentColor = Color.Black
            )
        },
        content = { innerPadding ->
            BasicText(
                text = annotatedString,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(16.dp)
                    .verticalScroll(scrollState)
            )
        }
    )
}
