package com.selrivan.cyber_video_player.ui.page

import android.content.Context
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrivan.cyber_video_player.network.ApiService
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.ui.widget.EnhancedGlideImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun likeTabBooleanValue(state: MutableState<Boolean>): Boolean = state.value

private fun setLikeTabBooleanValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun likeTabPullRefresh(
    coroutineScope: CoroutineScope,
    likeIsRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    pullDistance: MutableState<Float>,
    likeTotal: Long,
    api: ApiService,
    likeList: MutableState<List<Video>>,
    likePage: MutableState<Int>,
    likeCurrentPage: MutableState<Int>,
) {
    Log.d("Refresh", "喜欢列表下拉刷新触发")
    // Launches and returns at once, and the refresh runs in the given scope.
    coroutineScope.launch {
        val doRefresh: suspend () -> Unit = {
            refreshLikeTabList(
                isRefreshing = likeIsRefreshing,
                isLoadingMore = isLoadingMore,
                pullDistance = pullDistance,
                likeTotal = likeTotal,
                api = api,
                likeList = likeList,
                likePage = likePage,
                likeCurrentPage = likeCurrentPage
            )
        }
        doRefresh()
    }
}

private fun likeTabFloatValue(state: MutableState<Float>): Float = state.value

private fun setLikeTabFloatValue(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun likeTabLoadMore(
    isLoadingMore: MutableState<Boolean>,
    likeIsRefreshing: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    isLoadingMore2: MutableState<Boolean>,
    likeTotal: MutableState<Boolean>,
    likePage: MutableState<Int>,
    likeTotal2: Long,
    api: ApiService,
    likeCurrentPage: MutableState<Int>,
) {
    // 仅在未加载中且还可以加载更多时触发
    if (!isLoadingMore.value && likeIsRefreshing.value) {
        Log.d("LoadMore", "喜欢列表触发加载更多")
        // Set before the coroutine starts, so a second trigger arriving before the load runs sees
        // true and returns without launching another load.
        isLoadingMore.value = true
        val doLoadMore: suspend () -> Unit = {
            loadMoreLikeTabList(
                likeIsRefreshing = isLoadingMore2,
                likeTotal = likeTotal,
                likePage = likePage,
                likeTotal2 = likeTotal2,
                api = api,
                likeCurrentPage = likeCurrentPage,
                canLoadMore = likeIsRefreshing,
                isLoadingMore = isLoadingMore,
            )
        }
        coroutineScope.launch {
            doLoadMore()
        }
    }
}

private fun LazyGridScope.likeTabGridItems(
    likeList: MutableState<List<Video>>,
    likeIsRefreshing: MutableState<Boolean>,
    context: Context,
    pullDistance: MutableState<Float>,
) {
    // The list is read once, so every item in this pass comes from the same snapshot.
    val videos = likeList.value
    items(videos) { video ->
        likeTabItemBody(video, context)()
    }
    // 刷新中或正在下拉时，显示占满整行的加载指示
    if (likeIsRefreshing.value || likeTabFloatValue(pullDistance) > 0f) {
        // maxLineSpan makes the indicator take a whole row, whatever the column count.
        item(
            span = {
                GridItemSpan(maxLineSpan)
            },
        ) {
            likeTabLoadingIndicator(likeIsRefreshing)()
        }
    }
}

@Composable
fun HistoryGridItem(
    video: Video,
    onClick: () -> Unit,
) {
    // This runs on every recomposition, not once per image load.
    Log.i("MineScreen", "load image --- ${video.cover_url ?: ""}")
    // Padding comes before clickable and background, so the 4dp bottom gap is neither clickable
    // nor white.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp)
                .clickable { onClick() }
                .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 封面
        Box(
            modifier =
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .aspectRatio(0.75f)
                    .background(Color.Gray),
            contentAlignment = Alignment.TopStart,
        ) {
            EnhancedGlideImage(
                imageUrl = video.cover_url ?: "",
                contentDescription = video.title ?: "",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )

            Text(
                "全${video.totalNumber}集",
                modifier =
                    Modifier
                        .offset(x = -3.dp, y = 4.dp)
                        .align(Alignment.BottomEnd)
                        .padding(horizontal = 2.dp),
                color = Color.White,
                fontSize = 10.sp,
            )
        }

        // 标题
        Text(
            text = video.title ?: "",
            modifier =
                Modifier
                    .padding(top = 4.dp)
                    .fillMaxWidth(),
            // 充满容器宽度
            color = Color.Black,
            fontSize = 13.sp,
            fontWeight = FontWeight.Normal,
            maxLines = 1,
        )

        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .wrapContentHeight(),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = "观看至${video.video_index + 1}集",
                modifier =
                    Modifier
                        .padding(bottom = 4.dp)
                        .padding(horizontal = 0.dp)
                        .align(Alignment.TopStart),
                color = Color.Gray,
                fontSize = 10.sp,
                lineHeight = 12.sp,
            )
        }
    }
}
