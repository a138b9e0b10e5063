/*
 * Hosts the recommended-video page as a Compose VideoScreen and feeds fragment-level events into
 * it. Two channels carry those events: the Compose state shouldAutoPlay and the StateFlow
 * refreshTriggeredFlow, both passed to VideoScreen as arguments. The host calls updateCurrentVideo
 * or refreshData, and these change that state. The returned-video callback is only built in
 * onCreateView, so updateCurrentVideo reaches VideoScreen only after the view exists. Lifecycle
 * hooks pause and release players through the shared VideoPreloadManager.
 */
package com.selrivan.cyber_video_player

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.selrivan.cyber_video_player.manager.GlobalPlaybackManager
import com.selrivan.cyber_video_player.manager.VideoPreloadManager
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.ui.page.VideoScreen
import com.selrivan.cyber_video_player.viewmodel.RecommendBookViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * 推荐视频页面Fragment
 * 使用Jetpack Compose构建UI，管理视频播放和界面状态
 */
class VideoFragment : Fragment() {
    
    companion object {
        fun newInstance(): VideoFragment {
            return VideoFragment()
        }
    }

    /**
     * Scoped to the host activity, so this is the same RecommendBookViewModel instance that other
     * fragments of that activity get.
     */
    private val viewModel: RecommendBookViewModel by activityViewModels()

    // 当前播放的视频ID
    private var currentPlayingVideoId: Long? = null

    // 是否应该触发自动播放
    private var shouldAutoPlay by mutableStateOf(true)

    // 当前Fragment中的页面索引
    private var scrollPage: Int = -1

    // 当从其他Fragment返回时使用的回调
    private var onReturnedVideoCallback: ((Video, Long) -> Unit)? = null

    // 刷新状态标记
    private val refreshTriggeredFlow = MutableStateFlow(false)

    // 刷新完成回调
    private var refreshCompleteCallback: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // 创建处理来自其他Fragment返回视频的回调
        onReturnedVideoCallback = { video, position ->
            Log.d("VideoFragment", "Processing returned video: ${video.video_id}, position: $position")

            // 直接设置视频ID，无需检查是否更改
            Log.d("VideoFragment", "Different video detected, updating video and playback")

            // 停止所有视频播放
            GlobalPlaybackManager.getInstance().stopAll()

            // 更新ViewModel中的视频
            viewModel.updateVideo(video)

            // 立即设置当前视频ID
            currentPlayingVideoId = video.video_id

            // 设置播放状态
            shouldAutoPlay = true

            lifecycleScope.launch {
            }
        }

        return ComposeView(requireContext()).apply {
            setContent {
                MaterialTheme {
                    // shouldAutoPlay is Compose state read inside setContent, so each change to
                    // its value recomposes this call with the new value.
                    VideoScreen(
                        this@VideoFragment.viewModel,
                        this@VideoFragment.lifecycle,
                        this@VideoFragment.onReturnedVideoCallback,
                        this@VideoFragment.shouldAutoPlay,
                        refreshTriggeredFlow,
                        remember(this@VideoFragment) {
                            {
                                // 确保在主线程执行
                                Handler(Looper.getMainLooper()).post {
                                    Log.d("VideoFragment", "收到刷新完成回调，重置刷新状态")
                                    // Resetting to false lets the next refreshData change the flow
                                    // again, because a StateFlow emits nothing when set to the
                                    // value it already holds.
                                    refreshTriggeredFlow.value = false
                                    // Runs after the reset, so any listener sees the flag already
                                    // back at false.
                                    refreshCompleteCallback?.invoke()
                                }
                            }
                        }
                    )
                }
            }
        }
    }

    override fun onPause() {
        // context is null once the fragment is detached, and in that case nothing is paused.
        super.onPause()
        // 暂停所有视频
        context?.let { VideoPreloadManager.getInstance(it).pauseAll() }
    }

    override fun onDestroy() {
        // As in onPause, the release is skipped when the fragment has no context.
        super.onDestroy()
        // 释放所有播放器资源
        context?.let { VideoPreloadManager.getInstance(it).releaseAll() }
    }

    /**
     * 接收从其他Fragment返回的视频和播放位置
     * 此方法是对onReturnedVideoCallback的包装
     */
    fun updateCurrentVideo(video: Video, position: Long) {
        // Timeline of about 250 ms. Auto-play is switched off and this video's player released.
        // After 200 ms the returned-video callback stops all playback, puts the video into the
        // ViewModel and sets auto-play. A false-then-true flip 50 ms later gives VideoScreen one
        // more change to observe. requireContext throws if the fragment is not attached.
        Log.d("VideoFragment", "Received returned video: ${video.video_id}, position: $position")

        // 重置当前状态
        currentPlayingVideoId = null

        // 暂时停止自动播放
        shouldAutoPlay = false

        // 释放该视频的播放器
        VideoPreloadManager.getInstance(requireContext()).releasePlayer(video.video_id)

        // 延迟执行，确保UI组件已准备就绪
        lifecycleScope.launch {
            // 短暂延迟，确保布局和滚动操作完成
            delay(100)

            // 再次设置播放状态
            shouldAutoPlay = true

            // 短暂延迟后再次确保播放状态
            delay(100)
            shouldAutoPlay = true

            // 通知VideoScreen处理返回的视频
            onReturnedVideoCallback?.invoke(video, position)

            // 稍微再延迟一点后再次刷新播放状态，确保视频开始播放
            shouldAutoPlay = false
            // The value drops to false and returns to true because assigning true to state that
            // already holds true causes no recomposition.
            delay(50)
            shouldAutoPlay = true
        }
    }

    /** The host's second tap on 首页: VideoScreen refreshes as on a pull down. */
    fun refreshData() {
        // Calling this again while a refresh is pending emits nothing, since the flag only returns
        // to false through the refresh-complete lambda.
        refreshTriggeredFlow.value = true
    }
}
