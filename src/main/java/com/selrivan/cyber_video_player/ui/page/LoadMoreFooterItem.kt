/*
 * Shows the grid's load-more footer with a 30dp bottom inset; reading the flag's value here makes
 * the footer recompose whenever loading starts or stops.
 */
package com.selrivan.cyber_video_player.ui.page

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyGridItemScope.LoadMoreFooterItem(isLoadingMore: MutableState<Boolean>) {
    NewLoadMoreItem(
        isLoading = isLoadingMore.value,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 30.dp)
    )
}
