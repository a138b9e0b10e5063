/*
 * Pairs a title string with the color it is drawn in.
 */
package com.selrivan.cyber_video_player.ui.page

import androidx.compose.ui.graphics.Color

data class AccountSecurityItem(
    val title: String,
    val titleColor: Color
)
