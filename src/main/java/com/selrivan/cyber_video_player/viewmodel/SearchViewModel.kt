/*
 * Drives a paged book search: typed text is debounced, then sent as a keyword request, and the
 * returned pages are exposed as observable state. Each keystroke goes through updateSearchQuery,
 * which either clears everything or restarts a 500 ms timer that ends in performSearch.
 * performSearch resets paging and fetches page 1, while loadMoreSearchResults fetches the next
 * page of the same keyword. Both route replies through handleSearchResponse and failures through
 * handleSearchError. These share currentPage, hasMoreData and requestJob, and currentPage must
 * already hold the page being fetched when the reply is handled.
 */
package com.selrivan.cyber_video_player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selrivan.cyber_video_player.network.ApiResponse
import com.selrivan.cyber_video_player.network.BookInfo
import com.selrivan.cyber_video_player.network.RequestSearchBookInfo
import com.selrivan.cyber_video_player.network.RetrofitClient
import com.selrivan.cyber_video_player.network.SearchResponse
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 搜索功能ViewModel - 处理搜索状态、分页和错误处理
 */
class SearchViewModel : ViewModel() {
    
    // 搜索结果状态
    private val _searchResults = MutableStateFlow<List<BookInfo>>(emptyList())
    /**
     * Read-only view of the result list; only this class replaces it, always with a new list.
     */
    val searchResults: StateFlow<List<BookInfo>> = _searchResults.asStateFlow()
    
    // 加载状态
    private val _isLoading = MutableStateFlow<Boolean>(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    // 搜索关键词
    private val _searchQuery = MutableStateFlow<String>("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()
    
    // 错误消息
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    
    // 分页状态
    private var currentPage = 1
    /**
     * Becomes false once a page returns fewer than pageSize items; for example, 10 items keep it
     * true and 7 make it false.
     */
    var hasMoreData = true
    private var currentKeyword = ""
    private val pageSize = 10
    
    // 防抖搜索Job
    private var searchJob: Job? = null
    // 正在进行的搜索或加载更多请求；新搜索和清空时取消
    private var requestJob: Job? = null
    /**
     * Keystrokes arriving less than 500 ms apart cancel the pending timer, so only the last one
     * triggers a request.
     */
    private val debounceDelayMs = 500L
    
    /**
     * 更新搜索关键词
     */
    fun updateSearchQuery(query: String) {
        // The query is stored before the empty check so observers see the cleared text too.
        _searchQuery.value = query
        
        // 如果查询为空，清空搜索结果
        if (query.isEmpty()) {
            clearSearch()
            return
        }
        
        // 执行防抖搜索
        performSearchWithDebounce()
    }
    
    /**
     * 防抖搜索实现
     */
    private fun performSearchWithDebounce() {
        // 取消之前的搜索任务
        searchJob?.cancel()
        
        // 启动新的防抖搜索任务
        searchJob = viewModelScope.launch {
            // delay is a cancellation point, so a cancelled timer never reaches performSearch.
            delay(debounceDelayMs)
            performSearch()
        }
    }
    
    /**
     * 执行搜索
     */
    fun performSearch() {
        if (_searchQuery.value.isEmpty()) {
            return
        }
        
        // The keyword is captured here so later load-more calls keep paging this search even if
        // the query text changes.
        currentKeyword = _searchQuery.value
        // This sets currentPage to 1 before the request, so the reply replaces rather than
        // appends.
        resetSearchState()
        // Cancelling the previous request stops a stale reply from overwriting the new search.
        requestJob?.cancel()
        
        requestJob = viewModelScope.launch {
            _isLoading.value = true
            
            try {
                val requestInfo = RequestSearchBookInfo(
                    keyword = currentKeyword,
                    source = "drama",
                    page = 1,
                    size = pageSize
                )
                
                val response = RetrofitClient.apiService.searchBooks(requestInfo)
                handleSearchResponse(response)
                
            } catch (e: CancellationException) {
                // CancellationException is itself an Exception, so it is rethrown here to end the
                // coroutine as cancelled instead of reporting an error.
                throw e
            } catch (e: Exception) {
                handleSearchError(e)
            } finally {
                // Only the job still stored in requestJob clears the flag, so a superseded job
                // cannot turn off loading for its replacement.
                if (requestJob == coroutineContext[Job]) _isLoading.value = false
            }
        }
    }
    
    /**
     * 加载更多搜索结果
     */
    fun loadMoreSearchResults() {
        // While a request runs, isLoading stays true, which blocks overlapping page loads.
        if (_isLoading.value || !hasMoreData) {
            return
        }
        
        // The page is advanced before launching, so handleSearchResponse sees a value above 1 and
        // appends.
        currentPage++
        
        requestJob = viewModelScope.launch {
            _isLoading.value = true
            
            try {
                val requestInfo = RequestSearchBookInfo(
                    keyword = currentKeyword,
                    source = "drama",
                    page = currentPage,
                    size = pageSize
                )
                
                val response = RetrofitClient.apiService.searchBooks(requestInfo)
                handleSearchResponse(response)
                
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                currentPage-- // 回滚页码
                handleSearchError(e)
            } finally {
                if (requestJob == coroutineContext[Job]) _isLoading.value = false
            }
        }
    }
    
    /**
     * 处理搜索响应
     */
    private fun handleSearchResponse(response: ApiResponse<SearchResponse>) {
        // Success needs code 0 and a non-null body; anything else goes to the error branch.
        if (response.code == 0 && response.data != null) {
            _errorMessage.value = null
            
            if (currentPage == 1) {
                // 首次加载，替换所有结果
                _searchResults.value = response.data.data ?: emptyList()
            } else {
                // 加载更多，追加结果
                val currentList = _searchResults.value.toMutableList()
                currentList.addAll(response.data.data ?: emptyList())
                _searchResults.value = currentList
            }
            
            // 判断是否还有更多数据
            hasMoreData = response.data.data?.size ?: 0 >= pageSize
            
        } else {
            // A non-zero code goes through the same path as a thrown exception, page rollback included.
            val errorMsg = response.msg ?: "搜索失败"
            // The error is reported before the rollback, so on page 2 the list is kept, and then
            // currentPage returns to 1 so the next load-more asks for page 2 again.
            handleSearchError(Exception(errorMsg))
            if (currentPage > 1) currentPage-- // 回滚页码
        }
    }
    
    /**
     * 处理搜索错误
     */
    private fun handleSearchError(error: Exception) {
        _errorMessage.value = error.localizedMessage ?: "搜索失败，请稍后重试"
        
        // Only a first-page failure empties the list; later-page failures keep what is shown.
        if (currentPage == 1) {
            _searchResults.value = emptyList()
        }
    }
    
    /**
     * 重置搜索状态
     */
    private fun resetSearchState() {
        _searchResults.value = emptyList()
        _errorMessage.value = null
        currentPage = 1
        hasMoreData = true
    }
    
    /**
     * 清空搜索
     */
    fun clearSearch() {
        // The cancelled job still matches requestJob, so its finally block resets isLoading.
        requestJob?.cancel()
        _searchQuery.value = ""
        _searchResults.value = emptyList()
        _errorMessage.value = null
        currentPage = 1
        hasMoreData = true
        currentKeyword = ""
    }
}
