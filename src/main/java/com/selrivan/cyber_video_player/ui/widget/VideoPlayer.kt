package com.selrivan.cyber_video_player.ui.widget

import android.util.Log
import android.view.SurfaceHolder
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.selrivan.cyber_video_player.manager.AliPlayerManager
import com.selrivan.cyber_video_player.manager.PlayerAdapter
import com.tencent.rtmp.ui.TXCloudVideoView

@Composable
fun VideoPlayer(
    playerManager: AliPlayerManager,
    isPlaying: Boolean,
    modifier: Modifier = Modifier,
    onPlaybackStateChanged: ((Boolean) -> Unit)? = null
) {
    val context = LocalContext.current
    // Held as state so the effect keyed on it restarts once the factory below assigns the view.
    var cloudVideoView by remember { mutableStateOf<TXCloudVideoView?>(null) }
    val isPreparing = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(false) }

    // Set TXCloudVideoView to player safely
    LaunchedEffect(playerManager, cloudVideoView) {
        // The first run sees null and does nothing; the effect runs again after the factory sets
        // the view.
        cloudVideoView?.let { view ->
            playerManager.let { manager ->
                try {
                    // Try PlayerAdapter first
                    val playerAdapterField = manager.javaClass.getDeclaredField("playerAdapter")
                    playerAdapterField.isAccessible = true
                    val playerAdapter = playerAdapterField.get(manager)

                    // A null adapter or player skips binding without throwing, so the fallback
                    // route is not tried in that case.
                    playerAdapter?.let { adapter ->
                        val txPlayerField = adapter.javaClass.getDeclaredField("txVodPlayer")
                        txPlayerField.isAccessible = true
                        val txPlayer = txPlayerField.get(adapter)

                        txPlayer?.let {
                            val setPlayerViewMethod = it.javaClass.getMethod(
                                "setPlayerView",
                                TXCloudVideoView::class.java
                            )
                            setPlayerViewMethod.invoke(it, cloudVideoView)
                            Log.d("VideoPlayer", "Successfully set TXCloudVideoView to TXVodPlayer")
                        }
                    }
                } catch (e: Exception) {
                    Log.e("VideoPlayer", "Error setting TXCloudVideoView: ${e.message}")

                    // Try to get SurfaceView from TXCloudVideoView and set it to player
                    try {
                        // Fallback reads a private field of TXCloudVideoView by name; any failure
                        // here, including the SurfaceHolder cast, is only logged.
                        val videoViewField = TXCloudVideoView::class.java.getDeclaredField("mVideoView")
                        videoViewField.isAccessible = true
                        val videoView = videoViewField.get(cloudVideoView)

                        videoView?.let {
                            // Get holder from SurfaceView and set to player
                            val getHolderMethod = it.javaClass.getMethod("getHolder")
                            val holder = getHolderMethod.invoke(it)
                            holder?.let {
                                playerManager.setDisplay(it as SurfaceHolder)
                            }
                        }
                    } catch (e2: Exception) {
                        Log.e("VideoPlayer", "Failed to get SurfaceHolder from TXCloudVideoView: ${e2.message}")
                    }
                }
            }
        }
    }

    // Create TXCloudVideoView
    AndroidView(
        factory = { ctx ->
            TXCloudVideoView(ctx).also {
                // Assigning this state triggers the binding effect above.
                cloudVideoView = it
                // Keep the screen on while the view is shown
                it.setKeepScreenOn(true)
                Log.d("VideoPlayer", "TXCloudVideoView keep screen on enabled")
            }
        },
        modifier = modifier,
        onRelease = { view ->
            // Cleanup when released
            playerManager.setDisplay(null)
            view.setKeepScreenOn(false)
            Log.d("VideoPlayer", "TXCloudVideoView keep screen on disabled on release")
            cloudVideoView = null
        }
    )

    // Setup prepared listener
    LaunchedEffect(playerManager) {
        // Keyed on playerManager, so this runs once per manager instance and clears the loading
        // flag on prepare. Launched before the play effect below, so on a first composition that
        // must start playback, the play effect's start-on-prepared listener is the one that stays.
        playerManager.setOnPreparedListener {
            isPreparing.value = false
        }
    }

    // Handle play/pause state changes
    LaunchedEffect(isPlaying) {
        // Keyed only on isPlaying, so this runs on first composition and again each time the flag
        // flips.
        if (isPlaying) {
            if (playerManager.isPrepared()) {
                // Check actual player state to determine whether to start or resume
                if (playerManager.currentStatus == PlayerAdapter.PlayerStatus.PAUSED) {
                    playerManager.resume()
                } else if (!playerManager.isPlaying()) {
                    // If status is IDLE, PREPARED, STOPPED, etc., use start(); a player that
                    // already plays goes on from where it is.
                    playerManager.start()
                }

                // Notify state changed
                onPlaybackStateChanged?.invoke(true)
            } else {
                // If not prepared, prepare and listen for completion
                isPreparing.value = true

                // Playback starts only after preparation completes, and the loading overlay is
                // cleared at that point.
                playerManager.setOnPreparedListener {
                    isPreparing.value = false
                    playerManager.start()
                    onPlaybackStateChanged?.invoke(true)
                }

                playerManager.prepare()
            }
        } else {
            // Only a playing player is paused: pausing one that never started would mark it
            // paused, and a later resume would then play nothing.
            if (playerManager.isPlaying()) playerManager.pause()
            onPlaybackStateChanged?.invoke(false)
        }
    }

    // Loading indicator
    if (isPreparing.value || isBuffering.value) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(48.dp),
                color = Color.White
            )
        }
    }
}
