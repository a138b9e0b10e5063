/*
 * Hosts the Compose settings screen in a ComposeView set as the activity content.
 */
package com.selrivan.cyber_video_player.ui.activity

import android.os.Bundle
import androidx.compose.ui.platform.ComposeView
import androidx.navigation.compose.rememberNavController
import com.selrivan.cyber_video_player.ui.page.SettingsScreen

class SettingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val composeView = ComposeView(this).apply {
            setContent {
                // A NavController is remembered within this ComposeView's own composition and
                // passed to SettingsScreen.
                SettingsScreen(rememberNavController())
            }
        }

        setContentView(composeView)
        setupImmersiveMode()
    }
}
