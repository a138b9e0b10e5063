/*
 * Counts the seconds one video is played and reports start, pause, end, switch and 10 s and 30 s
 * watch events through UserBehaviorService. startTracking resets all state, reports the start and
 * launches an IO coroutine that calls updateWatchTime once per second. updateWatchTime adds a
 * second and runs checkMilestones. pauseTracking cancels that loop and reports the seconds counted
 * so far, and resumeTracking relaunches it without resetting the count. stopTracking reports the
 * end and clears everything, and the public methods share one @Synchronized instance lock with
 * updateWatchTime.
 */
package com.selrivan.cyber_video_player.manager

import android.util.Log
import com.selrivan.cyber_video_player.network.UserBehaviorService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 视频观看时长跟踪器
 * 负责跟踪视频的观看时长，并在10秒、30秒时触发相应事件
 */
class VideoWatchTracker {
    private val TAG = "VideoWatchTracker"

    /**
     * 当前跟踪的视频ID
     */
    private var currentVideoId: Long? = null

    /**
     * 当前跟踪的剧ID
     */
    private var currentBookId: String? = null

    /**
     * 视频总时长（毫秒）
     */
    private var videoDuration: Long = 0

    /**
     * 累计观看时长（秒）
     */
    private var totalWatchTime: Int = 0

    /**
     * 视频开始播放时间
     */
    private var startTime: Long = 0

    /**
     * 视频时长监控任务
     */
    private var trackingJob: Job? = null

    /**
     * 观看时长里程碑（秒）
     */
    private val milestones = listOf(10, 30)

    /**
     * 已经触发的里程碑
     */
    private val reportedMilestones = java.util.Collections.synchronizedSet(mutableSetOf<Int>())

    /**
     * 开始跟踪视频
     * @param videoId 视频ID
     * @param bookId 剧ID
     * @param duration 视频总时长（毫秒）
     */
    @Synchronized
    fun startTracking(videoId: Long, bookId: String, duration: Long) {
        Log.d(TAG, "startTracking 方法被调用: videoId=$videoId, bookId=$bookId, duration=$duration")
        // Any earlier video's state is overwritten here without an end event; reportVideoSwitch
        // sends one by calling stopTracking.
        currentVideoId = videoId
        currentBookId = bookId
        videoDuration = duration
        totalWatchTime = 0
        reportedMilestones.clear()
        startTime = System.currentTimeMillis()

        // 更新当前播放的视频信息
        UserBehaviorService.updateCurrentPlayingVideo(videoId, bookId)
        // 上报视频开始播放
        UserBehaviorService.reportPlayStart(videoId, bookId)

        // 取消之前的监控任务
        trackingJob?.cancel()

        // 开始新的监控任务
        trackingJob = CoroutineScope(Dispatchers.IO).launch {
            // The loop runs until pause, resume, stop or a later start cancels the job, and delay
            // is where cancellation takes effect. It counts whole completed ticks, so a pause 2.7
            // s after start leaves totalWatchTime at 2.
            while (true) {
                Log.d(TAG, "监控任务运行中: totalWatchTime=$totalWatchTime, reportedMilestones=$reportedMilestones")
                delay(1000L) // 1秒检查一次
                // The loop thread waits on the instance lock here, so the increment never overlaps
                // a start, pause or stop.
                updateWatchTime()
            }
        }
    }

    /**
     * 暂停跟踪视频
     */
    @Synchronized
    fun pauseTracking() {
        Log.d(TAG, "pauseTracking")
        // 取消监控任务
        trackingJob?.cancel()
        // The pause report sends cumulative seconds since startTracking, not since the last
        // resume. The duration is cut from ms by integer division, so 95500 ms is reported as 95.
        trackingJob = null
        // 上报视频暂停
        currentVideoId?.let { videoId ->
            currentBookId?.let { bookId ->
                UserBehaviorService.reportPlayPause(videoId, bookId, totalWatchTime, (videoDuration / 1000).toInt())
            }
        }
    }

    /**
     * 恢复跟踪视频
     */
    @Synchronized
    fun resumeTracking() {
        Log.d(TAG, "resumeTracking")
        startTime = System.currentTimeMillis()
        // 重新开始监控任务
        trackingJob?.cancel()
        // totalWatchTime and reportedMilestones are left as they were, so counting continues from
        // the paused value.
        trackingJob = CoroutineScope(Dispatchers.IO).launch {
            while (true) {
                delay(1000L)
                updateWatchTime()
            }
        }
    }

    /**
     * 停止跟踪视频
     */
    @Synchronized
    fun stopTracking() {
        Log.d(TAG, "stopTracking")
        // 取消监控任务
        trackingJob?.cancel()
        // The end event is sent only while both IDs are set. A second stop after reset() reports
        // nothing.
        trackingJob = null
        // 上报视频退出
        currentVideoId?.let { videoId ->
            currentBookId?.let { bookId ->
                UserBehaviorService.reportPlayEnd(videoId, bookId, (videoDuration / 1000).toInt())
            }
        }
        // 重置状态
        reset()
    }

    /**
     * 重置跟踪器状态
     */
    private fun reset() {
        currentVideoId = null
        currentBookId = null
        videoDuration = 0
        totalWatchTime = 0
        reportedMilestones.clear()
        startTime = 0
    }

    /**
     * 更新观看时长
     */
    @Synchronized
    private fun updateWatchTime() {
        // 每秒增加1秒观看时长
        totalWatchTime++
        Log.d(TAG, "updateWatchTime: totalWatchTime=$totalWatchTime")
        // This runs inside updateWatchTime's lock, so checking and marking a milestone cannot
        // interleave with start or stop clearing the set.
        checkMilestones()
    }

    /**
     * 检查是否达到观看时长里程碑
     */
    private fun checkMilestones() {
        // This returns when nothing is tracked, for example after stopTracking has nulled the IDs.
        val videoId = currentVideoId ?: return
        val bookId = currentBookId ?: return

        // The count rises by exactly one per tick, so 10 fires on tick 10 and 30 fires on tick 30,
        // with nothing on ticks 11 to 29.
        milestones.forEach { milestone ->
            if (totalWatchTime >= milestone && !reportedMilestones.contains(milestone)) {
                // The milestone is marked before it is reported, so each one fires at most once
                // until the set is cleared. Only start and stop clear it, so a pause and a resume
                // keep both the watch time and the milestones already reported.
                reportedMilestones.add(milestone)
                // This list of branches must match the milestones list. A value added there
                // without a branch here would be marked as reported but send no event.
                when (milestone) {
                    10 -> UserBehaviorService.reportWatch10s(videoId, bookId, (videoDuration / 1000).toInt())
                    30 -> UserBehaviorService.reportWatch30s(videoId, bookId, (videoDuration / 1000).toInt())
                }
                Log.d(TAG, "checkMilestones: reported milestone $milestone for videoId $videoId")
            }
        }
    }

    /**
     * 上报视频切换
     * @param videoId 新视频ID
     * @param bookId 新剧ID
     */
    fun reportVideoSwitch(videoId: Long, bookId: String) {
        // The switch event carries the new IDs. stopTracking then reports the end for the
        // still-current old video and clears state. Tracking of the new video is not started here.
        Log.d(TAG, "reportVideoSwitch: videoId=$videoId, bookId=$bookId")
        // 上报视频切换
        UserBehaviorService.reportVideoSwitch(videoId, bookId)
        // 停止当前视频的跟踪
        stopTracking()
    }


}
