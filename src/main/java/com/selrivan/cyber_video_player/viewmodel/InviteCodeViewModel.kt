/*
 * Loads the user's share code and invite count when the ViewModel is created and exposes them,
 * along with loading and error state, as read-only StateFlows. fetchShareInfo clears any previous
 * error, calls the share-info endpoint and copies the fields only on a successful reply; otherwise
 * it stores a message. Calling fetchShareInfo again retries, and clearError dismisses a shown
 * message.
 */
package com.selrivan.cyber_video_player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.selrivan.cyber_video_player.network.RetrofitClient

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class InviteCodeViewModel : ViewModel() {

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Stays empty until a fetch succeeds.
     */
    private val _shareCode = MutableStateFlow("")
    val shareCode: StateFlow<String> = _shareCode.asStateFlow()

    private val _inviteCount = MutableStateFlow(0)
    val inviteCount: StateFlow<Int> = _inviteCount.asStateFlow()

    /**
     * Null means no error; the last message is replayed to new collectors until cleared.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    init {
        fetchShareInfo()
    }

    fun fetchShareInfo() {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val response = RetrofitClient.apiService.getShareInfo()
                // A reply counts as success only when code is 0 and data is present, so code 0
                // with null data falls through to the error branch.
                if (response.code == 0 && response.data != null) {
                    _shareCode.value = response.data.share_code
                    _inviteCount.value = response.data.invite_count
                } else {
                    _errorMessage.value = response.msg ?: "获取分享码失败"
                }
            } catch (e: Exception) {
                // Falls back to a fixed text when the exception has no message.
                _errorMessage.value = e.message ?: "网络错误"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun clearError() {
        _errorMessage.value = null
    }
}
