/*
 * Seeks the given player to a saved start position after a 200 ms pause. This happens only when
 * the video to play is still the page's current video, matched by video_id, and isHome is true.
 */
package com.selrivan.cyber_video_player.ui.page

import android.util.Log

import androidx.compose.runtime.MutableState

import com.selrivan.cyber_video_player.manager.AliPlayerManager
import com.selrivan.cyber_video_player.network.Video

import kotlinx.coroutines.delay

/**
 * 滚到保存的位置*/
suspend fun seekToSavedPosition (videoToPlay:Video,mutableCurrentPageVideo:MutableState<Video>,startPosition:Long,isHome:Boolean,player:AliPlayerManager){
    if (videoToPlay.video_id == mutableCurrentPageVideo.value.video_id){
        Log.d("VideoDetailScreen", "seek to positon $startPosition")
        // When isHome is false, only the log line runs and the position stays where it is.
        if (isHome){
            delay(200)
            player.seekTo(startPosition)
        }
    }
}
