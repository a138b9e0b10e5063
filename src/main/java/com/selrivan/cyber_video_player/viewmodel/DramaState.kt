/*
 * Drama list screen state: loading, a list of books with a load-more flag, or an error message;
 * the last two keep the selected category.
 */
package com.selrivan.cyber_video_player.viewmodel

import com.selrivan.cyber_video_player.network.BookInfo

sealed interface DramaState {
    data object Loading : DramaState
    data class Success(
        val books: List<BookInfo>,
        val canLoadMore: Boolean,
        val selectedCategory: String
    ) : DramaState
    data class Error(val message: String, val selectedCategory: String) : DramaState
}
