/*
 * Shows the drama tab as a Compose screen inside a fragment, with a one-destination NavHost that
 * renders DramaScreen. The fragment-scoped DramaViewModel is shared by DramaScreen and
 * refreshData, so external refresh calls reach the same state the screen shows. When a book is
 * tapped, it is turned into a Video, serialized to JSON with Gson and passed by Intent to
 * VideoDetailActivity.
 */
package com.selrivan.cyber_video_player

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.google.gson.Gson
import com.selrivan.cyber_video_player.network.BookInfo
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.ui.activity.VideoDetailActivity
import com.selrivan.cyber_video_player.ui.page.DramaScreen
import com.selrivan.cyber_video_player.viewmodel.DramaViewModel

// 角色 / Role: Drama Tab (CategoryFragment.kt)
// 功能 / Description: 短剧主页，集成导航宿主
class CategoryFragment : Fragment() {
    /**
     * Created lazily against this fragment's ViewModelStore, so it is only usable once the
     * fragment is attached, and it outlives configuration changes.
     */
    private val viewModel: DramaViewModel by viewModels()

    companion object {
        fun newInstance(): CategoryFragment = CategoryFragment()
    }

    /**
     * Delegates to the shared view model, so the visible DramaScreen updates from the same state.
     */
    fun refreshData() {
        viewModel.refreshCurrentCategoryData()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            setContent {
                // remember keeps one controller across recompositions of this content.
                val navController = rememberNavController()

                NavHost(
                    navController = navController,
                    startDestination = "drama",
                    builder = {
                        composable("drama") {
                            // 定义导航逻辑
                            val onBookClick: (BookInfo) -> Unit = { book ->
                                // 将 BookInfo 转换为 Video 用于详情页显示
                                val videoToPlay = if (book.video_list.isNotEmpty()) {
                                    // Uses the book's first episode and attaches the whole
                                    // BookInfo, so the detail page gets both episode and series
                                    // data.
                                    val firstVideo = book.video_list[0]
                                    // With no episodes, video_id comes from the book_id string's
                                    // hashCode and play_url is left empty.
                                    firstVideo.copy(book_info = book)
                                } else {
                                    // 后备：如果没有列表信息，尝试直接使用 book_id
                                    Video(
                                        video_id = book.book_id.hashCode().toLong(),
                                        play_url = "",
                                        cover_url = book.cover_url,
                                        like_count = book.favorite_count,
                                        book_id = book.book_id,
                                        video_tags = book.book_tags,
                                        0,
                                        book_info = book
                                    )
                                }

                                // 通过 Intent 传递视频详情
                                val intent = Intent(context, VideoDetailActivity::class.java).apply {
                                    // The receiver must read the "video" extra as a JSON string,
                                    // whose value includes the nested book_info.
                                    putExtra("video", Gson().toJson(videoToPlay))
                                    // Passed as a Long, so it must be read with getLongExtra.
                                    putExtra("position", 0L)
                                }
                                context.startActivity(intent)
                            }

                            DramaScreen(
                                viewModel = viewModel,
                                onPlayVideo = onBookClick
                            )
                        }
                    }
                )
            }
        }
    }
}
