/*
 * Shows the user's own invite code by setting InviteCodeScreen as Compose content; no extras are
 * read and no state is kept.
 */
package com.selrivan.cyber_video_player.ui.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * 我的邀请码 Activity
 */
class InviteCodeActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            InviteCodeScreen()
        }
    }
}
