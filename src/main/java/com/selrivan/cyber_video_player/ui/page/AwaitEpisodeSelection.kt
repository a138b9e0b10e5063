/*
 * Moves the episode pager to a chosen episode. It switches tabs when the tab returned by
 * findTabForEpisode differs from the selected one, then scrolls to the episode's position in the
 * full episode list. Auto-play is switched off for the scroll and back on afterwards, and the
 * user-selection flag is cleared at the end.
 */
package com.selrivan.cyber_video_player.ui.page

import android.util.Log

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.selrivan.cyber_video_player.viewmodel.Episode
import com.selrivan.cyber_video_player.viewmodel.EpisodeTab
import com.selrivan.cyber_video_player.viewmodel.VideoDetailViewModel

import kotlinx.coroutines.delay

/**
 * 等待选择要播放的剧集索引*/
suspend fun awaitEpisodeSelection(selectedEpisode:Episode,viewModel:VideoDetailViewModel,pagerState: PagerState,
                                  episodeTabs:State<List<EpisodeTab>>,selectedTab:State<Int>,fullEpisodeList :State<List<Episode>>,shouldAutoPlay:MutableState<Boolean>,isUserInitiatedSelection:MutableState<Boolean>){
    val targetTab = findTabForEpisode(
        selectedEpisode.index,
        episodeTabs.value
    )
    if (targetTab != selectedTab.value) {
        viewModel.selectTab(targetTab)
        // Waits 100 ms after the tab change so that fullEpisodeList is read afterwards, not in the
        // same instant.
        delay(100)
    }
    val episodeList = fullEpisodeList.value
    // True only if the matching entry also has a video; an entry found without a video still takes
    // the else branch.
    val hasVideo = episodeList.any { it.index == selectedEpisode.index && it.hasVideo }

    if (hasVideo) {
        val pagerIndex = episodeList.indexOfFirst { it.index == selectedEpisode.index }
        if (pagerIndex != -1) {
            // Auto-play stays off while the pager is scrolled by code and turns back on 300 ms
            // later.
            shouldAutoPlay.value = false
            pagerState.scrollToPage(pagerIndex)
            delay(300)
            shouldAutoPlay.value = true
        }
    } else {
        Log.i("VideoDeailScreen", "--------------------handleMissingEpisodeSelection")
        // 剧集列表可能尚未加载完成，稍后重试
        var targetIndex = viewModel.fullEpisodeList.value.indexOfFirst{ it.index ==selectedEpisode.index }
        if (targetIndex == -1){
            var retryCount = 0
            // Up to 5 retries 200 ms apart, so about 1 s of extra waiting at most; if the index is
            // still -1, no scroll happens.
            while (retryCount < 5 && targetIndex == -1){
                retryCount++
                delay(200)
                targetIndex = viewModel.fullEpisodeList.value.indexOfFirst{ it.index ==selectedEpisode.index }
                Log.d("VideoDetailScreen", "Retry $retryCount: targetIndex=$targetIndex")
            }
        }
        if (targetIndex != -1) {
            shouldAutoPlay.value = false
            pagerState.scrollToPage(targetIndex)
            delay(500)
            shouldAutoPlay.value = true
        }
    }
    // Keeps isUserInitiatedSelection true for one more second, and clears it even if nothing was
    // scrolled.
    delay(1000)
    isUserInitiatedSelection.value = false
}
