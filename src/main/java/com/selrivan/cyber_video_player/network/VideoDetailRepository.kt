/*
 * Fetches a collection's book info for one book id and video index through ApiService.getBookInfo.
 * A response with code 0 and non-null data is returned as is. Any other response shows its msg as
 * a long toast and yields an empty BookInfo whose errorCode holds the server code. A request that
 * throws is logged under TAG and rethrown.
 */
package com.selrivan.cyber_video_player.network

import android.util.Log
import com.blankj.utilcode.util.ToastUtils
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

/**
 * 合集视频仓库
 * 专门管理合集视频相关操作
 */
class VideoDetailRepository(
    private val apiService: ApiService = RetrofitClient.apiService
) {
    companion object {
        private const val TAG = "VideoDetailRepository"
        private const val DEBOUNCE_TIME_MS = 1000L
    }

    // 防抖用的调用键
    private data class DebounceKey(val bookId: String, val videoIndex: Int)

    private val callTimeMap = ConcurrentHashMap<DebounceKey, Long>()
    private val lock = ReentrantLock()

    /**
     * 获取合集信息
     */
    suspend fun getCollectionInfo(
        bookId: String,
        videoIndex: Int
    ): BookInfo {
        val debounceKey = DebounceKey(bookId, videoIndex)
        /**
         * The server's code when it answers with a failure; a thrown request reaches the caller.
         */
        var failedCode = 0

        try {
            val bookInfoWrapper = apiService.getBookInfo(
                RequestBookInfo(book_id = bookId, video_index = videoIndex)
            )
            // Both checks are needed: code 0 with null data falls through to the empty result with
            // errorCode 0.
            if (bookInfoWrapper.code == 0 && bookInfoWrapper.data != null) {
                return bookInfoWrapper.data
            }
            failedCode = bookInfoWrapper.code
            ToastUtils.showLong(bookInfoWrapper.msg ?: "")
        } catch (e: Exception) {
            Log.e(TAG, "获取合集信息失败", e)
            throw e
        }
        // 失败时返回带错误码的空结果
        return BookInfo(bookId, "", null, null, 0, null, null, 0, video_list = emptyList()).apply {
            errorCode = failedCode
        }
    }
}
