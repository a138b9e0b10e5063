/*
 * Saves a pause record for a video, with its position and duration read from shared Compose state,
 * through the PlaybackPauseHistoryManager instance for this context. Missing video fields fall
 * back to defaults so the call always has values.
 */
package com.selrivan.cyber_video_player.ui.widget

import android.content.Context

import com.selrivan.cyber_video_player.network.Video

import kotlin.jvm.internal.Ref

/**
 * 记录播放暂停历史
 */
private suspend fun recordPlaybackPause(
    context: Context,
    video: Video,
    bookCoverUrl: String,
    totalNum: Ref.IntRef,
    lastPosition: androidx.compose.runtime.MutableLongState,
    videoDuration: androidx.compose.runtime.MutableLongState
) {
    // Empty book_id or play_url becomes "" and missing tags an empty list. The title falls back to
    // subTitle. A non-empty bookCoverUrl wins over the book's own cover. Total is whatever
    // totalNum holds at call time.
    com.selrivan.cyber_video_player.manager.PlaybackPauseHistoryManager.getInstance(context)
        .recordPause(
            bookId = video.book_id ?: "",
            videoId = video.video_id,
            videoIndex = video.video_index,
            position = lastPosition.longValue,
            duration = videoDuration.longValue,
            title = video.book_info?.title ?: video.subTitle,
            coverUrl = bookCoverUrl.ifEmpty { video.book_info?.cover_url },
            playUrl = video.play_url ?: "",
            likeCount = video.like_count,
            isLike = video.is_like,
            isFavorite = video.is_favorite,
            bookInfo = video.book_info,
            videoTag = video.video_tags ?: emptyList(),
            total = totalNum.element
        )
}
