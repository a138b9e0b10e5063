/*
 * Hosts the Compose search screen in a ComposeView set as the activity content; its back callback
 * finishes the activity.
 */
package com.selrivan.cyber_video_player.ui.activity

import android.os.Bundle
import androidx.compose.ui.platform.ComposeView
import com.selrivan.cyber_video_player.ui.page.SearchScreen

class SearchActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val composeView = ComposeView(this).apply {
            setContent {
                SearchScreen(
                    onBack = { finish() },
                    onPlayVideo = { video -> }
                )
            }
        }

        setContentView(composeView)

        // Called after setContentView, once the Compose content is installed.
        setupImmersiveMode()
    }
}
