/*
 * Keeps a book list for each category of a tabbed feed and exposes its load state to the UI as
 * StateFlows. Each category is keyed by name: "推荐" uses the recommendation calls and every other
 * name uses the tag search calls. Each category has an entry in _uiStateMap, bookListMap and
 * pageMap, and every change builds a new map. First loads and refreshes go through
 * loadRecommendBooks or loadBooksByTag, which replace the list. The two load-more methods append
 * the next page and share one _isLoadingMore flag.
 */
package com.selrivan.cyber_video_player.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selrivan.cyber_video_player.network.BookInfo
import com.selrivan.cyber_video_player.network.DramaRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DramaViewModel(
    private val repository: DramaRepository = DramaRepository()
) : ViewModel() {
    
    // Loading 状态流
    private val _isLoadingMore = MutableStateFlow(false)
    /**
     * Shared by both load-more methods, so a tag load-more also blocks a recommendation load-more.
     * It stays true for 1.5 s after each request ends.
     */
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()
    /**
     * Holds the accumulated list for each category: first loads replace it and load-more appends
     * to it.
     */
    private var bookListMap: Map<String, List<BookInfo>> = emptyMap()
    
    // 下拉刷新状态
    private val _isRefreshing = MutableStateFlow(false)
    /**
     * onRefresh sets this to true, and setRefreshing is the only method here that sets it back to
     * false.
     */
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()
    
    // 存储每个分类的 UI 状态，key 为分类名称
    private val _uiStateMap = MutableStateFlow<Map<String, UiState>>(emptyMap())
    /**
     * Each update swaps in a new map instance, so collectors receive a new value.
     */
    val uiStateMap: StateFlow<Map<String, UiState>> = _uiStateMap.asStateFlow()
    
    // 当前选中的分类
    private val _selectedCategory = MutableStateFlow("推荐")
    val selectedCategory: StateFlow<String> = _selectedCategory.asStateFlow()
    
    /**
     * Recomputed only when selectedCategory emits, reading the map's value at that moment. An
     * update to _uiStateMap alone does not re-emit this flow. Eagerly makes a value available
     * before any collector subscribes.
     */
    val uiState: StateFlow<UiState> = selectedCategory
        .map { category -> _uiStateMap.value[category] ?: UiState.Loading }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = UiState.Loading
        )
    
    // 存储每个分类的分页状态
    private var pageMap: Map<String, Int> = emptyMap()
    /**
     * Together with pageMap, tracks paging per category. It is set to false only when a load-more
     * returns no books.
     */
    private var hasMoreMap: Map<String, Boolean> = emptyMap()
    
    sealed interface UiState {
        data object Loading : UiState
        // canLoadMore is false only after a load-more came back empty.
        data class Success(val books: List<BookInfo>, val canLoadMore: Boolean) : UiState
        data class Error(val message: String) : UiState
    }
    
    /**
     * The selected category already starts as "推荐", so switchCategory would not load it. The first
     * fetch has to start here.
     */
    init {
        loadRecommendBooks(refresh = true)
    }
    
    private fun updateUiState(category: String, uiState: UiState) {
        // update retries its lambda on a concurrent change, so coroutines writing different
        // categories keep each other's entries.
        _uiStateMap.update { it + (category to uiState) }
    }
    
    /**
     * With refresh, the cached list is dropped and Loading is shown. Without refresh, Loading is
     * shown only if the category has no state yet. A non-empty result replaces the list and resets
     * the page to 1.
     */
    fun loadRecommendBooks(refresh: Boolean = false) {
        viewModelScope.launch {
            val currentCategory = "推荐"
            if (refresh) {
                bookListMap = bookListMap - currentCategory
                updateUiState(currentCategory, UiState.Loading)
            } else {
                if (_uiStateMap.value[currentCategory] == null) {
                    updateUiState(currentCategory, UiState.Loading)
                }
            }
            try {
                val result = repository.getRecommendBooks()
                // A failed Result becomes null and then an empty list, so a failure shows the same
                // "暂无推荐数据" Error as an empty response. The catch handles only exceptions that the
                // call throws.
                val books = result.getOrNull() ?: emptyList()
                if (books.isNotEmpty()) {
                    bookListMap = bookListMap + (currentCategory to books)
                    updateUiState(currentCategory, UiState.Success(books, true))
                    hasMoreMap = hasMoreMap + (currentCategory to true)
                    pageMap = pageMap + (currentCategory to 1)
                } else {
                    updateUiState(currentCategory, UiState.Error("暂无推荐数据"))
                }
            } catch (e: Exception) {
                updateUiState(currentCategory, UiState.Error(e.message ?: "加载失败"))
            }
        }
    }
    
    fun loadBooksByTag(tag: String, refresh: Boolean = false) {
        viewModelScope.launch {
            if (refresh) {
                bookListMap = bookListMap - tag
                updateUiState(tag, UiState.Loading)
            } else {
                if (_uiStateMap.value[tag] == null) {
                    updateUiState(tag, UiState.Loading)
                }
            }
            try {
                // 刷新时总是从第1页开始
                val pageToLoad = if (refresh) 1 else (pageMap[tag] ?: 1)
                val result = repository.searchBooksByTag(tag, pageToLoad)
                val books = result.getOrNull() ?: emptyList()
                if (books.isNotEmpty()) {
                    bookListMap = bookListMap + (tag to books)
                    updateUiState(tag, UiState.Success(books, true))
                    hasMoreMap = hasMoreMap + (tag to true)
                    pageMap = pageMap + (tag to pageToLoad)
                } else {
                    updateUiState(tag, UiState.Error("暂无该分类数据"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                updateUiState(tag, UiState.Error("按标签加载书籍失败: ${e.message}"))
            }
        }
    }
    
    /**
     * An empty or failed page keeps the list and marks the end instead of showing an error. A
     * thrown exception replaces the list with Error.
     */
    fun loadMoreTagBooks(tag: String) {
        if (_isLoadingMore.value) return

        viewModelScope.launch {
            _isLoadingMore.value = true
            try {
                // With pageMap[tag] = 1 after a first load, this requests page 2. The page is
                // saved only when books arrive, so an empty page is asked for again next time.
                val nextPage = (pageMap[tag] ?: 1) + 1
                val result = repository.loadMoreBooksByTag(tag, nextPage)
                val newBooks = result.getOrNull() ?: emptyList()
                if (newBooks.isNotEmpty()) {
                    val currentBooks = bookListMap[tag] ?: emptyList()
                    val updatedBooks = currentBooks + newBooks
                    bookListMap = bookListMap + (tag to updatedBooks)
                    updateUiState(tag, UiState.Success(updatedBooks, true))
                    pageMap = pageMap + (tag to nextPage)
                } else {
                    hasMoreMap = hasMoreMap + (tag to false)
                    val currentBooks = bookListMap[tag] ?: emptyList()
                    updateUiState(tag, UiState.Success(currentBooks, false))
                }
            } catch (e: Exception) {
                updateUiState(tag, UiState.Error(e.message ?: "加载更多失败"))
            } finally {
                // Runs after success, empty result or exception, keeping the flag set for 1.5 s to
                // throttle repeated scroll triggers.
                delay(1500)
                _isLoadingMore.value = false
            }
        }
    }

    /**
     * Reselecting the current category does nothing. A category with any existing entry, Error
     * included, is not reloaded here.
     */
    fun switchCategory(category: String) {
        if (_selectedCategory.value != category) {
            _selectedCategory.value = category
            // 如果当前分类还没有数据，则加载
            if (_uiStateMap.value[category] == null) {
                if (category == "推荐") {
                    loadRecommendBooks(refresh = true)
                } else {
                    loadBooksByTag(category, refresh = true)
                }
            }
        }
    }

    fun refreshCurrentCategoryData() {
        val currentCategory = _selectedCategory.value
        // Sets Loading right away. The launched loader sets it again inside its coroutine.
        updateUiState(currentCategory, UiState.Loading)
        if (currentCategory == "推荐") {
            loadRecommendBooks(refresh = true)
        } else {
            loadBooksByTag(currentCategory, refresh = true)
        }
    }

    fun onRefresh() {
        // The refresh indicator stays on until a caller passes false to setRefreshing.
        _isRefreshing.value = true
        refreshCurrentCategoryData()
    }

    fun setRefreshing(refreshing: Boolean) {
        _isRefreshing.value = refreshing
    }

    /**
     * Mirrors loadMoreTagBooks but calls the recommendation endpoint for the "推荐" category.
     */
    fun loadMoreRecommendBooks() {
        if (_isLoadingMore.value) return

        viewModelScope.launch {
            _isLoadingMore.value = true
            val currentCategory = "推荐"
            try {
                // For example, after loadRecommendBooks has stored page 1, this requests page 2.
                val nextPage = (pageMap[currentCategory] ?: 1) + 1
                val result = repository.getMoreRecommendBooks(nextPage)
                val newBooks = result.getOrNull() ?: emptyList()
                if (newBooks.isNotEmpty()) {
                    val currentBooks = bookListMap[currentCategory] ?: emptyList()
                    val updatedBooks = currentBooks + newBooks
                    bookListMap = bookListMap + (currentCategory to updatedBooks)
                    updateUiState(currentCategory, UiState.Success(updatedBooks, true))
                    pageMap = pageMap + (currentCategory to nextPage)
                } else {
                    hasMoreMap = hasMoreMap + (currentCategory to false)
                    val currentBooks = bookListMap[currentCategory] ?: emptyList()
                    updateUiState(currentCategory, UiState.Success(currentBooks, false))
                }
            } catch (e: Exception) {
                updateUiState(currentCategory, UiState.Error(e.message ?: "加载更多失败"))
            } finally {
                delay(1500)
                _isLoadingMore.value = false
            }
        }
    }
}
