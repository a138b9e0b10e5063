package com.selrivan.cyber_video_player.ui.page

import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavController
import com.selrivan.cyber_video_player.manager.PlaybackPauseHistoryManager
import com.selrivan.cyber_video_player.manager.VideoInteractionStateManager
import com.selrivan.cyber_video_player.network.ApiService
import com.selrivan.cyber_video_player.network.RequestFavorite
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.utils.ToastUtil
import com.selrivan.cyber_video_player.utils.UserSessionManager
import com.selrivan.cyber_video_player.viewmodel.LoginState
import com.selrivan.cyber_video_player.viewmodel.ProfileViewModel

// Liked-videos loader, local playback history reader, phone number masker, state readers
// and recomposition wrappers of the profile screen's composables.
private suspend fun loadLikedData(
    apiService: ApiService,
    videosState: MutableState<List<Video>>,
    loadingState: MutableState<Boolean>,
    page: Int = 1
) {
    try {
        val response = apiService.getLikeList(RequestFavorite(page, 10))
        // A non-zero code leaves the list unchanged and shows no toast.
        if (response.code == 0) {
            response.data?.let { pageData ->
                val newList = pageData.data ?: emptyList()
                // Everything returned by the like list is marked liked in the shared interaction
                // state, so other screens show it as liked.
                newList.forEach { video -> VideoInteractionStateManager.updateVideoLikeState(
                    video.video_id.toString(),
                    true
                )
                    // A video with no book_info records its collection as not favorited.
                    VideoInteractionStateManager.updateCollectionFavoriteState(video.book_id.toString(),video.book_info?.is_favorite?:false)
                    video.is_like = true
                    Log.i("Mine","=========favorite===="+video.is_favorite)
                }
                if (page == 1) {
                    videosState.value = newList
                } else {
                    // Later pages are appended as a new list rather than mutating the old one, so
                    // the state change is seen; page 1 replaces the whole list.
                    videosState.value = videosState.value + newList // 确保不可变更新
                }
                newList.size
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        ToastUtil.show("加载点赞数据失败，请稍后重试")
    } finally {
        // Runs on every exit path, so loading is cleared after success, a non-zero response code,
        // null page data or an exception.
        loadingState.value = false
    }
}
suspend fun getLocalPlaybackHistory(context: Context): List<Video> {
        // 从本地缓存获取播放历史
        val playbackHistoryManager = PlaybackPauseHistoryManager.getInstance(context)
        // Only the first page is read, so at most 200 entries are returned.
        val localHistory = playbackHistoryManager.getPage(1, 200)

        return localHistory
}

// 隐藏手机号中间四位
private fun maskPhoneNumber(phone: String): String {
    // Inputs shorter than 7 characters are returned unmasked.
    if (phone.length < 7) return phone
    // For example, "13812345678" becomes "138****5678", and a 7-character input keeps only its
    // first three characters before the mask.
    return phone.replaceRange(3, minOf(7, phone.length), "****")
}

private fun mineScreenUiState(state: State<ProfileUiState>): ProfileUiState = state.value

private fun mineScreenLoginType(state: State<UserSessionManager.LoginType>): UserSessionManager.LoginType =
    state.value

private fun profileHeaderLoginState(state: State<LoginState>): LoginState = state.value

private fun profileHeaderLoginType(state: State<UserSessionManager.LoginType>): UserSessionManager.LoginType =
    state.value

@Composable
private fun showEmptyStateView(
    iconRes: Int,
    message: String,
    modifier: Modifier
) = EmptyStateView(iconRes, message, modifier)

@Composable
private fun showFavoriteTabContent(controller: NavController, service: ApiService) =
    FavoriteTabContent(controller, service)

@Composable
private fun showHistoryGridItem(video: Video, onClick: () -> Unit) =
    HistoryGridItem(video, onClick)

@Composable
private fun showLikeTabContent(controller: NavController, service: ApiService) =
    LikeTabContent(controller, service)

@Composable
private fun showMediaGridItem(isSelected: Boolean, video: Video, onClick: () -> Unit) =
    MediaGridItem(isSelected, video, onClick)

@Composable
private fun showMineScreen(model: ProfileViewModel, controller: NavController, lifecycle: Lifecycle) =
    MineScreen(model, controller, lifecycle)

@Composable
private fun showNewLoadMoreItem(isLoading: Boolean, modifier: Modifier) =
    NewLoadMoreItem(isLoading, modifier)

@Composable
private fun showProfileHeader(onClick: () -> Unit) = ProfileHeader(onClick)

@Composable
private fun showRecordTabContent(
    controller: NavController,
    service: ApiService,
    isSelected: Boolean,
    onClick: () -> Unit
) = RecordTabContent(
    controller,
    service,
    isSelected,
    onClick
)
