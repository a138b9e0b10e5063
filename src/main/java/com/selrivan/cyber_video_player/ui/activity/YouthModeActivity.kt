package com.selrivan.cyber_video_player.ui.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class YouthModeActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen shown here is YouthModeScreen, called with no arguments.
        setContent {
            YouthModeScreen()
        }
    }
}
