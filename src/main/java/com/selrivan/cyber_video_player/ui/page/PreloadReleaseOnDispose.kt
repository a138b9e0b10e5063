/*
 * Adapts the preload manager to Compose's DisposableEffectResult, so disposing the effect calls
 * releaseAll on that manager.
 */
package com.selrivan.cyber_video_player.ui.page

import androidx.compose.runtime.DisposableEffectResult
import com.selrivan.cyber_video_player.manager.VideoPreloadManager

/**
 * 预加载管理器的释放实现
 * 确保退出时正确释放所有预加载的播放器资源
 */
class PreloadReleaseOnDispose(
    private val preloadManager: VideoPreloadManager
) : DisposableEffectResult {
    /**
     * Compose calls this when the owning DisposableEffect leaves composition or its keys change.
     */
    override fun dispose() {
        preloadManager.releaseAll()
    }
}
