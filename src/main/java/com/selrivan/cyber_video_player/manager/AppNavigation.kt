/*
 * Builds the app's two-route navigation graph, search and settings, around one remembered
 * controller. The search screen pops the back stack through that controller when it goes back, and
 * the settings screen is handed the controller itself.
 */
package com.selrivan.cyber_video_player.manager

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.selrivan.cyber_video_player.ui.page.SearchScreen
import com.selrivan.cyber_video_player.ui.page.SettingsScreen

/**
 * Starts at search, the first route declared here.
 */
@Composable
fun AppNavigation() {
    // rememberNavController keeps the same controller across recompositions, so the back stack
    // survives redraws.
    val navController = rememberNavController()

    NavHost(navController = navController, startDestination = "search") {
        // 搜索页面
        composable("search") {
            SearchScreen(
                onBack = {
                    navController.popBackStack()
                },
                onPlayVideo = { videoItem ->
                }
            )
        }

        // 设置页面
        composable("settings") {
            SettingsScreen(navController)
        }
    }
}
