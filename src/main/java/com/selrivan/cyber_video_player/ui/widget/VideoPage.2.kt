package com.selrivan.cyber_video_player.ui.widget

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.MotionEvent
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.gson.Gson
import com.selrivan.cyber_video_player.manager.AliPlayerManager
import com.selrivan.cyber_video_player.manager.PlaybackState
import com.selrivan.cyber_video_player.manager.PlayerAdapter
import com.selrivan.cyber_video_player.manager.VideoPlaybackController
import com.selrivan.cyber_video_player.manager.VideoPreloadManagerBase
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.ui.activity.LoginActivity
import com.selrivan.cyber_video_player.ui.activity.VideoDetailActivity
import com.selrivan.cyber_video_player.utils.UserSessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These wrappers read and write Compose state. Writes notify readers, so composables observing the
 * state recompose.
 */
private fun isCoverVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setCoverVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getErrorMessage(state: MutableState<String>): String = state.value

private fun setErrorMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun isPageActive(state: State<Boolean>): Boolean = state.value

internal fun getCurrentPlayer(state: MutableState<AliPlayerManager?>): AliPlayerManager? = state.value

private fun setCurrentPlayer(state: MutableState<AliPlayerManager?>, player: AliPlayerManager?) {
    state.value = player
}

internal fun getPlaybackState(state: MutableState<PlaybackState>): PlaybackState = state.value

internal fun setPlaybackState(state: MutableState<PlaybackState>, value: PlaybackState) {
    state.value = value
}

private fun getLikeStatusMap(state: State<Map<String, Boolean>>): Map<String, Boolean> = state.value

private fun getFavoriteStatusMap(state: State<Map<String, Boolean>>): Map<String, Boolean> = state.value

private fun isLiked(state: MutableState<Boolean>): Boolean = state.value

private fun setLiked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isFavorited(state: MutableState<Boolean>): Boolean = state.value

private fun setFavorited(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAutoResume(state: MutableState<Boolean>): Boolean = state.value

internal fun setAutoResume(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getLastPosition(state: MutableLongState): Long = state.longValue

private fun setLastPosition(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun getPlaybackPosition(state: MutableLongState): Long = state.longValue

private fun setPlaybackPosition(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun isControlsVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setControlsVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPressed(state: MutableState<Boolean>): Boolean = state.value

private fun setPressed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getPlaybackController(state: MutableState<VideoPlaybackController?>): VideoPlaybackController? = state.value

internal fun setPlaybackController(state: MutableState<VideoPlaybackController?>, value: VideoPlaybackController?) {
    state.value = value
}

internal fun getRetryCount(state: MutableIntState): Int = state.intValue

internal fun setRetryCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun getLastTapTime(state: MutableLongState): Long = state.longValue

private fun setLastTapTime(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun getLastLikeClick(state: MutableLongState): Long = state.longValue

private fun setLastLikeClick(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun getLastFavoriteClick(state: MutableLongState): Long = state.longValue

private fun setLastFavoriteClick(state: MutableLongState, value: Long) {
    state.longValue = value
}

private fun isOverlayShown(state: State<Boolean>): Boolean = state.value

private fun canClick(intervalMs: Long, lastClickTime: Long): Boolean {
    val currentTime = System.currentTimeMillis()
    // The comparison is strict: with a 500 ms interval and a last click at 1000, a click at 1500
    // is rejected and one at 1501 is accepted.
    return currentTime - lastClickTime > intervalMs
}

// 处理触摸事件
private fun handleTouchEvent(
    pressedState: MutableState<Boolean>,
    currentPlayer: MutableState<AliPlayerManager?>,
    playbackController: MutableState<VideoPlaybackController?>,
    scope: CoroutineScope,
    maxRetry: Int,
    onVideoStarted: ((Video) -> Unit)?,
    video: Video,
    onAutoStopOthers: () -> Unit,
    playbackState: MutableState<PlaybackState>,
    autoResume: MutableState<Boolean>,
    context: Context,
    videoUrl: String,
    watchStart: MutableLongState,
    watchTotal: MutableLongState,
    retryCount: MutableIntState,
    event: MotionEvent
): Boolean {
    when (event.action) {
        MotionEvent.ACTION_DOWN -> {}
        MotionEvent.ACTION_UP -> {
            val duration = event.eventTime - event.downTime
            // Only a release within 300 ms of the press counts as a tap. A longer hold skips
            // playback changes and just clears the pressed flag below.
            if (duration < 300) {
                getCurrentPlayer(currentPlayer)?.let { player ->
                    getPlaybackController(playbackController)?.let { controller ->
                        Log.i("VideoPage", "-----------------isPlaying=====${player.isPlaying()}")
                        val isCurrentlyPlaying = player.isPlaying()
                        when (getPlaybackState(playbackState)) {
                            PlaybackState.PLAYING,
                            PlaybackState.PAUSED,
                            PlaybackState.READY -> {
                                // The player's live isPlaying() decides the branch, not the stored
                                // state, so a stored PAUSED with a running player still pauses.
                                if (isCurrentlyPlaying) {
                                    controller.pause()
                                    setPlaybackState(playbackState, PlaybackState.PAUSED)
                                    // Auto-resume is armed only if no ACTION_MOVE happened during
                                    // this gesture, because any move sets the pressed flag.
                                    if (!isPressed(pressedState)) setAutoResume(autoResume, true)
                                    scope.launch { recordWatchTime(video, context, videoUrl, watchStart, watchTotal) }
                                } else {
                                    // Retry while the player is not playable and the cap is not
                                    // reached. Once retries are used up, it falls through to a
                                    // plain play() attempt.
                                    if (!isPlayable(player, getPlaybackState(playbackState)) && getRetryCount(retryCount) < maxRetry) {
                                        setRetryCount(retryCount, getRetryCount(retryCount) + 1)
                                        controller.retry()
                                        scope.launch {
                                            retryPlay(player, controller, onVideoStarted, video, playbackState, autoResume)
                                        }
                                    } else {
                                        controller.play()
                                        setPlaybackState(playbackState, PlaybackState.PLAYING)
                                        setAutoResume(autoResume, false)
                                        onVideoStarted?.invoke(video)
                                        // A manual start resets the retry budget.
                                        setRetryCount(retryCount, 0)
                                    }
                                }
                            }
                            is PlaybackState.ERROR -> {
                                // At the retry cap, a tap in ERROR does nothing.
                                if (getRetryCount(retryCount) < maxRetry) {
                                    setRetryCount(retryCount, getRetryCount(retryCount) + 1)
                                    controller.retry()
                                    scope.launch { reloadPlayback(player, controller, playbackState, autoResume) }
                                }
                            }
                            PlaybackState.COMPLETED -> {
                                // Other players are stopped before replaying this one from the
                                // start.
                                onAutoStopOthers()
                                player.seekTo(0)
                                controller.play()
                                setPlaybackState(playbackState, PlaybackState.PLAYING)
                                setAutoResume(autoResume, false)
                                setRetryCount(retryCount, 0)
                                onVideoStarted?.invoke(video)
                            }
                            else -> {}
                        }
                    }
                }
            }
            // The pressed flag is cleared on every release, whatever its duration.
            setPressed(pressedState, false)
        }
        // ACTION_DOWN does not reset this flag. It is reset only on UP and CANCEL.
        MotionEvent.ACTION_MOVE -> setPressed(pressedState, true)
        MotionEvent.ACTION_CANCEL -> setPressed(pressedState, false)
        else -> return false
    }
    return true
}

// 打开详情页（从封面点击）
private fun openDetailFromCover(
    preloadManager: VideoPreloadManagerBase,
    context: Context,
    video: Video,
    detailLauncher: ActivityResultLauncher<Intent>,
    playbackPosition: MutableLongState
) {
    // Every preloaded player is paused before the detail screen is launched.
    preloadManager.pauseAll()
    val intent = Intent(context, VideoDetailActivity::class.java).apply {
        // The receiver must parse this JSON back into the same Video shape.
        putExtra("video", Gson().toJson(video))
        putExtra("position", getPlaybackPosition(playbackPosition)) // 传递当前播放位置
        putExtra("is_home",true)
    }
    detailLauncher.launch(intent)
}

// 打开详情页（从标题点击）
private fun openDetailFromTitle(
    preloadManager: VideoPreloadManagerBase,
    context: Context,
    video: Video,
    detailLauncher: ActivityResultLauncher<Intent>,
    playbackPosition: MutableLongState
) {
    preloadManager.pauseAll()
    val intent = Intent(context, VideoDetailActivity::class.java).apply {
        putExtra("video", Gson().toJson(video))
        putExtra("position", getPlaybackPosition(playbackPosition)) // 传递当前播放位置
        putExtra("is_home",true)
    }
    detailLauncher.launch(intent)
}

// 点赞点击
private fun onLikeClick(
    context: Context,
    video: Video,
    onVideoInfoChanged: (Video) -> Unit,
    lastLikeClick: MutableLongState,
    debounceInterval: Long,
    isLiked: MutableState<Boolean>
) {
    // A guest is sent to login, and like state and counts stay unchanged.
    if (UserSessionManager.isGuestLogin()) {
        val intent = Intent(context, LoginActivity::class.java)
        context.startActivity(intent)
    } else {
        // The timestamp is stored only for accepted clicks, so rejected clicks do not extend the
        // window.
        if (canClick(debounceInterval, getLastLikeClick(lastLikeClick))) {
            setLastLikeClick(lastLikeClick, System.currentTimeMillis())
            if (isLiked(isLiked)) {
                // The count is adjusted from the state before the toggle, then the flag flips and
                // is mirrored into the video.
                video.like_count -= 1
            } else {
                video.like_count += 1
            }
            setLiked(isLiked, !isLiked(isLiked))
            video.is_like = isLiked(isLiked)
            onVideoInfoChanged(video)
        }
    }
}

// 收藏点击
private fun onFavoriteClick(
    context: Context,
    video: Video,
    onVideoInfoChanged: (Video) -> Unit,
    lastFavoriteClick: MutableLongState,
    debounceInterval: Long,
    isFavorited: MutableState<Boolean>
) {
    if (UserSessionManager.isGuestLogin()) {
        val intent = Intent(context, LoginActivity::class.java)
        context.startActivity(intent)
    } else {
        if (canClick(debounceInterval, getLastFavoriteClick(lastFavoriteClick))) {
            setLastFavoriteClick(lastFavoriteClick, System.currentTimeMillis())
            // A non-zero video count takes precedence, otherwise book_info's count is used. The
            // new value is written back to the same place. With favorite_count 0 and
            // book_info.favorite_count 5, favoriting sets book_info to 6. If book_info is null,
            // the computed count is discarded. Once favorite_count reaches 0, later toggles read
            // and write book_info.
            val favoriteCount = if (video.favorite_count != 0) video.favorite_count else video.book_info?.favorite_count ?: 0
            val newCount = if (isFavorited(isFavorited)) favoriteCount - 1 else favoriteCount + 1
            if (video.favorite_count != 0) video.favorite_count = newCount else video.book_info?.favorite_count = newCount
            setFavorited(isFavorited, !isFavorited(isFavorited))
            video.is_favorite = isFavorited(isFavorited)
            onVideoInfoChanged(video)
        }
    }
}

// 重试点击
private fun onRetryClick(
    playbackController: MutableState<VideoPlaybackController?>,
    retryCount: MutableIntState,
    currentPlayer: MutableState<AliPlayerManager?>,
    scope: CoroutineScope,
    playbackState: MutableState<PlaybackState>,
    autoResume: MutableState<Boolean>
) {
    getPlaybackController(playbackController)?.let { controller ->
        setRetryCount(retryCount, getRetryCount(retryCount) + 1)
        controller.retry()
        getCurrentPlayer(currentPlayer)?.let { player ->
            scope.launch { retryFromPreload(player, controller, playbackState, autoResume) }
        }
    }
}

// 格式化时间
fun formatTime(millis: Long): String {
    // Minutes are not wrapped into hours: 125000 ms gives "02:05", and 3600000 ms gives "60:00".
    val totalSeconds = millis / 1000
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return String.format("%02d:%02d", minutes, seconds)
}

// 格式化计数
private fun formatCount(count: Int): String {
    // Integer division truncates: 12345 gives "1万", and 9999 stays "9999".
    return if (count >= 10000) {
        "${count / 10000}万"
    } else {
        count.toString()
    }
}

/**
 * Playable only when the player is prepared, neither the UI state nor the player is in error,
 * playback has not completed, and the player has left IDLE.
 */
internal fun isPlayable(player: AliPlayerManager, state: PlaybackState): Boolean {
    // 播放器已处于错误状态时直接视为不可播放
    if (player.currentStatus == PlayerAdapter.PlayerStatus.ERROR) {
        return false
    }
    
    // 检查播放器是否已准备就绪
    val isPrepared = player.isPrepared()
    
    // 检查播放状态 - 包含ERROR状态检查
    val isNoError = state !is PlaybackState.ERROR && player.currentStatus != PlayerAdapter.PlayerStatus.ERROR
    
    // 检查播放状态 - 不应该是已完成状态
    val isNotCompleted = state != PlaybackState.COMPLETED
    
    // 检查是否有有效的数据源（播放器状态不是IDLE表示已设置数据源）
    val hasValidDataSource = player.currentStatus != PlayerAdapter.PlayerStatus.IDLE
    
    Log.d("VideoPage", "isPlayable check - prepared: $isPrepared, noError: $isNoError, notCompleted: $isNotCompleted, hasValidDataSource: $hasValidDataSource")
    
    // 必须同时满足所有条件才认为可播放
    return isPrepared && isNoError && isNotCompleted && hasValidDataSource
}
