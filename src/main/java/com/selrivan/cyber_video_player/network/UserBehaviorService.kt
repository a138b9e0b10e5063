/*
 * Filters, debounces and asynchronously sends viewing events for the video that is currently
 * playing. updateCurrentPlayingVideo, also reached through reportVideoSwitch, records the current
 * video and book pair. reportWatchEvent drops events for any other pair, skips repeats of the same
 * video, book and event type within three seconds, and posts the request on an IO coroutine. The
 * start, pause and end reporters do nothing.
 */
package com.selrivan.cyber_video_player.network

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object UserBehaviorService {
    private const val TAG = "UserBehaviorService"
    /**
     * Holds the time in millis of the last accepted report for each videoId_bookId_eventType key.
     */
    private val reportedEvents = ConcurrentHashMap<String, Long>()
    private const val DEBOUNCE_INTERVAL = 3000L // 3秒防抖

    /**
     * While either current field is still null, no event is filtered out as belonging to another
     * video.
     */
    @Volatile
    private var currentPlayingVideoId: Long? = null

    @Volatile
    private var currentPlayingBookId: String? = null

    fun updateCurrentPlayingVideo(videoId: Long, bookId: String) {
        currentPlayingVideoId = videoId
        currentPlayingBookId = bookId
        Log.d(TAG, "更新当前播放视频: videoId=$videoId, bookId=$bookId")
    }

    fun reportPlayStart(videoId: Long, bookId: String) {
    }

    fun reportVideoSwitch(videoId: Long, bookId: String) {
        updateCurrentPlayingVideo(videoId, bookId)
    }

    fun reportPlayPause(videoId: Long, bookId: String, currentPos: Int, totalPos: Int) {
    }

    fun reportWatch10s(videoId: Long, bookId: String, totalPos: Int) {
        reportWatchEvent(videoId, bookId, "watch_10s", 10, totalPos = totalPos)
    }

    fun reportWatch30s(videoId: Long, bookId: String, totalPos: Int) {
        reportWatchEvent(videoId, bookId, "watch_30s", 30, totalPos = totalPos)
    }

    fun reportPlayEnd(videoId: Long, bookId: String, totalPos: Int) {
    }

    fun reportWatchEvent(
        videoId: Long,
        bookId: String,
        eventType: String,
        duration: Int? = null,
        currentPos: Int? = null,
        totalPos: Int? = null
    ) {
        if (videoId <= 0 || bookId.isEmpty()) return

        Log.d(TAG, "reportWatchEvent 方法被调用: $eventType, videoId: $videoId, bookId: $bookId")

        // 验证是否为当前播放的视频（除了视频切换事件）
        if (eventType != "video_switch") {
            // Each volatile field is read once, so the null check and the comparison below see the
            // same values.
            val currentVideoId = currentPlayingVideoId
            val currentBookId = currentPlayingBookId

            if (currentVideoId != null && currentBookId != null) {
                if (videoId != currentVideoId || bookId != currentBookId) {
                    Log.d(TAG, "跳过上报非当前播放视频的事件: $eventType, videoId: $videoId, currentVideoId: $currentVideoId")
                    return
                }
            }
        }

        // 防重复上报，设置阈值为3秒
        val eventKey = "${videoId}_${bookId}_${eventType}"
        val lastReportTime = reportedEvents[eventKey]
        val currentTime = System.currentTimeMillis()

        // Example: a key accepted at 1000 ms is skipped again at 3999 ms (a gap of 2999) but sent
        // at 4000 ms.
        if (lastReportTime != null && currentTime - lastReportTime < DEBOUNCE_INTERVAL) {
            Log.d(TAG, "事件已去重，跳过上报: $eventKey")
            return
        }

        // The time is stored before the send completes, so duplicates that arrive while the
        // request is in flight are also skipped.
        reportedEvents[eventKey] = currentTime

        // 使用协程异步上报
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = WatchEventRequest(
                    video_id = videoId,
                    book_id = bookId,
                    event_type = eventType,
                    duration = duration,
                    current_pos = currentPos,
                    total_pos = totalPos
                )

                Log.d(TAG, "请求参数: $request")

                RetrofitClient.apiService.reportWatchEvent(request)
                Log.d(TAG, "观看事件上报成功: $eventType, videoId: $videoId, bookId: $bookId")
            } catch (e: Exception) {
                Log.e(TAG, "观看事件上报失败: ${e.message}", e)
                // Forgetting a failed key lets the next identical event be sent without waiting
                // out the debounce window.
                reportedEvents.remove(eventKey)
            }
        }
    }
}
