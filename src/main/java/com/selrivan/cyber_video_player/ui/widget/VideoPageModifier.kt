/*
 * Composable modifier extension that returns its receiver unchanged.
 */
package com.selrivan.cyber_video_player.ui.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal val videoPageModifier: @Composable Modifier.() -> Modifier = { this }
