/*
 * Draws three white dots that grow, shrink and rise on a looping one-second animation. Each dot is
 * phase-shifted by 0.2, so they move in sequence. The animator stores its fraction in offset and
 * invalidates the view, and onDraw reads offset to size and place each dot. Starting shows the
 * view, and stopping or detaching cancels the loop.
 */
package com.selrivan.cyber_video_player.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.min
import kotlin.math.sin

class LoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.WHITE
    }

    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1000
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            offset = it.animatedValue as Float
            invalidate()
        }
    }

    /**
     * Holds the animator's current fraction, from 0 to 1.
     */
    private var offset = 0f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val centerX = width / 2f
        val centerY = height / 2f
        val baseRadius = min(width, height) * 0.1f
        val totalDots = 3
        val delayRatio = 0.2f // 控制波浪的延迟

        for (i in 0 until totalDots) {
            // For example, offset 0.9 and dot 2 give (0.9 + 0.4) % 1 = 0.3, so the scale is 0.6.
            val progress = (offset + i * delayRatio) % 1f
            // Scale ramps 0→1→0 over each cycle and peaks at progress 0.5, where the sine lift
            // also peaks.
            val scale = if (progress < 0.5f) {
                progress * 2
            } else {
                2 - progress * 2
            }

            // 波浪幅度
            val offsetY = sin(progress * Math.PI).toFloat() * height * 0.2f

            // Centres sit at centerX − 2r, centerX and centerX + 2r, so full-size dots just touch.
            val x = centerX - baseRadius * 2 + i * baseRadius * 2
            val y = centerY - offsetY
            val radius = baseRadius * scale

            canvas.drawCircle(x, y, radius, paint)
        }
    }

    fun startAnimation() {
        // Calls made while the animation is running change nothing, including visibility.
        if (!animator.isRunning) {
            visibility = VISIBLE
            animator.start()
        }
    }

    fun stopAnimation() {
        animator.cancel()
        visibility = GONE
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator.cancel()
    }
}
