/*
 * Keeps per-video counts of auto-play attempts and successes, plus one FrameRateCalculator per
 * video, in maps keyed by video ID inside a single process-wide instance. Callers record attempts
 * and successes separately, and rates are computed on demand as successes divided by attempts.
 * Frame rates are read from whichever calculator was last created for an ID. reset empties all
 * three maps, and logPerformanceReport writes overall and per-video figures to the log.
 */
package com.selrivan.cyber_video_player.manager

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * 使用示例：
 * 
 * ```kotlin
 * // 获取性能监控实例
 * val performanceMonitor = PerformanceMonitorManager.getInstance(context)
 * 
 * // 创建帧率计算器
 * val frameRateCalculator = performanceMonitor.createFrameRateCalculator(videoPlayer.id)
 * 
 * // 获取当前帧率
 * val currentFrameRate = performanceMonitor.getFrameRate(videoPlayer.id)
 * 
 * // 记录自动播放尝试
 * performanceMonitor.recordAutoPlayAttempt(videoPlayer.id)
 * 
 * // 记录自动播放成功
 * performanceMonitor.recordAutoPlaySuccess(videoPlayer.id)
 * 
 * // 获取自动播放成功率
 * val successRate = performanceMonitor.getAutoPlaySuccessRate(videoPlayer.id)
 * 
 * // 打印性能报告
 * performanceMonitor.logPerformanceReport()
 * ```
 */
class PerformanceMonitorManager private constructor(private val context: Context) {

    private val TAG = "PerformanceMonitor"
    
    // 自动播放成功率统计
    private val autoPlayAttempts = ConcurrentHashMap<Long, Int>()
    /**
     * Counted independently of autoPlayAttempts; the rate methods divide this count by the attempt
     * count stored under the same ID.
     */
    private val autoPlaySuccesses = ConcurrentHashMap<Long, Int>()
    
    // 帧率计算器
    private val frameRateCalculators = ConcurrentHashMap<Long, FrameRateCalculator>()
    
    companion object {
        @Volatile
        private var instance: PerformanceMonitorManager? = null
        
        fun getInstance(context: Context): PerformanceMonitorManager {
            // Double-checked locking: the fast path skips the lock once set, and the second null
            // check inside the lock stops two racing threads from each building an instance.
            return instance ?: synchronized(this) {
                // The application context is stored, so the long-lived singleton does not keep an
                // Activity alive.
                instance ?: PerformanceMonitorManager(context.applicationContext).also { 
                    instance = it 
                }
            }
        }
    }
    
    /**
     * 记录自动播放尝试
     * @param videoId 视频ID
     */
    fun recordAutoPlayAttempt(videoId: Long) {
        // A missing key counts as 0, so the first call for an ID stores 1.
        val attempts = (autoPlayAttempts[videoId] ?: 0) + 1
        autoPlayAttempts[videoId] = attempts
        Log.d(TAG, "Recorded auto play attempt for videoId: $videoId, total attempts: $attempts")
    }
    
    /**
     * 记录自动播放成功
     * @param videoId 视频ID
     */
    fun recordAutoPlaySuccess(videoId: Long) {
        val successes = (autoPlaySuccesses[videoId] ?: 0) + 1
        autoPlaySuccesses[videoId] = successes
        Log.d(TAG, "Recorded auto play success for videoId: $videoId, total successes: $successes")
    }
    
    /**
     * 获取自动播放成功率
     * @param videoId 视频ID
     * @return 成功率 (0.0 到 1.0)
     */
    fun getAutoPlaySuccessRate(videoId: Long): Float {
        val attempts = autoPlayAttempts[videoId] ?: 0
        val successes = autoPlaySuccesses[videoId] ?: 0
        
        // Example: 3 attempts and 2 successes give about 0.667; an ID with no attempts returns 0
        // even if successes were recorded.
        return if (attempts > 0) {
            successes.toFloat() / attempts.toFloat()
        } else {
            0f
        }
    }
    
    /**
     * 获取整体自动播放成功率
     * @return 成功率 (0.0 到 1.0)
     */
    fun getOverallAutoPlaySuccessRate(): Float {
        // Sums across all IDs, so videos with more attempts weigh more: A at 1/1 and B at 0/3 give
        // 1/4 = 0.25, not the 0.5 average of their rates.
        val totalAttempts = autoPlayAttempts.values.sum()
        val totalSuccesses = autoPlaySuccesses.values.sum()
        
        return if (totalAttempts > 0) {
            totalSuccesses.toFloat() / totalAttempts.toFloat()
        } else {
            0f
        }
    }
    
    /**
     * 创建帧率计算器
     * @param videoId 视频ID
     * @return FrameRateCalculator实例
     */
    fun createFrameRateCalculator(videoId: Long): FrameRateCalculator {
        val calculator = FrameRateCalculator()
        // Replaces any calculator already stored for this ID, and getFrameRate then reads from the
        // new one.
        frameRateCalculators[videoId] = calculator
        return calculator
    }
    
    /**
     * 获取帧率
     * @param videoId 视频ID
     * @return 帧率 (FPS)
     */
    fun getFrameRate(videoId: Long): Int {
        // Returns 0 when no calculator is registered for the ID, including after reset.
        return frameRateCalculators[videoId]?.getCurrentFrameRate() ?: 0
    }
    
    /**
     * 重置监控数据
     */
    fun reset() {
        autoPlayAttempts.clear()
        autoPlaySuccesses.clear()
        frameRateCalculators.clear()
        Log.d(TAG, "Performance monitor reset")
    }
    
    /**
     * 打印性能报告
     */
    fun logPerformanceReport() {
        Log.i(TAG, "=== Performance Report ===")
        
        // 自动播放成功率
        val overallSuccessRate = getOverallAutoPlaySuccessRate()
        // The fraction is scaled to a percentage with two decimals, so 0.25 prints as 25.00%;
        // String.format uses the default locale's decimal separator.
        Log.i(TAG, "Overall Auto Play Success Rate: ${String.format("%.2f", overallSuccessRate * 100)}%")
        
        // 各视频自动播放成功率
        autoPlayAttempts.keys.forEach { videoId ->
            val attempts = autoPlayAttempts[videoId] ?: 0
            // Only IDs with recorded attempts are listed, so a video with successes but no
            // attempts does not appear.
            val successes = autoPlaySuccesses[videoId] ?: 0
            // Uses the same zero-attempt fallback as getAutoPlaySuccessRate.
            val successRate = if (attempts > 0) successes.toFloat() / attempts else 0f
            Log.i(TAG, "Video $videoId: Attempts=$attempts, Successes=$successes, Success Rate=${String.format("%.2f", successRate * 100)}%")
        }
        
        // 各视频帧率
        frameRateCalculators.keys.forEach { videoId ->
            val frameRate = frameRateCalculators[videoId]?.getCurrentFrameRate() ?: 0
            Log.i(TAG, "Video $videoId: Current Frame Rate=$frameRate FPS")
        }
        
        Log.i(TAG, "=========================")
    }
}
