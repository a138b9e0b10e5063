/*
 * Tracks whether the user has bound an invite code and submits new codes, exposing loading, bind
 * status, error text and a success flag to the UI as read-only StateFlows. Creating the view model
 * starts a share-info fetch that sets the bind status. A successful bind sets the status to 1,
 * raises the success flag and fetches share info again. Server messages and exception messages
 * stay in errorMessage until clearError is called.
 */
package com.selrivan.cyber_video_player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selrivan.cyber_video_player.network.BindCodeRequest
import com.selrivan.cyber_video_player.network.RetrofitClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AcceptInviteViewModel : ViewModel() {

    // 加载状态
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // 绑定状态：0=未绑定，1=已绑定
    private val _bindStatus = MutableStateFlow(0)
    val bindStatus: StateFlow<Int> = _bindStatus.asStateFlow()

    // 错误信息
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // 绑定成功标志
    private val _bindSuccess = MutableStateFlow(false)
    val bindSuccess: StateFlow<Boolean> = _bindSuccess.asStateFlow()

    init {
        fetchShareInfo()
    }

    private fun fetchShareInfo() {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val response = RetrofitClient.apiService.getShareInfo()
                // Only code 0 with non-null data counts as success here, while bindInviteCode also
                // accepts 200.
                if (response.code == 0 && response.data != null) {
                    _bindStatus.value = response.data.bind_status
                } else {
                    _errorMessage.value = response.msg ?: "获取分享码失败"
                }
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "网络错误"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun bindInviteCode(code: String) {
        // A blank code is rejected locally, with no network call and no change to the loading
        // state.
        if (code.isBlank()) {
            _errorMessage.value = "邀请码不能为空"
            return
        }
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            // Resetting the flag keeps a true value from an earlier bind from showing before this
            // result arrives.
            _bindSuccess.value = false

            try {
                val request = BindCodeRequest(code)
                val response = RetrofitClient.apiService.bindInviteCode(request)
                if (response.code == 0 || response.code == 200) {
                    _bindStatus.value = 1
                    _bindSuccess.value = true
                    // The fetch runs as its own coroutine, so bindStatus is updated again from the
                    // server.
                    fetchShareInfo()
                } else {
                    // A failed response whose msg is exactly "ok" shows the generic failure text
                    // instead, so the error never reads as success.
                    _errorMessage.value = if (response.msg == "ok") "绑定失败" else (response.msg ?: "绑定失败")
                }
            } catch (e: Exception) {
                _errorMessage.value = e.message ?: "网络错误"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun clearError() {
        _errorMessage.value = null
    }

    /**
     * The UI calls this after handling a success so the flag does not fire again.
     */
    fun clearBindSuccess() {
        _bindSuccess.value = false
    }
}
