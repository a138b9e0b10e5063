/*
 * Saves a pause record like the plain recorder, but works out the episode total itself from the
 * video rather than taking it from the caller. Position and duration are read from the shared
 * Compose state when the call runs.
 */
package com.selrivan.cyber_video_player.ui.widget

import android.content.Context

import com.selrivan.cyber_video_player.network.Video

/**
 * 记录播放暂停历史并包含总数
 */
internal suspend fun recordPlaybackPauseWithTotal(
    video: Video,
    context: Context,
    bookCoverUrl: String,
    lastPosition: androidx.compose.runtime.MutableLongState,
    videoDuration: androidx.compose.runtime.MutableLongState
) {
    // A missing book_info and a video_total of 0 count the same. For example, with book_info null
    // it uses video.totalNumber, and with video_total 24 it uses 24.
    val totalNumber = if ((video.book_info?.video_total ?: 0) == 0) {
        video.totalNumber
    } else {
        video.book_info?.video_total ?: 0
    }
    // Field fallbacks: missing book_id or play_url become "", missing tags an empty list, and the
    // title falls back to subTitle.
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
            total = totalNumber
        )
}
