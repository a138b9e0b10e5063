/*
 * Wraps one TXPlayerAdapter behind control methods that must run on the main thread. It mirrors
 * the adapter's state in currentStatus, and an exception from the adapter becomes the ERROR status
 * instead of escaping. Adapter callbacks set up in init update currentStatus and the first-frame
 * flag, and they call the completion and render listeners. Meanwhile start, pause, resume, stop,
 * setDataSource and release drive a VideoWatchTracker in step with playback. The ids from
 * setCurrentVideoInfo are read when start begins tracking, and setDisplay replays the position
 * saved at pause when a surface comes back.
 */
package com.selrivan.cyber_video_player.manager

import android.content.Context
import android.os.Looper
import android.util.Log
import android.view.SurfaceHolder
import androidx.compose.runtime.mutableStateOf

class AliPlayerManager(private val context: Context) {
    /**
     * Assigned once in init, outside the try, so a failure while constructing the adapter
     * propagates out of this constructor instead of becoming ERROR.
     */
    private var playerAdapter: PlayerAdapter
    private var currentVideoId: Long = 0 // 当前视频 ID
    /**
     * Written by pause from the adapter's position and cleared to 0 by start; setDisplay seeks
     * back to it. For example, a pause at 12000 followed by setDisplay(holder) while PAUSED seeks
     * to 12000, but after start nothing is replayed.
     */
    private var lastPosition: Long = 0L // 暂停时的位置

    /**
     * Written both by the adapter's state listener and by each control method. Once it is ERROR,
     * start and resume refuse to run, and only setDataSource with a non-empty URL or release set
     * it back to IDLE.
     */
    var currentStatus: PlayerAdapter.PlayerStatus = PlayerAdapter.PlayerStatus.IDLE

    private var mRenderFrameListener: () -> Unit = {}


    // 渲染状态跟踪
    private val hasRenderingStartedState = mutableStateOf<Boolean>(false)

    /**
     * Backed by Compose state, so composables that read it recompose when the first frame arrives
     * or when setDataSource resets it.
     */
    var hasRenderingStarted: Boolean
        get() = hasRenderingStartedState.value
        set(value) {
            hasRenderingStartedState.value = value
        }


    // 重置渲染状态
    fun resetRenderingState() {
        hasRenderingStarted = false
    }


    /**
     * Both listeners default to no-ops and are read when the event happens, so setting them later
     * takes effect without registering anything with the adapter again.
     */
    private var onPauseStatusListener: () -> Unit = {}
    private var onCompletionListener: () -> Unit = {}

    /**
     * Begun in start, paused in pause and resumed in resume; setDataSource, stop and release stop
     * it.
     */
    private val watchTracker = VideoWatchTracker()
    private var currentBookId: String = ""

    init {
        Log.i("AliPlayerManager", "player ---------init started")
        playerAdapter = TXPlayerAdapter(context)
        Log.d("AliPlayerManager", "init: playerAdapter = $playerAdapter")

        try {
            playerAdapter.setOnPlayerStateListener(object : PlayerAdapter.OnPlayerStateListener {
                // This listener is swapped out by setOnPreparedListener, whose replacement also
                // mirrors the state.
                override fun onPlayerStateChanged(newState: PlayerAdapter.PlayerStatus) {
                    currentStatus = newState
                    Log.d("AliPlayerManager", "onPlayerStateChanged: $newState")
                }
            })
            playerAdapter.setOnCompletionListener(object : PlayerAdapter.OnCompletionListener {
                override fun onCompletion() {
                    onCompletionListener.invoke()
                }
            })
            playerAdapter.setOnInfoListener(object : PlayerAdapter.OnInfoListener {
                override fun onInfo(what: Int, extra: Int) {
                    Log.d("AliPlayerManager", "Player info: what=$what, extra=$extra")
                    when (what) {
                        // The first-frame code is the only one acted on. The flag is set before the
                        // listener runs, so the listener sees hasRenderingStarted as true.
                        PlayerAdapter.MEDIA_INFO_RENDERING_START -> {
                            // 第一帧渲染开始
                            hasRenderingStarted = true // 设置渲染标志
                            mRenderFrameListener.invoke()
                            Log.d(
                                "AliPlayerManager",
                                "Rendering started for video: ${hashCode()}"
                            )
                        }
                    }
                }
            })
            // setOnErrorListener replaces this listener with one that also calls the caller's
            // callback.
            playerAdapter.setOnErrorListener(object : PlayerAdapter.OnErrorListener {
                override fun onError(code: Int, message: String?) {
                    currentStatus = PlayerAdapter.PlayerStatus.ERROR
                    Log.e("AliPlayerManager", "Player error: code=$code, message=$message")
                }
            })
            Log.i("AliPlayerManager", "player ---------init completed")
        } catch (e: Exception) {
            Log.e("AliPlayerManager", "Error initializing player", e)
            currentStatus = PlayerAdapter.PlayerStatus.ERROR
        }
    }

    /**
     * A null holder only detaches the surface. A surface being attached seeks back only when the
     * player is prepared, playing or paused and a pause position above 0 is saved.
     */
    fun setDisplay(surfaceHolder: SurfaceHolder?) {
        try {
            playerAdapter.setDisplay(surfaceHolder)
            if (surfaceHolder != null && isPrepared() && lastPosition > 0) {
                seekTo(lastPosition)
            }
        } catch (e: Exception) {
            Log.e("AliPlayerManager", "Error setting display", e)
            currentStatus = PlayerAdapter.PlayerStatus.ERROR
        }
    }

    /**
     * Only stores the ids; call it before start, which passes them to the tracker.
     */
    fun setCurrentVideoInfo(videoId: Long, bookId: String) {
        Log.d("AliPlayerManager", "setCurrentVideoInfo 方法被调用: videoId=$videoId, bookId=$bookId")
        currentVideoId = videoId
        currentBookId = bookId
    }

    fun setDataSource(url: String) {
        checkMainThread()
        try {
            // An empty URL marks ERROR but leaves the current source and tracking untouched,
            // because it returns before the stop below.
            if (url.isEmpty()) {
                Log.e("AliPlayerManager", "Empty URL provided")
                currentStatus = PlayerAdapter.PlayerStatus.ERROR
                return
            }
            // The old playback and tracking stop, and the render flag clears, before the new
            // source is set, so hasRenderingStarted waits for this source's own first frame.
            playerAdapter.stop()
            watchTracker.stopTracking()
            resetRenderingState() // 重置渲染标志
            currentStatus = PlayerAdapter.PlayerStatus.IDLE
            playerAdapter.setVideoSource(url)
            Log.d("AliPlayerManager", "Data source set: $url")
        } catch (e: Exception) {
            Log.e("AliPlayerManager", "Error setting data source", e)
            currentStatus = PlayerAdapter.PlayerStatus.ERROR
        }
    }

    /**
     * Runs prepare, start and pause in that order. If none throws, the status ends at PAUSED,
     * tracking has begun and paused, and the pause listener has fired.
     */
    fun preload() {
        prepare()
        start()
        pause()
    }

    fun prepare() {
        checkMainThread()
        // A prepared, playing or paused player keeps its state: preparing it again would only mark
        // it unprepared, and the next play would start it over from the beginning.
        if (isPrepared()) return
        try {
            // Set to PREPARING before the call; the adapter's state listener later moves it on to
            // PREPARED or another state.
            currentStatus = PlayerAdapter.PlayerStatus.PREPARING
            playerAdapter.prepare()
            Log.d("AliPlayerManager", "Preparing player")
        } catch (e: Exception) {
            Log.e("AliPlayerManager", "Error preparing player", e)
            currentStatus = PlayerAdapter.PlayerStatus.ERROR
        }
    }

    fun start() {
        checkMainThread()
        try {
            if (currentStatus == PlayerAdapter.PlayerStatus.ERROR) {
                Log.e("AliPlayerManager", "Cannot start player in error state")
                return
            }

            playerAdapter.start()
            currentStatus = PlayerAdapter.PlayerStatus.STARTED
            // Cleared so that a later setDisplay does not seek back to a pause point from before
            // this start.
            lastPosition = 0L
            Log.d("AliPlayerManager", "Player started")
            Log.d(
                "AliPlayerManager",
                "调用 watchTracker.startTracking: currentVideoId=$currentVideoId, currentBookId=$currentBookId, duration=${getDuration()}"
            )
            // Duration is read once at start; it is 0 if the adapter throws. The player gives
            // seconds and the tracker takes milliseconds.
            watchTracker.startTracking(currentVideoId, currentBookId, getDuration() * 1000)
        } catch (e: Exception) {
            Log.e("AliPlayerManager", "Error starting player", e)
            currentStatus = PlayerAdapter.PlayerStatus.ERROR
        }
    }

    fun pause() {
        checkMainThread()
        try {
            // The position is read before the adapter pauses. The pause listener runs after the
            // status is PAUSED, so inside it isPause() returns true.
            lastPosition = playerAdapter.getCurrentPosition()
            playerAdapter.pause()
            currentStatus = PlayerAdapter.PlayerStatus.PAUSED
            onPauseStatusListener.invoke()
            Log.d("AliPlayerManager", "Player paused at position: $lastPosition")
            watchTracker.pauseTracking()
        } catch (e: Exception) {
            Log.e("AliPlayerManager", "Error pausing player", e)
            currentStatus = PlayerAdapter.PlayerStatus.ERROR
        }
    }

    fun resume() {
        checkMainThread()
        try {
            if (currentStatus == PlayerAdapter.PlayerStatus.ERROR) {
                Log.e("AliPlayerManager", "Cannot resume player in error state")
                return
            }

            playerAdapter.resume()
            currentStatus = PlayerAdapter.PlayerStatus.STARTED
            Log.d("AliPlayerManager", "Player resumed at position: $lastPosition")
            // Continues the session begun by start; only start calls startTracking.
            watchTracker.resumeTracking()
        } catch (e: Exception) {
            Log.e("AliPlayerManager", "Error resuming player", e)
            currentStatus = PlayerAdapter.PlayerStatus.ERROR
        }
    }

    fun stop() {
        checkMainThread()
        try {
            playerAdapter.stop()
            // STOPPED is not counted by isPrepared, so a later prepare calls the adapter again.
            currentStatus = PlayerAdapter.PlayerStatus.STOPPED
            Log.d("AliPlayerManager", "Player stopped")
            watchTracker.stopTracking()

        } catch (e: Exception) {
            Log.e("AliPlayerManager", "Error stopping player", e)
            currentStatus = PlayerAdapter.PlayerStatus.ERROR
        }
    }

    fun seekTo(position: Long) {
        checkMainThread()
        try {
            // On success the status is left as it is; only a throw changes it, to ERROR.
            playerAdapter.seekTo(position)
            Log.d("AliPlayerManager", "Seek to position: $position")
        } catch (e: Exception) {
            Log.e("AliPlayerManager", "Error seeking to position", e)
            currentStatus = PlayerAdapter.PlayerStatus.ERROR
        }
    }

    fun setSpeed(speed: Float) {
        checkMainThread()
        try {
            playerAdapter.setSpeed(speed)
            Log.d("AliPlayerManager", "Speed set to: $speed")
        } catch (e: Exception) {
            Log.e("AliPlayerManager", "Error setting speed", e)
            currentStatus = PlayerAdapter.PlayerStatus.ERROR
        }
    }

    /**
     * Has no main-thread check, and returns 0 if the adapter throws; start calls it for the
     * tracker.
     */
    fun getDuration(): Long {
        try {
            return playerAdapter.getDuration()
        } catch (e: Exception) {
            Log.e("AliPlayerManager", "Error getting duration", e)
            return 0L
        }
    }

    fun release() {
        checkMainThread()
        try {
            // The order is stop, detach the surface, then release. Listeners stored in this
            // manager are kept.
            playerAdapter.stop()
            playerAdapter.setDisplay(null)
            playerAdapter.release()
            currentStatus = PlayerAdapter.PlayerStatus.IDLE
            Log.d("AliPlayerManager", "Player released")
            watchTracker.stopTracking()
        } catch (e: Exception) {
            Log.e("AliPlayerManager", "Error releasing player", e)
            currentStatus = PlayerAdapter.PlayerStatus.ERROR
        }
    }

    /**
     * Only PREPARED, STARTED and PAUSED count as prepared; IDLE, PREPARING, STOPPED and ERROR do
     * not.
     */
    fun isPrepared(): Boolean {
        return currentStatus in setOf(
            PlayerAdapter.PlayerStatus.PREPARED,
            PlayerAdapter.PlayerStatus.STARTED,
            PlayerAdapter.PlayerStatus.PAUSED
        )
    }

    fun isPlaying(): Boolean {
        return currentStatus == PlayerAdapter.PlayerStatus.STARTED
    }

    fun isPause(): Boolean {
        return currentStatus == PlayerAdapter.PlayerStatus.PAUSED
    }

    /**
     * Has no main-thread check and returns 0 if the adapter throws.
     */
    fun getCurrentPosition(): Long {
        try {
            return playerAdapter.getCurrentPosition()
        } catch (e: Exception) {
            Log.e("AliPlayerManager", "Error getting current position", e)
            return 0L
        }
    }

    fun setOnPreparedListener(listener: () -> Unit) {
        // This replaces the state listener installed in init. The replacement still mirrors
        // currentStatus, and the callback fires once, on the next PREPARED: a callback that
        // starts the player (which prepares it again) would otherwise restart it for ever.
        var pending: (() -> Unit)? = listener
        playerAdapter.setOnPlayerStateListener(object : PlayerAdapter.OnPlayerStateListener {
            override fun onPlayerStateChanged(newState: PlayerAdapter.PlayerStatus) {
                currentStatus = newState
                Log.d("AliPlayerManager", "onPlayerStateChanged: $newState")
                if (newState == PlayerAdapter.PlayerStatus.PREPARED) {
                    // also clears pending before invoke runs, so a PREPARED raised from inside the
                    // callback finds null and does not call it again.
                    pending?.also { pending = null }?.invoke()
                }
            }
        })
    }

    fun setOnCompletionListener(listener: () -> Unit) {
        onCompletionListener = listener
    }

    fun setOnPauseListener(listener: () -> Unit) {
        onPauseStatusListener = listener
    }

    fun setOnRenderingStartListener(listener: () -> Unit) {
        mRenderFrameListener = listener
    }

    /**
     * Replaces the error listener from init. The status becomes ERROR before the callback runs,
     * and a null message is passed on as an empty string.
     */
    fun setOnErrorListener(listener: (code: Int, message: String) -> Unit) {
        playerAdapter.setOnErrorListener(object : PlayerAdapter.OnErrorListener {
            override fun onError(code: Int, message: String?) {
                currentStatus = PlayerAdapter.PlayerStatus.ERROR
                listener.invoke(code, message ?: "")
            }
        })
    }

    /**
     * Every caller runs this before its try block, so the IllegalStateException is logged here and
     * then reaches the caller instead of becoming ERROR.
     */
    private fun checkMainThread() {
        if (Thread.currentThread() != Looper.getMainLooper().thread) {
            val error = IllegalStateException("Must be called on main thread")
            Log.e("AliPlayerManager", "Not on main thread", error)
            throw error
        }
    }
}
