/*
 * Draws a thin seek bar with a filled track and a round thumb, and turns taps and horizontal drags
 * into positions in the media. While a drag runs, the bar follows dragPosition instead of the
 * currentPosition passed in, grows from 2 dp to 8 dp, and sends a "mm:ss / mm:ss" label out
 * through onShowTime. onSeek fires only when a drag ends. containerWidth, taken from the hit
 * area's measured size, is the scale that maps pixels to time for both gestures and for placing
 * the thumb; until it is known, gestures are ignored and the thumb sits at 0 dp.
 */
package com.selrivan.cyber_video_player.widget

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun DouyinStyleProgressBar(
    currentPosition: Long,
    duration: Long,
    onSeek: (Long) -> Unit,
    click: () -> Unit,
    onShowTime: (String) -> Unit,
    onHideTime: () -> Unit,
    modifier: Modifier = Modifier
) {
    // isDragging chooses which position the bar shows and whether the time label is shown;
    // isInteracting only affects bar height and thumb shadow.
    var isDragging by remember { mutableStateOf(false) }
    var dragPosition by remember { mutableLongStateOf(0L) }
    var isInteracting by remember { mutableStateOf(false) }
    // Stays 0 until onSizeChanged first reports a width, and every pixel-to-time conversion checks
    // it is above 0 before dividing by it.
    var containerWidth by remember { mutableIntStateOf(0) }

    // 获取设备像素密度
    val density = LocalDensity.current

    // 动画高度
    val barHeight by animateDpAsState(
        targetValue = if (isInteracting || isDragging) 8.dp else 2.dp,
        animationSpec = tween(durationMillis = 150)
    )

    // 计算进度
    val progress by derivedStateOf {
        // A duration of 0 or less gives 0 rather than dividing by it. Otherwise, for example,
        // dragPosition 30000 with duration 60000 gives 0.5.
        if (duration <= 0) 0f
        else (if (isDragging) dragPosition else currentPosition).toFloat() / duration
    }

    // 动画宽度
    val thumbSize by animateDpAsState(
        targetValue = if (isInteracting || isDragging) 3.dp else 3.dp,
        animationSpec = tween(durationMillis = 150)
    )

    // 计算滑块位置
    val thumbOffset by derivedStateOf {
        // Example: width 300 px, density 2 and a 3 dp thumb (6 px) at progress 0.5 give 150 − 3 =
        // 147 px, inside [0, 294], which is 73.5 dp. This centres the thumb on the fill edge but
        // keeps it within the bar at both ends.
        if (containerWidth > 0) {
            val thumbPositionPx = progress * containerWidth
            val maxPositionPx = containerWidth - thumbSize.toPx(density)
            val clampedPositionPx = (thumbPositionPx - thumbSize.toPx(density)/2)
                .coerceIn(0f, maxPositionPx)
            clampedPositionPx.toDp(density) // 在最后转换为dp
        } else {
            0.dp
        }
    }

    // 计算当前时间字符串
    val formattedTime by derivedStateOf {
        // Outside a drag the label is empty, so the effect below does not send a stale time.
        if (!isDragging) ""
        else {
            val currentFormatted = formatTime(dragPosition)
            val totalFormatted = formatTime(duration)
            "$currentFormatted / $totalFormatted"
        }
    }

    // 触发显示/隐藏时间的回调
    LaunchedEffect(isDragging, formattedTime) {
        // The effect restarts whenever isDragging or the label changes, so every drag step that
        // changes the label sends it again. It also runs on first composition, which calls
        // onHideTime once.
        if (isDragging) {
            onShowTime(formattedTime)
        } else {
            onHideTime()
        }
    }

    Box(
        modifier = modifier
            .height(50.dp)
            .fillMaxWidth()
            .padding(bottom = 3.dp), // 增加底部的padding
        contentAlignment = Alignment.BottomStart // 强制子元素从左下角对齐
    ) {
        // 交互热区
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // A tap sets dragPosition from the tap's share of the width and calls click,
                    // then clears both flags in the same handler. It does not call onSeek.
                    detectTapGestures(
                        onTap = { offset ->
                            if (containerWidth > 0) {
                                isDragging = true
                                isInteracting = true
                                // 按点击位置占总宽度的比例计算目标时间
                                val newPosition = (offset.x / containerWidth * duration)
                                    .toLong()
                                    .coerceIn(0, duration)
                                dragPosition = newPosition
                                click()
                                isDragging = false
                                isInteracting = false
                            }
                        }
                    )
                }
                .pointerInput(duration, containerWidth) {
                    // The keys restart this detector when duration or width change, so the mapping
                    // below uses fresh values.
                    detectHorizontalDragGestures(
                        onDragStart = {
                            isDragging = true
                            isInteracting = true
                            dragPosition = currentPosition
                        },
                        onDragEnd = {
                            isDragging = false
                            isInteracting = false
                            onSeek(dragPosition)
                        },
                        onDragCancel = {
                            isDragging = false
                            isInteracting = false
                        },
                        onHorizontalDrag = { change, _ ->
                            if (containerWidth > 0) {
                                // 直接使用位置比例计算时间，不需要累加
                                val newPosition = (change.position.x / containerWidth * duration)
                                    .toLong()
                                    .coerceIn(0, duration)
                                // The position comes from the pointer's absolute x, not from
                                // summed deltas. At x 150 of 300 px with duration 60000 it is
                                // 30000, and the result is clamped to [0, duration] when the
                                // pointer leaves the bar.
                                dragPosition = newPosition
                            }
                        }
                    )
                }
                .onSizeChanged { size ->
                    containerWidth = size.width
                }
        )

        // 进度条背景
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(barHeight)
                .background(Color.White.copy(alpha = 0.3f))
                .align(Alignment.BottomStart)
        ) {
            // 进度条
            Box(
                modifier = Modifier
                    .height(barHeight)
                    .fillMaxWidth(progress)
                    .background(Color(0xFF84EFF4))
            )
        }

        // 滑块
        Box(
            modifier = Modifier
                .offset(x = thumbOffset)
                .size(thumbSize)
                .shadow(
                    elevation = if (isInteracting || isDragging) 2.dp else 1.dp,
                    shape = CircleShape,
                    clip = false
                )
                .clip(CircleShape)
                .background(Color.White)
                .align(Alignment.BottomStart)
        )
    }
}

/**
 * Whole seconds are truncated, and minutes do not roll over into hours. For example, 125000 ms
 * gives "02:05" and three hours gives "180:00".
 */
private fun formatTime(millis: Long): String {
    val seconds = millis / 1000
    val minutes = seconds / 60
    val remainingSeconds = seconds % 60
    return String.format("%02d:%02d", minutes, remainingSeconds)
}

// 工具函数：px和dp转换
private fun Dp.toPx(density: Density): Float = value * density.density

/**
 * The inverse of the Dp.toPx helper above, converting through the Density scope's own conversion.
 */
private fun Float.toDp(density: Density): Dp = with(density) { this@toDp.toDp() }
