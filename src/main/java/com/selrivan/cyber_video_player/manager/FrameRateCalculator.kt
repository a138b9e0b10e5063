/*
 * Measures rendered frames per wall-clock second: each frame adds one to a counter, which becomes
 * the reported rate once at least a second has passed since the last window.
 */
package com.selrivan.cyber_video_player.manager

/**
 * 帧率计算器
 * 统计实际渲染帧率
 */
class FrameRateCalculator {
    private var frameCount = 0
    private var lastCalculateTime = 0L
    private var currentFrameRate = 0

    fun onFrameRendered() {
        frameCount++
        val currentTime = System.currentTimeMillis()
        
        // After reset lastCalculateTime is 0, so the first frame closes a window at once and
        // reports a rate of 1.
        if (currentTime - lastCalculateTime >= 1000L) {
            currentFrameRate = frameCount
            frameCount = 0
            lastCalculateTime = currentTime
        }
    }

    fun getCurrentFrameRate(): Int {
        return currentFrameRate
    }

    fun reset() {
        frameCount = 0
        lastCalculateTime = 0L
        currentFrameRate = 0
    }
}
