/*
 * Renders a search page: a top bar with a back button and a text field, and below it a loading,
 * error, empty or results view chosen from the state flows of SearchViewModel. Typed text normally
 * goes to the view model as the query. Text that starts with a fixed bracketed prefix is instead
 * handed to AcceptInviteActivity, and the field and the search are cleared. A snapshotFlow over
 * the list's last visible index asks the view model for the next page near the end. Tapping a
 * result builds a Video, serialises it with Gson and opens VideoDetailActivity.
 */
package com.selrivan.cyber_video_player.ui.page

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.gson.Gson
import com.selrivan.cyber_video_player.R
import com.selrivan.cyber_video_player.network.BookInfo
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.ui.activity.AcceptInviteActivity
import com.selrivan.cyber_video_player.ui.activity.VideoDetailActivity
import com.selrivan.cyber_video_player.ui.util.noRippleClickable
import com.selrivan.cyber_video_player.viewmodel.SearchViewModel
import kotlinx.coroutines.delay

@Composable
fun SearchScreen(
    viewModel: SearchViewModel = viewModel(),
    onBack: () -> Unit,
    onPlayVideo: (video: Video) -> Unit
) {
    // Each collected flow is read through a State delegate, so any new emission recomposes this
    // screen, and reads inside lambdas get the value current at call time.
    val searchQuery by viewModel.searchQuery.collectAsState()
    val searchResults by viewModel.searchResults.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    
    // This list state is never passed to VideoWaterfallGrid here, so the paging check below only
    // fires if this state is tied to a scrolling list.
    val videoListState = rememberLazyListState()
    val context = LocalContext.current
    // The field keeps its own TextFieldValue (text plus selection) rather than mirroring
    // searchQuery, so every clear path must reset both this state and the view model.
    var textFieldState by remember { mutableStateOf(TextFieldValue("")) }
    
    // 获取状态栏高度
    val systemBarInsets = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()

    // 滚动接近列表末尾时加载更多
    LaunchedEffect(videoListState) {
        // snapshotFlow re-runs this block when the layout info it reads changes, and emits only
        // when the resulting index differs from the last one.
        snapshotFlow {
            videoListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
        }.collect { lastVisibleItemIndex ->
            val totalItemCount = searchResults.size
            // Worked example: with 20 results, a last visible index of 15 or more triggers a load
            // (15 >= 20 - 5). The isLoading check keeps a request in flight from being repeated,
            // and hasMoreData stops requests after the last page. A null index, meaning nothing is
            // laid out, never loads.
            if (lastVisibleItemIndex != null &&
                lastVisibleItemIndex >= totalItemCount - 5 &&
                !isLoading &&
                viewModel.hasMoreData
            ) {
                viewModel.loadMoreSearchResults()
            }
        }
    }

    // 主容器
    Box(Modifier.fillMaxSize()) {
        // 顶部搜索栏 - 使用TopAppBar
        TopAppBar(
            modifier = Modifier.statusBarsPadding(),
            backgroundColor = Color.Transparent,
            elevation = 0.dp,
            content = {
                Box(
                    Modifier
                        .size(40.dp)
                        .align(Alignment.CenterVertically)
                        .noRippleClickable { onBack() },
                    contentAlignment = Alignment.TopStart
                ) {
                    // The icon is centred inside the 40 dp tappable box, so the whole box acts as
                    // the back target.
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = "返回",
                        tint = Color.Black,
                        modifier = Modifier.align(Alignment.Center)
                    )
                }
                SearchBar(
                    textFieldValue = textFieldState,
                    onValueChange = { 
                        textFieldState = it
                        if (it.text.startsWith("【地瓜故事】")) {
                            // The whole pasted text, prefix included, goes to the invite screen
                            // under the "PREFILL_CODE" extra.
                            context.startActivity(Intent(context, AcceptInviteActivity::class.java).apply { 
                                putExtra("PREFILL_CODE", it.text) 
                            })
                            // Resetting the field and calling clearSearch means the prefixed text
                            // never reaches updateSearchQuery and does not stay in the box.
                            textFieldState = TextFieldValue("")
                            viewModel.clearSearch()
                        } else {
                            // Each ordinary edit only pushes the text to the view model; in this
                            // screen performSearch is called only from the search tap.
                            viewModel.updateSearchQuery(it.text)
                        }
                    },
                    onClearClick = { 
                        textFieldState = TextFieldValue("")
                        viewModel.clearSearch() 
                    },
                    onSearchClick = {
                        if (!textFieldState.text.startsWith("【地瓜故事】")) {
                            // This repeats the prefix check so a prefixed text can never start a
                            // search, even if it is still in the field.
                            viewModel.performSearch()
                        }
                    }
                )
            }
        )
    
        // 内容区域
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 60.dp + systemBarInsets),
            contentAlignment = Alignment.TopStart
        ) {
            // Branch order matters. The spinner shows only while there are no results, so later
            // page loads keep the grid on screen. An error outranks the empty view. An empty query
            // with no results falls through to the grid, which then has nothing to show.
            when {
                // 首次加载状态
                isLoading && searchResults.isEmpty() -> {
                    LoadingView()
                }
                // 错误状态
                errorMessage != null -> {
                    // The !! is needed because errorMessage is a delegated property, so the null
                    // check above cannot smart-cast it.
                    ErrorView(errorMessage = errorMessage!!)
                }
                // 空结果状态 - 仅当有搜索内容但结果为空时显示
                searchQuery.isNotEmpty() && searchResults.isEmpty() -> {
                    EmptyResultView()
                }
                // 正常显示搜索结果
                else -> {
                    // Loading more can also be driven from the grid through onLoadMore, in
                    // addition to the scroll watcher above.
                    VideoWaterfallGrid(
                        videos = searchResults,
                        canLoadMore = viewModel.hasMoreData,
                        isLoading = isLoading,
                        onLoadMore = { viewModel.loadMoreSearchResults() },
                        onItemClick = { bookInfo ->
                            // 从BookInfo创建Video对象进行播放
                            val video = if (bookInfo.video_list.isNotEmpty()) {
                                // The book's first video is copied with book_info set to the
                                // tapped book, so the detail screen receives the book together
                                // with the video.
                                bookInfo.video_list.first().copy(book_info = bookInfo)
                            } else {
                                // When the book has no videos, a Video is built positionally from
                                // the book's fields, with "" and 0 in the second and seventh
                                // slots. Its id is book_id.hashCode() widened to Long, so it can
                                // be negative and two ids can collide.
                                Video(
                                    bookInfo.book_id.hashCode().toLong(),
                                    "",
                                    bookInfo.cover_url,
                                    bookInfo.favorite_count,
                                    bookInfo.book_id,
                                    bookInfo.book_tags,
                                    0,
                                    bookInfo
                                )
                            }
                            context.startActivity(Intent(context, VideoDetailActivity::class.java).apply {
                                // The Video crosses into the activity as a JSON string under
                                // "video", and playback position starts at 0L.
                                putExtra("video", Gson().toJson(video))
                                putExtra("position", 0L)
                            })
                        }
                    )
                }
            }
        }
    }
}

@Composable
fun SearchBar(
    textFieldValue: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onClearClick: () -> Unit,
    onSearchClick: () -> Unit
) {
    // The FocusRequester is remembered so the same instance stays attached to the text field
    // across recompositions.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    
    // 确保搜索框获得焦点
    LaunchedEffect(Unit) {
        // The 200 ms wait gives the field time to be laid out with its focusRequester before
        // requestFocus. Keyed on Unit, this runs once each time SearchBar enters composition. The
        // keyboard controller may be null, hence the safe call.
        delay(200)
        focusRequester.requestFocus()
        keyboardController?.show()
    }
    
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) gives the card all the width the trailing "搜索" label leaves free. Its 52 dp
        // height minus 6 dp padding on each side leaves 40 dp for the content row.
        Card(
            modifier = Modifier
                .weight(1f)
                .height(52.dp)
                .padding(6.dp),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.LightGray.copy(alpha = 0.4f)
            ),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This one grey is shared by the search icon and the clear icon.
                val tintColor = Color(0xFF8A8A8A)
                Icon(
                    painter = painterResource(R.drawable.icon_sousuo_zhuye_new),
                    contentDescription = "搜索",
                    tint = tintColor,
                    modifier = Modifier.size(20.dp)
                )
                
                Spacer(modifier = Modifier.width(8.dp))
                
                // The decorationBox only draws the inner field, so there is no placeholder, border
                // or underline. maxLines = 1 keeps the field on one line.
                BasicTextField(
                    value = textFieldValue,
                    onValueChange = onValueChange,
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(focusRequester)
                        .heightIn(min = 40.dp),
                    maxLines = 1,
                    textStyle = TextStyle(
                        color = Color.Black,
                        fontSize = 14.sp
                    ),
                    decorationBox = { innerTextField ->
                        innerTextField()
                    }
                )
                
                // The clear button appears only while the field holds text. Its 24 dp size
                // includes an 8 dp start padding, leaving a 16 dp icon.
                if (textFieldValue.text.isNotEmpty()) {                
                    Box(Modifier
                        .size(24.dp)
                        .padding(start = 8.dp)
                        .wrapContentHeight(Alignment.CenterVertically)
                        .noRippleClickable { onClearClick() },
                        contentAlignment = Alignment.TopStart
                    ) {
                        Icon(
                            imageVector = Icons.Default.Clear,
                            contentDescription = "清除",
                            tint = tintColor
                        )
                    }
                }
            }
        }
        
        // The plain text label is the search button, tapped through noRippleClickable. Its 52 dp
        // height matches the card so the two line up.
        Text(
            text = "搜索",
            color = Color.Black,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier
                .wrapContentWidth()
                .height(52.dp)
                .wrapContentHeight(Alignment.CenterVertically)
                .padding(start = 8.dp, end = 6.dp)
                .noRippleClickable {
                    // The tap only forwards to the caller; the prefix guard and performSearch live
                    // in SearchScreen.
                    onSearchClick()
                }
        )
    }
}

@Composable
fun LoadingView() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // The spinner is centred in the full content area below the top bar.
        CircularProgressIndicator(color = Color.White)
    }
}

@Composable
fun ErrorView(errorMessage: String) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The fixed title sits above the view model's message, which is centre-aligned so long
            // errors wrap evenly.
            Text(
                text = "搜索失败",
                color = Color.White,
                fontSize = 18.sp
            )
            
            Spacer(modifier = Modifier.height(8.dp))
            
            Text(
                text = errorMessage,
                color = Color(0xFF8A8A8A),
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
fun EmptyResultView() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The empty state shows a large search icon in the same grey as the search bar icons,
            // with a message below.
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = "搜索",
                tint = Color(0xFF8A8A8A),
                modifier = Modifier.size(64.dp)
            )
            
            Spacer(modifier = Modifier.height(16.dp))
            
            Text(
                text = "未找到相关内容",
                color = Color(0xFF8A8A8A),
                fontSize = 16.sp
            )
        }
    }
}
