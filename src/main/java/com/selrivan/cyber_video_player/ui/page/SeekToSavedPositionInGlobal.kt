/*
 * Seeks playerForAction to the saved start position after a 200 ms pause. It does so only if the
 * video to play has the same video_id as the page's current video and isHome is true; otherwise it
 * only logs or does nothing.
 */
package com.selrivan.cyber_video_player.ui.page

import android.util.Log

import androidx.compose.runtime.MutableState

import com.selrivan.cyber_video_player.manager.AliPlayerManager
import com.selrivan.cyber_video_player.network.Video

import kotlinx.coroutines.delay

/**
 * 在全局管理器里面快进后看到的位置*/
suspend fun seekToSavedPositionInGlobal (videoToPlay:Video,mutableCurrentPageVideo:MutableState<Video>,startPosition:Long,isHome:Boolean,playerForAction:AliPlayerManager){
    // If the ids differ, nothing is logged and no seek happens.
    if (videoToPlay.video_id == mutableCurrentPageVideo.value.video_id){
        Log.d("VideoDetailScreen", " GlobalPlaybackManager seek to positon $startPosition")
        if (isHome){
            delay(200)
            playerForAction.seekTo(startPosition)
        }
    }
}
