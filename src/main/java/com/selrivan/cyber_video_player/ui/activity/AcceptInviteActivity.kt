/*
 * Shows the invite-acceptance Compose screen. It reads an optional PREFILL_CODE extra and derives
 * a code only when that text starts with the 【地瓜故事】 prefix. The raw extra is passed through
 * unchanged.
 */
package com.selrivan.cyber_video_player.ui.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * 接受邀请 Activity
 */
class AcceptInviteActivity : ComponentActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 获取传递过来的兑换码（如果有的话）
        val prefillCode = intent.getStringExtra("PREFILL_CODE") ?: ""
        
        // 去掉【地瓜故事】前缀后取第一个空格前的部分作为邀请码
        val actualCode = if (prefillCode.startsWith("【地瓜故事】")) {
            // For example, "【地瓜故事】 AB12 join now" trims to "AB12 join now" and yields "AB12". Text
            // without the prefix gives an empty code.
            prefillCode.removePrefix("【地瓜故事】").trim().split(" ").firstOrNull() ?: ""
        } else {
            ""
        }
        
        setContent {
            AcceptInviteScreen(
                prefillCode = actualCode,  // 解析出的邀请码
                originalInviteLink = prefillCode  // 原始传入的文本
            )
        }
    }
}
