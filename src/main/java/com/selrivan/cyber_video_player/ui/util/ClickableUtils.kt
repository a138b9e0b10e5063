/*
 * Provides two click helpers. The modifier attaches a clickable with a null indication and an
 * interaction source remembered per call site. The button wraps Material3 Button with transparent
 * container colours and takes its content colour from the surrounding LocalContentColor.
 */
package com.selrivan.cyber_video_player.ui.util

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color

/**
 * 无波纹效果的点击修饰符扩展函数
 * 用于禁用ripple效果，提供更简洁的点击体验
 */
fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier = composed {
    val interactionSource = remember { MutableInteractionSource() }
    
    // This is keyed on onClick, so a new lambda instance yields a new wrapper, while the same
    // instance reuses the old one.
    val onClickCallback = remember(onClick) {
        {
            onClick()
        }
    }
    
    clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClickCallback
    )
}

/**
 * 无波纹效果的Button组件
 * 用于创建不带ripple效果的按钮
 */
@Composable
fun NoRippleButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit
) {
    // Remembered so the same interaction source survives recompositions of this button.
    val interactionSource = remember { MutableInteractionSource() }
    
    // The container is transparent whether the button is enabled or disabled; disabled content
    // uses the ambient colour at 38% alpha.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = LocalContentColor.current,
            disabledContainerColor = Color.Transparent,
            disabledContentColor = LocalContentColor.current.copy(alpha = 0.38f)
        ),
        interactionSource = interactionSource
    ) {
        content()
    }
}
