/*
 * Sends favorite and like toggles for a video or collection to the API from the ViewModel's
 * coroutine scope and reports each outcome through flows. Each action raises the shared loading
 * flag, builds a string map of request parameters, calls the service, emits the response on its
 * success flow and then records the new state in VideoInteractionStateManager. Any exception skips
 * the remaining steps and becomes a message on the error flow instead, and the finally block
 * resets the loading flag in every case.
 */
package com.selrivan.cyber_video_player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.selrivan.cyber_video_player.manager.VideoInteractionStateManager
import com.selrivan.cyber_video_player.network.RetrofitClient

import java.io.IOException

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 点赞/收藏相关的 ViewModel
 */
open class InteractionViewModel : ViewModel() {
    
    private val apiService = RetrofitClient.apiService
    
    // 加载状态
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading
    
    // 错误消息
    private val _errorMessage = MutableSharedFlow<String>()
    val errorMessage: SharedFlow<String> = _errorMessage
    
    // 收藏成功事件
    private val _favoriteSuccess = MutableSharedFlow<FavoriteResponse>()
    val favoriteSuccess: SharedFlow<FavoriteResponse> = _favoriteSuccess
    
    // 点赞成功事件  
    private val _likeSuccess = MutableSharedFlow<LikeVideoResponse>()
    val likeSuccess: SharedFlow<LikeVideoResponse> = _likeSuccess
    
    /**
     * 切换收藏状态（收藏或取消收藏）
     */
    fun toggleFavorite(videoId: Long?, bookId: String?, isFavorite: Boolean) {
        // A null id leaves its key out of the request; for example, videoId=null, bookId="b1" and
        // isFavorite=true send {book_id=b1, is_favorite=true}.
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // 构建请求参数
                val params = mutableMapOf<String, String>()
                videoId?.let { params["video_id"] = it.toString() }
                bookId?.let { params["book_id"] = it }
                params["is_favorite"] = isFavorite.toString()
                
                // The success event is emitted before the state manager is updated, and the
                // manager is updated only when a bookId was given.
                val result = apiService.toggleFavorite(params)
                _favoriteSuccess.emit(result)
                
                // 更新收藏状态管理器
                bookId?.let { id ->
                    VideoInteractionStateManager.updateCollectionFavoriteState(id, isFavorite)
                }
                
                println("🎯 InteractionViewModel: 开始收藏操作")
                println("📋 视频ID: $videoId")
                println("📋 合集ID: $bookId")
                println("📋 收藏状态: ${if (isFavorite) "收藏" else "取消收藏"}")
                println("收藏成功: $result")
                
            } catch (e: Exception) {
                // IOException covers network failures; any other exception shows its own message,
                // which reads "null" in the text when it has none.
                val errorMsg = when (e) {
                    is IOException -> "网络错误，请检查网络连接"
                    else -> "操作失败: ${e.message}"
                }
                _errorMessage.emit(errorMsg)
                println("收藏失败: $errorMsg")
            } finally {
                // This runs on success, failure and cancellation alike, so the flag cannot stay
                // true after the coroutine ends.
                _isLoading.value = false
            }
        }
    }
    
    /**
     * 点赞/取消点赞
     */
    fun likeVideo(videoId: Long, bookId: String, isLike: Boolean) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // Both ids are required here, so all three keys are always sent.
                val params = mapOf(
                    "video_id" to videoId.toString(),
                    "book_id" to bookId,
                    "is_like" to isLike.toString()
                )
                // The reply is copied field by field into LikeVideoResponse, and the like state is
                // then stored under the video id as a string without checking the reply's code.
                val apiResponse = apiService.likeVideo(params)
                
                // 转换响应类型
                val response = LikeVideoResponse(
                    code = apiResponse.code,
                    msg = apiResponse.msg,
                    data = apiResponse.data
                )
                
                // 立即返回响应
                _likeSuccess.emit(response)
                
                // 更新点赞状态管理器
                VideoInteractionStateManager.updateVideoLikeState(videoId.toString(), isLike)
                
            } catch (e: Exception) {
                val errorMsg = when (e) {
                    is IOException -> "网络错误，请检查网络连接"
                    else -> "操作失败: ${e.message}"
                }
                _errorMessage.emit(errorMsg)
            } finally {
                _isLoading.value = false
            }
        }
    }
}
