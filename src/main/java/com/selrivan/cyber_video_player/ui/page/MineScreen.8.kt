package com.selrivan.cyber_video_player.ui.page

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrivan.cyber_video_player.manager.VideoInteractionStateManager
import com.selrivan.cyber_video_player.network.ApiService
import com.selrivan.cyber_video_player.network.RequestFavorite
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.utils.ToastUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// icon is accepted by callers but not drawn
@Composable
private fun EmptyStateView(icon: Int, text: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.fillMaxSize().background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = text,
                color = Color.Gray,
                fontSize = 16.sp
            )
        }
    }
}

private fun formatTime(time: Long): String {
    // Uses the device's default locale and time zone; time is epoch milliseconds, so 0 gives
    // 1970-01-01 00:00:00 in UTC.
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    return format.format(Date(time))
}

/**
 * 加载历史数据
 */
suspend fun loadHistoryData(
    context: Context,
    apiService: ApiService,
    videosState: MutableState<List<Video>>,
    loadingState: MutableState<Boolean>
) {
    try {
        val historyVideos = getLocalPlaybackHistory(context);
        // 更新状态，使用新的列表实例
        videosState.value = ArrayList(historyVideos).toList()
    } catch (e: Exception) {
        // Failures are only logged; the previous list stays in place.
        e.printStackTrace()
    } finally {
        loadingState.value = false
    }
}

/**
 * 加载收藏数据
 */
suspend fun loadFavoriteData(
    apiService: ApiService,
    videosState: MutableState<List<Video>>,
    loadingState: MutableState<Boolean>,
    page: Int = 1
) {
    try {
        val requestFavorite = RequestFavorite(page, 10)
        val response = apiService.getFavoriteList(requestFavorite)
        
        // A non-zero code or null data leaves the current list unchanged and shows no toast;
        // loading is still cleared.
        if (response.code == 0 && response.data != null) {
            val pageData = response.data
            val bookInfoList = pageData.data ?: emptyList()

            // 转换BookInfo为Video对象
            val newVideos = mutableListOf<Video>()
            bookInfoList.forEach { bookInfo ->
                VideoInteractionStateManager.updateCollectionFavoriteState(bookInfo.book_id, true)

                // A book with no videos is still marked favorite above but adds no row to the
                // list.
                if (bookInfo.video_list.size > 0) {
                    val firstVideo = bookInfo.video_list.first()
                    firstVideo.title = bookInfo.title ?: ""
                    firstVideo.totalNumber = bookInfo.video_total
                    firstVideo.book_info = bookInfo
                    firstVideo.is_favorite = true
                    newVideos.add(firstVideo)
                    // The same book object is stored in firstVideo.book_info, so that attached
                    // book is left with an empty video_list.
                    bookInfo.video_list = emptyList()
                    // Runs over every video gathered so far, so earlier videos have their like
                    // state pushed again for each later book.
                    newVideos.forEach { video ->
                        VideoInteractionStateManager.updateVideoLikeState(video.video_id.toString(), video.is_like)
                    }
                }
            }
            
            // 根据页码更新数据
            if (page == 1) {
                videosState.value = newVideos
            } else {
                // Later pages are appended without removing duplicates, so loading the same page
                // twice repeats its rows.
                videosState.value = videosState.value + newVideos
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        ToastUtil.show("加载收藏数据失败，请稍后重试")
    } finally {
        loadingState.value = false
    }
}
