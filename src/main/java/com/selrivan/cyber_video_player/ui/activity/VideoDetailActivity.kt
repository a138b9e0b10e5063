/*
 * Shows a detail screen for one video that the caller passes as JSON in the intent, and when
 * closing hands the last-shown video and its position back to the caller as an activity result.
 * onCreate stops global playback and pauses the list screen's preloaded player for a short window.
 * It also empties the detail preload pool, then hosts VideoDetailScreen, whose callbacks keep the
 * activity's fields current. finish() reads those fields: it resets playback speed, copies the
 * collection's favorite state into the current video and builds the result through
 * saveCurrentVideoState. onDestroy releases the detail players and stops playback again.
 */
package com.selrivan.cyber_video_player.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsetsController
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.gson.Gson
import com.selrivan.cyber_video_player.manager.GlobalPlaybackManager
import com.selrivan.cyber_video_player.manager.VideoDetailPreloadManager
import com.selrivan.cyber_video_player.manager.VideoInteractionStateManager
import com.selrivan.cyber_video_player.manager.VideoPreloadManager
import com.selrivan.cyber_video_player.network.BookInfo
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.ui.page.VideoDetailScreen
import com.selrivan.cyber_video_player.viewmodel.VideoDetailViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VideoDetailActivity : ComponentActivity() {
    
    companion object {
        private const val TAG = "VideoDetailActivity"
    }
    
    // ✅ 保存当前视频状态，用于在finish()时返回
    private var mCurrentVideo: Video? = null
    /**
     * Collection info for the video on screen, set by onVideoChanged; finish() only syncs
     * favorites and sends a result when this is non-null and video_total is above zero.
     */
    private var mBookInfo: BookInfo? = null
    /**
     * Id of the video that currentPlayPosition belongs to; both are written together by
     * onPositionChanged.
     */
    private var currentVideoId: Long = 0
    /**
     * Last position reported by the screen; reset to 0 in saveCurrentVideoState when it belongs to
     * a different video than mCurrentVideo.
     */
    private var currentPlayPosition: Long = 0
    /**
     * Set by finish() so the pause loop in onCreate stops pausing the preloaded player once the
     * page is closing.
     */
    private var finishPage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get data from intent
        val videoJson = intent.getStringExtra("video") ?: ""
        // Defaults to 0 when absent, and is passed to the screen as initialPosition.
        val position = intent.getLongExtra("position", 0)
        // -1 when the caller gives no index; forwarded unchanged to the screen.
        val videoIndex = intent.getIntExtra("video_index", -1) // ✅ 获取视频索引
        val isFromHome = intent.getBooleanExtra("is_home", false)
        val isOnCompleted = intent.getBooleanExtra("isOnCompleted", false)
        
       // A parse failure yields null, and then no pause loop starts and nothing is composed inside
       // the Surface.
       val video = try {
            Gson().fromJson(videoJson, Video::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing video data", e)
            null
        }
        Log.d(TAG, "Received video: ${video?.video_id}, position: $position")
        
        // ✅ 进入详情页前，先停止所有播放
        GlobalPlaybackManager.getInstance().stopAll()
        
        // ✅ 立即暂停当前播放的视频（从VideoPreloadManager获取的预加载播放器）
        video?.let { 
            // Runs in lifecycleScope, so destroying the activity cancels the loop, which ends in
            // the CancellationException branch.
            lifecycleScope.launch {
                try {
                    // Gets this video's player from the list screen's preload pool. Each iteration
                    // waits before pausing, so the first pause comes 200 ms after launch and the
                    // last at 3400 ms.
                    val playerToPause = VideoPreloadManager.getInstance(this@VideoDetailActivity).getPreloadedPlayer(it)
                    // 每200ms循环暂停，共持续3.4秒（17个循环）
                    repeat(17) { loopIndex ->
                        delay(200) // 每200ms暂停一次
                        // After finish() the loop keeps running and logging, but it no longer
                        // calls pause.
                        if(!finishPage) {
                            playerToPause.pause()
                        } 
                        Log.d(TAG, "Paused VideoPreloadManager player at interval ${(loopIndex + 1) * 200}ms")
                    }
                } catch (e: CancellationException) {
                    Log.d(TAG, "Pause loop coroutine was canceled")
                } catch (e: Exception) {
                    // Any other failure, such as one from getPreloadedPlayer, is only logged, and
                    // the activity carries on.
                    Log.e(TAG, "Error pausing video player", e)
                }
            }
        }
        
        // ✅ 页面初始化时，重置所有预加载管理器
        VideoDetailPreloadManager.getInstance(this).releaseAll()
        // releaseAll on the line above runs before composition starts, so the screen begins with
        // an empty detail preload pool.
        setContent {
            MaterialTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // viewModel() scopes the view model to this activity, so it outlives
                    // configuration changes.
                    val viewModel: VideoDetailViewModel = viewModel()

                    video?.let {
                        // The two callbacks only write activity fields, which finish() and
                        // saveCurrentVideoState read later. The placeholder is an empty string
                        // when the video has no book_info.
                        VideoDetailScreen(
                            currentVideo = it,
                            placeHolderUrl = it.book_info?.cover_url ?: "",
                            viewModel = viewModel,
                            initialPosition = position,
                            videoIndex = videoIndex, // ✅ 传递 videoIndex
                            lifecycle = lifecycle,
                            isFromHome = isFromHome,
                            onPositionChanged = { videoId, pos ->
                                currentVideoId = videoId
                                currentPlayPosition = pos
                             },
                            onVideoChanged = { video, bookInfo ->
                                mCurrentVideo = video
                                mBookInfo = bookInfo
                            }
                        )
                    }

                }
            }
        }

        // ✅ 保持在详情页时的沉浸式设置
        setupImmersiveMode()
    }

    /**
     * Lets content draw behind the system bars, sets bar behavior by API level and makes both bars
     * transparent.
     */
    private fun setupImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // ✅ 沉浸式状态栏（透明）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 onward only the swipe-to-show behavior is set through the insets
            // controller.
            window?.insetsController?.systemBarsBehavior =
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            // Below API 30 the legacy flags hide the status and navigation bars in sticky
            // immersive mode with a stable, full-screen layout.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    )
        }

        // ✅ 确保状态栏和导航栏透明，内容延伸到系统栏下方
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
    }

    /**
     * onResume and onPause only log.
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
    }

     override fun onPause() {
        super.onPause()
         Log.d(TAG, "onPause")
     }
    
    // ✅ 保存当前视频状态
    private fun saveCurrentVideoState() {
        // Only called from finish(), after the favorite sync. It sets RESULT_OK with
        // returned_video and returned_position, or leaves the result unset.
        Log.d(TAG, "saveCurrentVideoState() called")
        try {
            // 检查是否有有效数据或是否为新建合集（video_total为0）
            Log.d(TAG, "mCurrentVideo: ${mCurrentVideo?.video_id}, mBookInfo: ${mBookInfo?.book_id}, currentPlayPosition: $currentPlayPosition")
            
            // Example: a collection with video_total 0 takes the else branch, so setResult is not
            // called and the caller gets the activity's default result.
            if (mCurrentVideo != null && mBookInfo != null && mBookInfo!!.video_total > 0) {
                Log.d(TAG, "Saving current video state: ${mCurrentVideo?.video_id}")
                
                // 不保存video_list，只保存当前播放的视频
                val collectionToPass = BookInfo(
                    mBookInfo!!.book_id,
                    mBookInfo!!.title,
                    mBookInfo!!.cover_url,
                    mBookInfo!!.book_tags ?: emptyList(),
                    mBookInfo!!.favorite_count,
                    mBookInfo!!.author_name,
                    mBookInfo!!.desc_info,
                    mBookInfo!!.video_total
                ).apply {
                    // The copy keeps the collection fields but has an empty video_list, so the
                    // returned JSON carries no video list.
                    video_list = emptyList() // 清空列表，不保存
                }
                
                val intent = Intent().apply {
                    // 更新mCurrentVideo的book_info
                    mCurrentVideo?.book_info = collectionToPass
                    // Serialized after book_info was replaced by the trimmed copy, so it also
                    // overrides the book_info that finish() assigned.
                    val videoJson = Gson().toJson(mCurrentVideo)
                    Log.d(TAG, "Generated videoJson: $videoJson")
                    putExtra("returned_video", videoJson)
                    // Example: the screen last reported position 5000 for video 7 but
                    // mCurrentVideo is video 9, so 0 is returned.
                    if (mCurrentVideo == null || currentVideoId != mCurrentVideo!!.video_id) {
                        // ✅ 如果 mCurrentVideo 为空，或者 ID 不匹配，重置位置
                        currentPlayPosition = 0L
                    }
                    putExtra("returned_position", currentPlayPosition)
                    // ✅ 调试日志：确认保存的位置
                    Log.d(TAG, "Saving position: $currentPlayPosition for video: ${mCurrentVideo?.video_id}")
                }
                setResult(Activity.RESULT_OK, intent)
                Log.d(TAG, "Set result with RESULT_OK")
            } else {
                if (mBookInfo != null && mBookInfo!!.video_total <= 0) {
                    Log.d(TAG, "Skipping save: collection exists but has no videos (video_total: ${mBookInfo!!.video_total})")
                } else {
                    Log.d(TAG, "Skipping save: mCurrentVideo or mBookInfo is null")
                }
            }
        } catch (e: Exception) {
            // A failure while building the result is logged, and finish() still goes on to close
            // the activity.
            Log.e(TAG, "Error saving current video state", e)
        }
    }
    
    // ✅ 重写finish方法，在关闭时保存状态
    override fun finish() {
        // Set first so the pause loop in onCreate stops pausing the player straight away.
        finishPage = true
        // Playback speed is set back to 1.0 through both calls before the result is built.
        GlobalPlaybackManager.getInstance().setPlaybackSpeed(0, 1.0f)
        // ✅ 恢复播放页原始倍速设置
        GlobalPlaybackManager.getInstance().setGlobalPlaybackSpeed(1.0f)
        
        // ✅ 在关闭前将最新收藏状态同步到当前视频
        if (mCurrentVideo != null && mBookInfo != null && mBookInfo!!.video_total > 0) {
            // Reads the collection's current favorite state by book_id, so the returned video
            // carries it in is_favorite.
            val isCollectionFavorited = VideoInteractionStateManager.isCollectionFavorited(mBookInfo!!.book_id)
            // ✅ 更新视频的favorite状态和book_info
            mCurrentVideo?.is_favorite = isCollectionFavorited
            // This book_info is replaced again by the trimmed copy inside saveCurrentVideoState.
            mCurrentVideo?.book_info = mBookInfo
        }
        // ✅ 再保存当前视频状态到result（带上同步后的收藏状态）
        saveCurrentVideoState()
        
        // ✅ 调用父类finish方法，关闭Activity
        super.finish()
    }

    override fun onDestroy() {
        super.onDestroy()

        // ✅ 清理资源
        try {
            // Cleanup runs after super.onDestroy; any exception from releasing players or stopping
            // playback is caught and logged.
            val detailPreloadManager = VideoDetailPreloadManager.getInstance(this)
            Log.d(TAG, "Releasing all players in onDestroy")
            detailPreloadManager.releaseAll()
            
            // ✅ 确保在Activity销毁时停止所有播放
            GlobalPlaybackManager.getInstance().stopAll()
            
            Log.d(TAG, "onDestroy completed successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error in onDestroy", e)
        }
    }
}
