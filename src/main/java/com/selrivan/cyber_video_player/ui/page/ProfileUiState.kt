/*
 * Holds profile screen state as exactly one of loading, a loaded UserProfile or an error message.
 */
package com.selrivan.cyber_video_player.ui.page

import com.selrivan.cyber_video_player.network.UserProfile

sealed class ProfileUiState {
    object Loading : ProfileUiState()
    data class Success(val user: UserProfile) : ProfileUiState()
    data class Error(val message: String) : ProfileUiState()
}
