// Stand-in for the Tencent player SDK's TXVodPlayer. The SDK is not served by any registry and
// decodes video natively, so this plays nothing: it keeps a playback clock on the main looper and
// tells its listener what happened, never from inside the call that caused it.
// After startVodPlay(url): 2013 (prepared), then 2004 (begin) and 2003 (first frame), and 2006 when
// the clock reaches the duration. A pause() before the clock starts holds it: 2013 and 2003 come,
// and 2004 waits for resume(); a 2004 whose play was paused before it is told is dropped. An empty or unusable URL gives -2301 with a Bundle "MSG".
// Times from getDuration() and getCurrentPlaybackTime() are in seconds. failPlays(address) makes
// plays of that address fail with -2301, as a lost connection would, until failPlays(null) (tests
// call it).
package com.tencent.rtmp

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import com.tencent.rtmp.ui.TXCloudVideoView

class TXVodPlayer(@Suppress("UNUSED_PARAMETER") context: Context) {
    companion object {
        /** Every stand-in video is this long. */
        const val DURATION_MS = 60_000L
        private const val TICK_MS = 250L
        private var unreachable: String? = null

        /** Until called again with null, plays of URLs that contain [address] fail with -2301. */
        fun failPlays(address: String?) {
            unreachable = address
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var listener: ITXVodPlayListener? = null
    private var config: TXVodPlayConfig? = null
    private var playerView: TXCloudVideoView? = null
    private var surface: Surface? = null

    private var url: String? = null
    private var playing = false
    /** From startVodPlay until the clock first runs; pause() clears it, so the play waits for resume(). */
    private var startPending = false
    private var begun = false
    private var positionMs = 0L
    private var rate = 1f
    private var clockStartedAt = 0L
    private var clockStartPosition = 0L
    /** Bumped by stopPlay and startVodPlay, so events posted for an older play are dropped. */
    private var generation = 0

    private val tick = object : Runnable {
        override fun run() {
            if (!playing) return
            if (currentMs() >= DURATION_MS) {
                positionMs = DURATION_MS
                playing = false
                emit(2006)
            } else {
                handler.postDelayed(this, TICK_MS)
            }
        }
    }

    fun setConfig(config: TXVodPlayConfig) {
        this.config = config
    }

    fun setVodListener(listener: ITXVodPlayListener?) {
        this.listener = listener
    }

    fun setPlayerView(view: TXCloudVideoView?) {
        playerView = view
    }

    fun setSurface(surface: Surface?) {
        this.surface = surface
    }

    fun startVodPlay(url: String?): Int {
        stopClock()
        generation++
        this.url = url
        positionMs = 0L
        if (url.isNullOrBlank() || !(url.startsWith("http://") || url.startsWith("https://") ||
                    url.startsWith("file:") || url.startsWith("/"))
        ) {
            post(-2301, Bundle().apply { putString("MSG", "Unusable play url: $url") })
            return -1
        }
        if (unreachable?.let { url.contains(it) } == true) {
            post(-2301, Bundle().apply { putString("MSG", "Network disconnected: $url") })
            return -1
        }
        post(2013)
        startPending = true
        begun = false
        val posted = generation
        handler.post {
            if (posted == generation && startPending) startClock()
        }
        post(2003)
        return 0
    }

    fun pause() {
        startPending = false
        if (!playing) return
        positionMs = currentMs()
        stopClock()
    }

    fun resume() {
        if (playing || url.isNullOrBlank() || positionMs >= DURATION_MS) return
        startClock()
    }

    fun seek(seconds: Int) {
        positionMs = (seconds * 1000L).coerceIn(0L, DURATION_MS)
        if (playing) {
            clockStartPosition = positionMs
            clockStartedAt = SystemClock.uptimeMillis()
        }
    }

    fun setRate(rate: Float) {
        if (playing) {
            positionMs = currentMs()
            clockStartPosition = positionMs
            clockStartedAt = SystemClock.uptimeMillis()
        }
        this.rate = rate
    }

    fun stopPlay(clearLastFrame: Boolean): Int {
        stopClock()
        startPending = false
        generation++
        positionMs = 0L
        return 0
    }

    fun isPlaying(): Boolean = playing

    fun getDuration(): Float = if (url.isNullOrBlank()) 0f else DURATION_MS / 1000f

    fun getCurrentPlaybackTime(): Float = currentMs() / 1000f

    private fun currentMs(): Long {
        if (!playing) return positionMs
        val elapsed = ((SystemClock.uptimeMillis() - clockStartedAt) * rate).toLong()
        return (clockStartPosition + elapsed).coerceAtMost(DURATION_MS)
    }

    private fun startClock() {
        startPending = false
        if (playing) return
        playing = true
        if (!begun) {
            begun = true
            val posted = generation
            handler.post { if (posted == generation && playing) listener?.onPlayEvent(this, 2004, null) }
        }
        clockStartPosition = positionMs
        clockStartedAt = SystemClock.uptimeMillis()
        handler.postDelayed(tick, TICK_MS)
    }

    private fun stopClock() {
        if (playing) positionMs = currentMs()
        playing = false
        handler.removeCallbacks(tick)
    }

    private fun post(event: Int, param: Bundle? = null) {
        val posted = generation
        handler.post {
            if (posted == generation) listener?.onPlayEvent(this, event, param)
        }
    }

    private fun emit(event: Int) {
        listener?.onPlayEvent(this, event, null)
    }
}
