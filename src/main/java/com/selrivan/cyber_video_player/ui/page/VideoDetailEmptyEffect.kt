/*
 * Effect body that returns immediately without doing anything.
 */
package com.selrivan.cyber_video_player.ui.page

import kotlinx.coroutines.CoroutineScope

class VideoDetailEmptyEffect{
    suspend operator fun invoke(scope: CoroutineScope) {
    }
}
