/*
 * Wraps a TXVodPlayer behind PlayerAdapter, turning caller commands into SDK calls and SDK play
 * events into PlayerStatus changes and listener callbacks. Commands flow in through the public
 * methods. prepare, start, pause and the other playback commands (but not setDisplay or the
 * getters) first require the main thread. Results come back through handlePlayEvent, which funnels
 * status changes through updateStatus. Both paths share the tracked status, the data source and a
 * short videoId that appears only in log lines. Callers set a source, then call start; prepare
 * only marks PREPARING, while PREPARED, STARTED and COMPLETED arrive from player events.
 */
package com.selrivan.cyber_video_player.manager

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.SurfaceHolder
import com.selrivan.App
import com.tencent.rtmp.ITXVodPlayListener
import com.tencent.rtmp.TXVodPlayConfig
import com.tencent.rtmp.TXVodPlayer

/**
 * Construction throws if the player cannot be built; the context is used only to create that
 * player.
 */
class TXPlayerAdapter(private val context: Context) : PlayerAdapter {
    companion object {
        private const val TAG = "TXPlayerAdapter"
    }

    /**
     * Created once in init and kept for the adapter's lifetime; release stops it, but the same
     * instance serves every later call.
     */
    private val txVodPlayer: TXVodPlayer
    /**
     * Each listener slot holds at most one callback; a setter replaces it, and null disables that
     * kind of notice.
     */
    private var onPlayerStateListener: PlayerAdapter.OnPlayerStateListener? = null
    private var onCompletionListener: PlayerAdapter.OnCompletionListener? = null
    private var onInfoListener: PlayerAdapter.OnInfoListener? = null
    private var onErrorListener: PlayerAdapter.OnErrorListener? = null
    private var onVideoSizeChangedListener: PlayerAdapter.OnVideoSizeChangedListener? = null

    /**
     * Changed only through updateStatus; start and resume refuse to act while it is ERROR, and
     * isPrepared reads it.
     */
    private var currentStatus: PlayerAdapter.PlayerStatus = PlayerAdapter.PlayerStatus.IDLE
    /**
     * Stored verbatim by setDataSource, or after validation by setVideoSource; start hands it to
     * the player.
     */
    private var dataSource: String? = null

    init {
        try {
            txVodPlayer = TXVodPlayer(context)
            // Cache files go under App.txCacheDir, and the config is applied before the listener
            // is attached and before any play call.
            val config = TXVodPlayConfig().apply {
                cacheFolderPath = App.txCacheDir.path
                setEnableRenderProcess(true)
                maxBufferSize = 0.5f
                maxPreloadSize = 0.5f
            }
            txVodPlayer.setConfig(config)
            Log.i(TAG, "player ---------init started")
            // Every SDK play event is routed to handlePlayEvent; network status reports are
            // ignored.
            txVodPlayer.setVodListener(object : ITXVodPlayListener {
                override fun onPlayEvent(player: TXVodPlayer?, event: Int, param: Bundle?) {
                    handlePlayEvent(event, param)
                }

                override fun onNetStatus(player: TXVodPlayer?, status: Bundle?) {}
            })
            Log.i(TAG, "player ---------init completed")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create TXVodPlayer", e)
            // Rethrowing makes construction fail instead of leaving the txVodPlayer val
            // unassigned, which Kotlin would not compile.
            throw e
        }
    }

    /**
     * A log label derived from the URL by setVideoSource; it stays unknown until then, and
     * setDataSource does not change it.
     */
    private var videoId: String = "unknown"

    /**
     * Maps the SDK's numeric play events, as labelled on each branch, to status changes and
     * listener calls; any code not listed is dropped.
     */
    private fun handlePlayEvent(event: Int, param: Bundle?) {
        when (event) {
            // 播放开始
            2004 -> {
                // STARTED is set here rather than in start(), so it reflects the player's own
                // start event.
                updateStatus(PlayerAdapter.PlayerStatus.STARTED)
                Log.d(TAG, "Playback started for videoId=" + videoId)
            }
            // 播放结束
            2006 -> {
                Log.d(TAG, "EVENT: PLAY_EVT_PLAY_END detected for videoId=" + videoId)
                // The status moves to COMPLETED before the completion callback runs, so a state
                // listener is told first and isPrepared already returns false inside onCompletion.
                updateStatus(PlayerAdapter.PlayerStatus.COMPLETED)
                Log.d(
                    TAG, "Status updated to COMPLETED for videoId=" + videoId +
                            ", onCompletionListener=" + onCompletionListener
                )
                if (onCompletionListener != null) {
                    Log.d(TAG, "Calling onCompletionListener for videoId=" + videoId)
                    onCompletionListener?.onCompletion()
                    Log.d(TAG, "onCompletionListener called successfully for videoId=" + videoId)
                }
                Log.d(TAG, "Playback completed processing finished for videoId=" + videoId)
            }

            // 缓冲开始
            2007 -> {
                // Buffering start and end only notify the info listener; currentStatus is left
                // unchanged.
                onInfoListener?.onInfo(PlayerAdapter.MEDIA_INFO_BUFFERING_START, 0)
            }

            // 点播准备完成
            2013 -> {
                // This is the only place PREPARED is set; prepare() itself stops at PREPARING.
                updateStatus(PlayerAdapter.PlayerStatus.PREPARED)
                Log.d(TAG, "Player prepared for videoId=" + videoId)
            }

            // 缓冲结束
            2014 -> {
                onInfoListener?.onInfo(PlayerAdapter.MEDIA_INFO_BUFFERING_END, 0)
            }
            // 分辨率变化
            2009 -> {
                // Without event data no size callback fires; a missing WIDTH or HEIGHT key is
                // reported as 0.
                if (param != null) {
                    val width = param.getInt("WIDTH", 0)
                    val height = param.getInt("HEIGHT", 0)
                    onVideoSizeChangedListener?.onVideoSizeChanged(width, height)
                }
            }

            // 播放错误
            -2301, -2302, -2303 -> {
                // Each of the three error events sets ERROR and then calls onError with the event
                // code itself and the MSG text or a fallback; the ERROR status then blocks start
                // and resume.
                val errorMsg = param?.getString("MSG") ?: "Unknown error"
                updateStatus(PlayerAdapter.PlayerStatus.ERROR)
                onErrorListener?.onError(event, errorMsg)
                Log.e(
                    TAG, "Player error for videoId=" + videoId +
                            ": event=" + event + ", msg=" + errorMsg
                )
            }

            // 直播首帧
            2002 -> {
                // Logged only; there is no status or listener change.
                Log.d(TAG, "Live stream first frame received for videoId=" + videoId)
            }

            // 点播首帧 (IDR)
            2003 -> {
                Log.d(TAG, "VOD first frame received (IDR) for videoId=" + videoId)
                // The first frame is reported as MEDIA_INFO_RENDERING_START with extra 0.
                onInfoListener?.onInfo(PlayerAdapter.MEDIA_INFO_RENDERING_START, 0)
            }
        }
    }

    /**
     * Assigns and notifies on every call, even when newStatus equals the current one, so listeners
     * may see repeats.
     */
    private fun updateStatus(newStatus: PlayerAdapter.PlayerStatus) {
        try {
            val oldStatus = currentStatus
            Log.d(
                TAG,
                "State changed: " + oldStatus + " -> " + newStatus + " for videoId=" + videoId
            )
            currentStatus = newStatus
            if (onPlayerStateListener != null) {
                onPlayerStateListener?.onPlayerStateChanged(newStatus)
            }
        } catch (e: Exception) {
            // Listener exceptions are caught here, so a failing callback neither escapes into the
            // SDK event path nor aborts the calling command; the new status is already assigned by
            // then.
            Log.e(TAG, "Error updating state", e)
        }
    }

    /**
     * Throws when called off the main thread; callers invoke it before their try block, so the
     * exception reaches the caller instead of being caught and turned into ERROR.
     */
    private fun checkMainThread() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            val e = IllegalStateException("Must be called on main thread")
            Log.e(TAG, "Not on main thread", e)
            throw e
        }
    }

    /**
     * Not thread-checked; failures are only logged and leave the status as it is, and null
     * detaches the surface.
     */
    override fun setDisplay(surfaceHolder: SurfaceHolder?) {
        try {
            if (surfaceHolder != null) {
                txVodPlayer.setSurface(surfaceHolder.surface)
                Log.d(TAG, "Display surface set for videoId=" + videoId)
            } else {
                txVodPlayer.setSurface(null)
                Log.d(TAG, "Display surface cleared for videoId=" + videoId)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error setting display for videoId=" + videoId, e)
        }
    }

    /**
     * Stores the URL without validating it, stopping playback or updating videoId; a null or empty
     * value makes a later prepare or start refuse.
     */
    override fun setDataSource(url: String?) {
        dataSource = url
    }

    override fun setVideoSource(url: String?) {
        checkMainThread()
        try {
            // A null or empty URL sets ERROR but keeps the previous dataSource, and current
            // playback is not stopped.
            if (url.isNullOrEmpty()) {
                Log.e(TAG, "Empty URL provided")
                updateStatus(PlayerAdapter.PlayerStatus.ERROR)
                return
            }
            // Current playback is stopped before the source is swapped, but the status is not
            // changed to STOPPED.
            txVodPlayer.stopPlay(false)
            dataSource = url
            videoId = extractVideoIdFromUrl(url)
            Log.d(TAG, "Data source set: $url, videoId: $videoId")
        } catch (e: Exception) {
            Log.e(TAG, "Error setting data source", e)
            updateStatus(PlayerAdapter.PlayerStatus.ERROR)
        }
    }
    override fun getDataSource(): String? = dataSource

    /**
     * For a/b?video_id=abc&x=1, the start index is the match position plus 9, the length of
     * video_id=, and the end stops at the ampersand, giving abc. Without that key, a/b/movie.mp4
     * yields the text after the last slash, cut to 20 characters. A URL ending in a slash, or one
     * with no slash at all, falls back to its hash code as text.
     */
    private fun extractVideoIdFromUrl(url: String): String {
        try {
            if (url.contains("video_id=")) {
                val startIndex = url.indexOf("video_id=") + 9
                val endIndex = if (url.indexOf("&", startIndex) != -1) url.indexOf(
                    "&",
                    startIndex
                ) else url.length
                return url.substring(startIndex, endIndex)
            }
            val lastSlash = url.lastIndexOf('/')
            if (lastSlash != -1 && lastSlash < url.length - 1) {
                return url.substring(lastSlash + 1).take(20)
            }
            return url.hashCode().toString()
        } catch (e: Exception) {
            return url.hashCode().toString()
        }
    }

    /**
     * Only validates dataSource and marks PREPARING; no player call happens here, so loading
     * begins with start().
     */
    override fun prepare() {
        checkMainThread()
        try {
            if (dataSource == null || dataSource!!.isEmpty()) {
                Log.e(TAG, "No data source set for videoId=" + videoId)
                updateStatus(PlayerAdapter.PlayerStatus.ERROR)
                return
            }

            updateStatus(PlayerAdapter.PlayerStatus.PREPARING)
            Log.d(TAG, "Preparing player for videoId=" + videoId)
        } catch (e: Exception) {
            Log.e(TAG, "Error preparing player for videoId=" + videoId, e)
            updateStatus(PlayerAdapter.PlayerStatus.ERROR)
        }
    }

    /**
     * Refuses, apart from a log line, in ERROR or with no source; otherwise it hands dataSource to
     * startVodPlay and leaves STARTED to the player's start event.
     */
    override fun start() {
        checkMainThread()
        try {
            if (currentStatus === PlayerAdapter.PlayerStatus.ERROR || dataSource.isNullOrEmpty()) {
                Log.e(
                    TAG, "Cannot start player in error state or empty URL for videoId=" + videoId
                )
                return
            }
            txVodPlayer.startVodPlay(dataSource)
            Log.d(
                TAG,
                "Player started for videoId=" + videoId + ", dataSource=" + dataSource
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error starting player for videoId=" + videoId, e)
            updateStatus(PlayerAdapter.PlayerStatus.ERROR)
        }
    }
    /**
     * Uses the same guard as start, without a log line, and does not update the status.
     */
    override fun resume() {
        checkMainThread()
        try {
            if (currentStatus === PlayerAdapter.PlayerStatus.ERROR || dataSource.isNullOrEmpty()) {
                return
            }
            txVodPlayer.resume()
            Log.d(TAG, "Player resume")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting player", e)
            updateStatus(PlayerAdapter.PlayerStatus.ERROR)
        }
    }

    /**
     * PAUSED is set unconditionally after the pause call, even if nothing was playing.
     */
    override fun pause() {
        checkMainThread()
        try {
            txVodPlayer.pause()
            updateStatus(PlayerAdapter.PlayerStatus.PAUSED)
        } catch (e: Exception) {
            Log.e(TAG, "Error pausing player for videoId=" + videoId, e)
            updateStatus(PlayerAdapter.PlayerStatus.ERROR)
        }
    }

    /**
     * Setting STOPPED also clears an earlier ERROR, so start's guard passes again.
     */
    override fun stop() {
        checkMainThread()
        try {
            txVodPlayer.stopPlay(false)
            updateStatus(PlayerAdapter.PlayerStatus.STOPPED)
            Log.d(TAG, "Player stopped for videoId=" + videoId)
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping player for videoId=" + videoId, e)
            updateStatus(PlayerAdapter.PlayerStatus.ERROR)
        }
    }

    override fun seekTo(position: Long) {
        checkMainThread()
        try {
            // toInt keeps only the low 32 bits, so positions outside the Int range wrap; the value
            // is passed on with its unit unchanged.
            txVodPlayer.seek(position.toInt())
            Log.d(TAG, "Seek to position: " + position + " for videoId=" + videoId)
        } catch (e: Exception) {
            Log.e(TAG, "Error seeking to position for videoId=" + videoId, e)
            updateStatus(PlayerAdapter.PlayerStatus.ERROR)
        }
    }

    /**
     * The rate is passed to the player without a range check, and a thrown exception sets ERROR.
     */
    override fun setSpeed(speed: Float) {
        checkMainThread()
        try {
            txVodPlayer.setRate(speed)
            Log.d(TAG, "Speed set to: $speed")
        } catch (e: Exception) {
            Log.e(TAG, "Error setting speed", e)
            updateStatus(PlayerAdapter.PlayerStatus.ERROR)
        }
    }

    /**
     * Falls back to 0 on failure, which callers cannot tell apart from a real position of 0.
     */
    override fun getCurrentPosition(): Long {
        try {
            return txVodPlayer.getCurrentPlaybackTime().toLong()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting current position for videoId=" + videoId, e)
            return 0
        }
    }

    /**
     * Also returns 0 on failure, the same value as an unknown or empty duration.
     */
    override fun getDuration(): Long {
        try {
            return txVodPlayer.getDuration().toLong()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting duration for videoId=" + videoId, e)
            return 0
        }
    }

    /**
     * Asks the player directly rather than reading currentStatus, so the two can disagree; any
     * exception yields false.
     */
    override fun isPlaying(): Boolean {
        try {
            return txVodPlayer.isPlaying()
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * True only while the status is exactly PREPARED; once the start event sets STARTED, it
     * returns false.
     */
    override fun isPrepared(): Boolean {
        return currentStatus === PlayerAdapter.PlayerStatus.PREPARED;
    }

    /**
     * Stops, detaches the surface and returns to IDLE; the player instance, listeners, dataSource
     * and videoId all stay set, so start's guard still passes afterwards.
     */
    override fun release() {
        checkMainThread()
        try {
            txVodPlayer.stopPlay(false)
            txVodPlayer.setSurface(null)
            updateStatus(PlayerAdapter.PlayerStatus.IDLE)
            Log.d(TAG, "Player released for videoId=" + videoId)
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing player for videoId=" + videoId, e)
            updateStatus(PlayerAdapter.PlayerStatus.ERROR)
        }
    }

    /**
     * Listener setters only swap the stored reference, and the change applies from the next event.
     */
    override fun setOnPlayerStateListener(listener: PlayerAdapter.OnPlayerStateListener?) {
        this.onPlayerStateListener = listener
    }

    override fun setOnCompletionListener(listener: PlayerAdapter.OnCompletionListener?) {
        this.onCompletionListener = listener
    }

    override fun setOnInfoListener(listener: PlayerAdapter.OnInfoListener?) {
        this.onInfoListener = listener
    }

    override fun setOnErrorListener(listener: PlayerAdapter.OnErrorListener?) {
        this.onErrorListener = listener
    }

    override fun setOnVideoSizeChangedListener(listener: PlayerAdapter.OnVideoSizeChangedListener?) {
        this.onVideoSizeChangedListener = listener
    }
}
