/*
 * Shows a scrollable, read-only list of the third-party SDKs the app shares data with, built as
 * one styled AnnotatedString. The activity only sets ThirdPartySharingListScreen as its Compose
 * content. Each policy link is wrapped in a URL string annotation. A tap on the ClickableText maps
 * the character offset back to that annotation and opens the address with an ACTION_VIEW intent.
 * The top bar's back action finishes the hosting activity through the composition's context.
 */
package com.selrivan.cyber_video_player.ui.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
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
 * Unlike the other activities, this one extends ComponentActivity and uses the setContent
 * extension, so no ComposeView or setupImmersiveMode call is involved.
 */
class ThirdPartySharingListActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The screen's back button casts LocalContext to Activity before finishing it. If the
            // context is not an Activity, back does nothing.
            ThirdPartySharingListScreen()
        }
    }
}

// 展示第三方SDK的信息共享清单
@Composable
fun ThirdPartySharingListScreen() {
    // 获取当前上下文，用于跳转链接和关闭页面
    val context = LocalContext.current
    // 滚动状态：让长文本可滚动，避免内容被截断
    val scroll = rememberScrollState()

    // 用AnnotatedString构建富文本：支持不同样式（颜色/字体/链接）
    val content = buildAnnotatedString {
        // 定义标题样式：黑色、17sp、加粗（核心栏目标题样式）
        val heading = SpanStyle(color = Color.Black, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        val subHeading = SpanStyle(color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // 定义正文样式：黑色、15sp（常规信息文本）
        val body = SpanStyle(color = Color.Black, fontSize = 15.sp)
        // 定义链接样式：蓝色、15sp（可点击的URL样式）
        val link = SpanStyle(color = Color.Blue, fontSize = 15.sp)

        // 栏目一：友盟统计与设备服务
        withStyle(heading) { append("一、友盟统计与设备服务") }
        // The newline after each heading is appended outside any withStyle block, so it carries
        // only the text's base style.
        append("\n")
        withStyle(body) {
            append("提供方：友盟同欣（UMeng）\n")
            append("接入组件：UMCommon、UMDevice 等\n")
            append("收集信息：设备标识符（如 IDFA/IDFV/DeviceID）、设备型号、系统版本、网络类型、应用启动/崩溃日志、匿名化统计事件等\n")
            append("使用目的：统计分析、崩溃排查、产品功能优化\n")
            append("处理方式：按照最小必要原则，匿名化/去标识化统计；不用于个性化广告投放\n")
        }
        // The label stays outside the annotation, so tapping "隐私政策：" opens nothing.
        withStyle(body) { append("隐私政策：") }
        // 标记可点击链接：存储URL到注解中
        pushStringAnnotation(tag = "URL", annotation = "https://www.umeng.com/page/policy")
        // A tap on any character of this link gives an offset inside the annotated range.
        // getStringAnnotations(start = offset, end = offset) then returns this annotation, and its
        // item is the URL that gets opened.
        withStyle(link) { append("https://www.umeng.com/page/policy") }
        // pop() closes the URL annotation so it covers only the link text. Without it, the
        // following text would also carry the annotation and open the same page.
        pop()
        append("\n\n")

        // 栏目二：腾讯视频播放器SDK
        withStyle(heading) { append("二、腾讯视频播放器 SDK") }
        append("\n")
        withStyle(body) {
            append("提供方：深圳市腾讯计算机系统有限公司\n")
            append("接入组件：TXLiteAVSDK_Player（播放内核）\n")
            append("收集信息：必要的设备与网络信息（如设备型号、系统版本、网络状态）、播放 URL 与错误码、性能指标（首帧时延、卡顿率）等\n")
            append("使用目的：实现视频解码与播放、播放质量监测与问题定位\n")
            append("处理方式：仅用于音视频播放与质量保障，不用于用户画像\n")
        }
        withStyle(body) { append("隐私政策：") }
        // Same pattern as the first section: the annotation value equals the visible text, so the
        // page opened is the one shown.
        pushStringAnnotation(tag = "URL", annotation = "https://cloud.tencent.com/document/product/881/65679")
        withStyle(link) { append("https://cloud.tencent.com/document/product/881/65679") }
        pop()
        append("\n\n")

        // 栏目三：通用约定
        withStyle(heading) { append("三、共享与委托的共通规则") }
        append("\n")
        withStyle(body) {
            append("我们仅在为实现相应功能所必需的范围内与上述第三方共享相关信息，并与其签署数据处理协议，约定其安全义务与用途限制。你可通过其官网了解详细的处理规则。")
        }
    }

    // 页面脚手架：从这里开始构建页面结构（顶部栏 + 内容区域）
    Scaffold(
        topBar = {
            // 使用项目统一的居中顶部栏，提供返回按钮和标题
            CenteredTopAppBar(
                title = "第三方信息共享清单",
                onBackClick = {
                    // 点击返回按钮触发的操作：关闭当前页面
                    (context as? Activity)?.finish()
                },
                containerColor = Color.White,
                contentColor = Color.Black
            )
        }
    ) { innerPadding ->
        // 内容区域：放置可点击的富文本，使用可滚动容器
        ClickableText(
            text = content,
            modifier = Modifier
                .fillMaxSize() // 填充可用空间
                .padding(innerPadding) // 应用脚手架内边距
                .padding(16.dp) // 额外内边距，提升可读性
                .verticalScroll(scroll), // 开启垂直滚动
            // 点击任意位置时，检查并处理注解（此处专注于URL）
            onClick = { offset ->
                // 查找当前点击位置是否存在"URL"注解
                content.getStringAnnotations(tag = "URL", start = offset, end = offset)
                    .firstOrNull()
                    ?.let { annotation ->
                        // 使用Intent.ACTION_VIEW打开URL
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(annotation.item)))
                    }
            }
        )
    }
}
