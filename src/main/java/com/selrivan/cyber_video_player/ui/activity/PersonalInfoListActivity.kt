package com.selrivan.cyber_video_player.ui.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * 个人信息列表Activity
 * 使用Compose实现
 */
class PersonalInfoListActivity : ComponentActivity() {
    /**
     * Extends ComponentActivity, not BaseActivity, so no immersive mode is set up here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContent {
            PersonalInfoListScreen()
        }
    }
}
