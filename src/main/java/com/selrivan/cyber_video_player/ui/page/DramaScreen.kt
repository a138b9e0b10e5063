/*
 * Shows a category-paged feed of drama items, where each category page is a two-column staggered
 * grid with pull-to-refresh at the top and pull-up-to-load-more at the bottom. DramaScreen keeps a
 * HorizontalPager and the view model's selectedCategory in step through two LaunchedEffects, so
 * either a swipe or a tapped chip changes the shown category. Each CategoryPage reads its own
 * entry from uiStateMap and shows a loading, error or grid state. VideoWaterfallGrid installs
 * LoadMoreNestedScrollConnection, which turns upward overscroll past the end of the list into a
 * load-more call and a progress value.
 */
package com.selrivan.cyber_video_player.ui.page

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selrivan.cyber_video_player.network.BookInfo
import com.selrivan.cyber_video_player.ui.activity.SearchActivity
import com.selrivan.cyber_video_player.ui.util.noRippleClickable
import com.selrivan.cyber_video_player.ui.widget.CustomNavigationBar
import com.selrivan.cyber_video_player.ui.widget.EnhancedGlideImage
import com.selrivan.cyber_video_player.ui.widget.ErrorView
import com.selrivan.cyber_video_player.viewmodel.DramaViewModel

// 上拉加载更多的嵌套滚动连接
class LoadMoreNestedScrollConnection(
    private val density: Density,
    private val triggerDistancePx: Float = 0f, // 触发加载的上拉阈值
    private val videos: List<BookInfo>,
    private val isLoadingMore: Boolean,
    private val onLoadMore: () -> Unit,
    private val onPullProgressChange: (Float) -> Unit
) : NestedScrollConnection {

    /**
     * Pixels of upward overscroll gathered since the last reset. It lives only as long as this
     * connection instance, which VideoWaterfallGrid rebuilds whenever its remember keys change.
     */
    private var pullOffset = 0f
    /**
     * Divisor for the progress callback, so the reported progress runs from 0 to 1; it is also the
     * cap applied in onPostScroll.
     */
    private val maxPullOffset = with(density) { 80.dp.toPx() } // 最大上拉距离

    /**
     * Runs before the list scrolls. It lowers pullOffset when the user drags back down after an
     * upward overscroll, and it does nothing while pullOffset is 0.
     */
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // 列表非空且未在加载时响应
        if (!videos.isEmpty() && !isLoadingMore) {
            // A positive y here is a downward drag. The pullOffset check keeps normal downward
            // scrolling from reporting progress.
            if (available.y > 0 && pullOffset > 0) { // 用户回拉，减少上拉位移
                pullOffset = (pullOffset - available.y).coerceAtLeast(0f)
                onPullProgressChange(pullOffset / maxPullOffset)
                // Reports the horizontal part of available as consumed and none of the vertical
                // part.
                return available.copy(y = 0f)
            }
        }
        return Offset.Zero
    }

    /**
     * Runs after the list has taken what it can, so any vertical delta still available was left
     * over by the list.
     */
    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource
    ): Offset {
        // 列表非空且未在加载时响应
        if (!videos.isEmpty() && !isLoadingMore) {
            // A negative y that the list could not use means it is already at its end and the
            // finger is still moving up. Subtracting a negative delta increases the offset.
            if (available.y < 0) { // 列表已到底部，用户继续上拉
                // 增加上拉位移
                pullOffset = (pullOffset - available.y).coerceAtMost(maxPullOffset)
                onPullProgressChange(pullOffset / maxPullOffset)

                // 达到阈值时立即触发加载
                if (pullOffset >= triggerDistancePx) {
                    // The callback passed by VideoWaterfallGrid is already guarded by canLoadMore.
                    // The offset and progress are reset right after the call, so one upward
                    // gesture can fire once per trigger distance.
                    onLoadMore()
                    // 重置状态
                    pullOffset = 0f
                    onPullProgressChange(0f)
                }

                return available.copy(y = 0f)
            }
        }
        // For the other cases, the interface's default is returned, which is Offset.Zero.
        return super.onPostScroll(consumed, available, source)
    }

    /**
     * Lifting the finger always clears the pull state and hides the footer, unless isLoadingMore
     * keeps it shown. Loading more happens only in onPostScroll.
     */
    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        // 松手后重置上拉状态，不触发加载
        pullOffset = 0f
        onPullProgressChange(0f)
        return super.onPostFling(consumed, available)
    }
}

/**
 * Screen entry point. onPlayVideo receives the tapped item, and the search button starts
 * SearchActivity from the composition's context.
 */
@Composable
fun DramaScreen(
    viewModel: DramaViewModel = viewModel(),
    onPlayVideo: (BookInfo) -> Unit,
) {
    // These three collect StateFlows from the view model. A new value from any of them recomposes
    // the screen.
    val uiState by viewModel.uiState.collectAsState()
    // selectedCategory is the value both LaunchedEffects below compare against the pager.
    val selectedCategory by viewModel.selectedCategory.collectAsState()
    val isLoadingMore by viewModel.isLoadingMore.collectAsState()
    val context = LocalContext.current

    // 使用remember避免每次重组都创建新集合
    val validCategories = remember {
        // The order of this list sets the pager page indices, and its first entry is the one
        // CategoryPage checks to choose the recommend loaders. The entries must stay distinct
        // because they are used as LazyRow keys.
        listOf("推荐", "言情", "都市", "玄幻", "悬疑", "名著", "历史", "古文", "短故事")
    }

    // 获取当前分类的索引
    val currentCategoryIndex = validCategories.indexOf(selectedCategory).coerceAtLeast(0)

    // HorizontalPager状态
    val pagerState = rememberPagerState(
        initialPage = currentCategoryIndex,
        pageCount = { validCategories.size }
    )

    // 记录当前页码，避免不必要的重组
    val currentPageIndex = remember { mutableIntStateOf(currentCategoryIndex) }

    // 同步Pager滑动到ViewModel
    LaunchedEffect(pagerState.currentPage) {
        // currentPageIndex starts equal to the initial page. This skips the first run and any run
        // where the page did not really change.
        if (pagerState.currentPage != currentPageIndex.intValue) {
            currentPageIndex.intValue = pagerState.currentPage
            val newCategory = validCategories[pagerState.currentPage]
            // When the view model itself caused the scroll through the effect below, the category
            // already matches, so switchCategory is not called a second time.
            if (newCategory != selectedCategory) {
                viewModel.switchCategory(newCategory)
            }
        }
    }

    // 同步ViewModel到Pager
    LaunchedEffect(selectedCategory) {
        // A category missing from the list gives -1 and is ignored, so the pager stays where it
        // is.
        val newIndex = validCategories.indexOf(selectedCategory)
        if (newIndex != -1 && newIndex != pagerState.currentPage) {
            // scrollToPage jumps without animation. The resulting change to currentPage starts the
            // effect above again, and its category check stops it there.
            pagerState.scrollToPage(newIndex)
            currentPageIndex.intValue = newIndex
        }
    }

    // The navigation bar and chips sit at their natural height, and weight(1f) on the Box below
    // gives the pager all the remaining height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.LightGray.copy(alpha = 0.2f)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CustomNavigationBar(
            onSearchClick = {
                val intent = Intent(context, SearchActivity::class.java)
                context.startActivity(intent)
            }
        )
        Spacer(modifier = Modifier.height(3.dp))

        // 分类导航标签部分
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // The category string is the stable key, which is why the entries in validCategories
            // must not repeat.
            items(
                items = validCategories,
                key = { it } // 使用稳定的key
            ) { category ->
                CategoryChip(
                    category = category,
                    isSelected = category == selectedCategory,
                    viewModel = viewModel
                )
            }
        }
        Spacer(modifier = Modifier.height(3.dp))

        // 视频列表部分 - 使用HorizontalPager
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // 收集每个分类的状态
            val uiStateMap by viewModel.uiStateMap.collectAsState()
            // Each page is composed from its index. Only pages that the pager lays out are
            // composed, and every page gets the whole uiStateMap.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
            ) { page ->
                val category = validCategories[page]
                // isLoadingMore is a single screen-wide flag, so every composed page sees the same
                // value.
                CategoryPage(
                    page = page,
                    category = category,
                    uiStateMap = uiStateMap,
                    isLoadingMore = isLoadingMore,
                    viewModel = viewModel,
                    onPlayVideo = onPlayVideo
                )
            }
        }
    }
}

// 单个分类的页面
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun CategoryPage(
    page: Int,
    category: String,
    uiStateMap: Map<String, DramaViewModel.UiState>,
    isLoadingMore: Boolean,
    viewModel: DramaViewModel,
    onPlayVideo: (BookInfo) -> Unit,
) {
    // 每个页面只关注自己分类的状态
    val uiState = uiStateMap[category] ?: DramaViewModel.UiState.Loading
    // The refreshing flag is shared through the view model, so any composed page's indicator
    // reflects a refresh started on any page.
    val isRefreshing by viewModel.isRefreshing.collectAsState()

    // A pull past the threshold calls onRefresh. The view model's isRefreshing then drives the
    // indicator.
    val pullRefreshState = rememberPullRefreshState(
        refreshing = isRefreshing,
        onRefresh = { viewModel.onRefresh() }
    )

    // Clears the refreshing flag once this page's state has left Loading, whether it ended in
    // Success or in Error. If a page has no entry in the map, it counts as Loading.
    LaunchedEffect(uiState) {
        if (isRefreshing && uiState !is DramaViewModel.UiState.Loading) {
            viewModel.setRefreshing(false)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .pullRefresh(pullRefreshState),
        contentAlignment = Alignment.TopStart
    ) {
        // The map entry picks one of three views, and the refresh indicator is drawn over all of
        // them.
        when (uiState) {
            is DramaViewModel.UiState.Loading -> {
                FullScreenLoading()
            }

            is DramaViewModel.UiState.Error -> {
                // Retry reloads with refresh = true. The first category in validCategories goes to
                // the recommend loader, and every other category goes to the tag loader.
                ErrorView(
                    message = uiState.message,
                    onRetry = {
                        if (category == "推荐") {
                            viewModel.loadRecommendBooks(refresh = true)
                        } else {
                            viewModel.loadBooksByTag(category, refresh = true)
                        }
                    }
                )
            }

            is DramaViewModel.UiState.Success -> {
                // canLoadMore comes from the Success state and is checked inside the load-more
                // callback built in VideoWaterfallGrid.
                VideoWaterfallGrid(
                    videos = uiState.books,
                    canLoadMore = uiState.canLoadMore,
                    isLoading = uiState is DramaViewModel.UiState.Loading,
                    isLoadingMore = isLoadingMore,
                    onLoadMore = {
                        if (category == "推荐") {
                            viewModel.loadMoreRecommendBooks()
                        } else {
                            viewModel.loadMoreTagBooks(category)
                        }
                    },
                    onItemClick = onPlayVideo
                )
            }
        }

        // 下拉刷新指示器
        PullRefreshIndicator(
            refreshing = isRefreshing,
            state = pullRefreshState,
            modifier = Modifier.align(Alignment.TopCenter)
        )
    }
}

/**
 * Two-column staggered grid. Upward overscroll at the end of the grid calls onLoadMore, through
 * the connection, while canLoadMore is true.
 */
@Composable
fun VideoWaterfallGrid(
    videos: List<BookInfo>,
    canLoadMore: Boolean,
    isLoading: Boolean,
    isLoadingMore: Boolean = false,
    onLoadMore: () -> Unit,
    onItemClick: (BookInfo) -> Unit,
) {
    // Written by the connection's progress callback. Any value above 0 adds the footer item to the
    // grid.
    var pullProgress by remember { mutableStateOf(0f) }
    val density = LocalDensity.current

    // 创建上拉加载的滚动连接
    val scrollConnection = remember(videos, isLoadingMore, canLoadMore) {
        // The connection copies videos and isLoadingMore when it is built, so the remember keys
        // rebuild it whenever they change. canLoadMore is a key because the onLoadMore lambda
        // captures it. A rebuild also resets pullOffset to 0.
        LoadMoreNestedScrollConnection(
            density = density,
            triggerDistancePx = with(density) { 30.dp.toPx() },
            videos = videos,
            isLoadingMore = isLoadingMore,
            onLoadMore = { if (canLoadMore) onLoadMore() },
            onPullProgressChange = { progress -> pullProgress = progress }
        )
    }

    // The connection is placed on the parent of the grid, so the grid's scroll deltas pass through
    // onPreScroll and onPostScroll.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .nestedScroll(scrollConnection)
    ) {
        LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                horizontal = 5.dp,
                vertical = 3.dp
            ),
            verticalItemSpacing = 3.dp,
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            items(videos) { video ->
                VideoCard(
                    video = video,
                    onClick = { onItemClick(video) }
                )
            }

            // 正在加载更多或上拉中时显示底部加载项
            if (isLoadingMore || pullProgress > 0) {
                // FullLine spans both columns, so the footer sits centred under the two staggered
                // columns.
                item(span = StaggeredGridItemSpan.FullLine) {
                    LoadMoreItem(isLoading = isLoadingMore)
                }
            }
        }
    }
}

/**
 * Footer content: a small spinner while a load is running, and otherwise a gray hint text shown
 * during the pull.
 */
@Composable
fun LoadMoreItem(
    isLoading: Boolean,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                strokeWidth = 2.dp
            )
        } else {
            Text(
                text = "加载更多...",
                color = Color.Gray,
                fontSize = 14.sp
            )
        }
    }
}

// 加载状态项
@Composable
private fun FullScreenLoading() {
    // Fills the page and centres a white indeterminate spinner. It is shown while a category's
    // state is Loading or has no entry yet.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = Color.White)
    }
}

/**
 * Tapping the chip that is already selected refreshes that category, and tapping any other chip
 * switches to it. The pager then follows through the selectedCategory effect in DramaScreen.
 */
@Composable
internal fun CategoryChip(
    category: String,
    isSelected: Boolean,
    viewModel: DramaViewModel
) {
    // The selected chip is marked only by color and a 1sp larger font. The background call comes
    // after the click modifier and before the padding.
    Text(
        text = category,
        color = if (isSelected) Color.Black else Color.Gray,
        fontSize = if (isSelected) 17.sp else 16.sp,
        fontWeight = FontWeight.Normal,
        modifier = Modifier
            .noRippleClickable {
                if (isSelected) {
                    // 当前分类，刷新数据
                    viewModel.refreshCurrentCategoryData()
                } else {
                    // 切换到新分类
                    viewModel.switchCategory(category)
                }
            }
            .background(
                color = Color.Transparent,
                shape = RoundedCornerShape(5.dp)
            )
            .padding(
                horizontal = 5.dp,
                vertical = 6.dp
            )
    )
}

@Composable
internal fun VideoCard(
    video: BookInfo,
    onClick: () -> Unit
) {
    // The interaction source is remembered so the same instance is kept across recompositions of
    // this card.
    val interactionSource = remember { MutableInteractionSource() }

    // Both container and content colors are white, so the text below sets its own color
    // explicitly.
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 2.dp),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White,
            contentColor = Color.White
        ),
        interactionSource = interactionSource
    ) {
        Column {
            // 视频封面区域
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.7f)
            ) {
                // A null cover URL or title is passed to the image as an empty string. Crop fills
                // the 0.7 width-to-height box, which is taller than wide.
                EnhancedGlideImage(
                    model = video.cover_url ?: "",
                    contentDescription = video.title ?: "",
                    modifier = Modifier.fillMaxSize(),
                    scale = ContentScale.Crop
                )

                // 集数标识
                video.show_num?.let { showNum ->
                    if (showNum.isNotEmpty()) {
                        // The badge is drawn only when show_num is non-null and not empty. The
                        // gradient fades to half-opaque black at the bottom so the white text
                        // stays readable over the cover.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .align(Alignment.BottomStart)
                                .background(
                                    Brush.verticalGradient(
                                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.5f))
                                    )
                                )
                                .padding(
                                    start = 8.dp,
                                    top = 24.dp,
                                    bottom = 6.dp
                                ),
                        ) {
                            Text(
                                text = showNum,
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Normal
                            )
                        }
                    }
                }
            }

            // 视频标题和信息
            Column(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
                // A null title is shown as empty text, clipped to two lines.
                Text(
                    text = video.title ?: "",
                    color = Color.Black,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    maxLines = 2, // 设置最大行数为2
                    overflow = TextOverflow.Ellipsis, // 超出两行时显示省略号
                    modifier = Modifier
                        .padding(bottom = 2.dp)
                )

                // Tags are joined with a middle dot, followed by the total. For example, tags A
                // and B with a total of 80 give A·B·全80集. When book_tags is null, orEmpty leaves
                // only the total part.
                Text(
                    text = video.book_tags?.joinToString(separator = "·").orEmpty() + "·全" + video.video_total + "集",
                    color = Color.Gray,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .padding(top = 2.dp) // 使用padding创建间距
                )
            }
        }
    }
}
