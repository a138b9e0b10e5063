/*
 * Defines a closed set of playback states: six fixed singletons, plus ERROR, which carries a
 * message text.
 */
package com.selrivan.cyber_video_player.manager

sealed class PlaybackState {
    object IDLE : PlaybackState()
    object READY : PlaybackState()
    object PLAYING : PlaybackState()
    object PAUSED : PlaybackState()
    object COMPLETED : PlaybackState()
    object BUFFERING : PlaybackState()
    data class ERROR(val message: String) : PlaybackState()
}
