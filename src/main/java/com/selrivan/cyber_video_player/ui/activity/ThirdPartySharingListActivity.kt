package com.selrivan.cyber_video_player.ui.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * Extends ComponentActivity rather than BaseActivity, so setupImmersiveMode is not applied here.
 */
class ThirdPartySharingListActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ThirdPartySharingListScreen()
        }
    }
}
