/*
 * Wraps the API client to load recommended books, recommended books each paired with their first
 * video, and a recommended video list, either as suspend calls or as cold Flows. A non-zero code
 * or missing book data is turned into an exception carrying the server message. The paired-video
 * methods first load the book page, then request videos one book at a time in list order.
 */
package com.selrivan.cyber_video_player.network

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Defaults to the shared client's apiService, but any other ApiService can be passed in instead.
 */
class RecommendBookService(private val api: ApiService = RetrofitClient.apiService) {
    
    /**
     * 获取推荐书籍列表
     */
    suspend fun fetchRecommendBooks(page: Int = 1, size: Int = 10): List<BookInfo> {
        val response = api.getRecommendBooks(page, size)
        // Success requires code 0 and non-null data, so code 0 with null data still throws. The
        // fallback text is used only when msg is null.
        if (response.code != 0 || response.data == null) {
            throw Exception(response.msg ?: "获取推荐书籍失败")
        }
        return response.data
    }
    
    /**
     * 获取推荐书籍列表的Flow
     */
    fun fetchRecommendBooksFlow(page: Int = 1, size: Int = 10): Flow<List<BookInfo>> = flow {
        // The request runs only when the Flow is collected, and again on every collection.
        // Exceptions thrown here reach the collector.
        val response = api.getRecommendBooks(page, size)
        if (response.code != 0 || response.data == null) {
            throw Exception(response.msg ?: "获取推荐书籍失败")
        }
        emit(response.data)
    }
    
    /**
     * 获取推荐书籍的视频列表
     * 先获取推荐书籍，然后为每个书籍获取第一个视频
     */
    suspend fun fetchRecommendBookVideos(page: Int = 1, size: Int = 10): List<VideoWithBookInfo> {
        // If the book request fails, the exception propagates and no video requests are made.
        val books = fetchRecommendBooks(page, size)
        val videosWithBookInfo = mutableListOf<VideoWithBookInfo>()
        
        books.forEach { bookInfo ->
            // 获取每本书的视频列表
            val videoResponse = api.getBookVideos(bookInfo.book_id)
            val videos = videoResponse.data ?: emptyList()
            
            // 只取第一个视频
            if (videos.isNotEmpty()) {
                val firstVideo = videos.first()
                // A null title or cover becomes an empty string.
                val book = Book(
                    id = bookInfo.book_id,
                    title = bookInfo.title ?: "", // 使用标题作为novelUrl
                    coverUrl = bookInfo.cover_url ?: ""
                )
                
                val videoWithBookInfo = VideoWithBookInfo(
                    video = firstVideo,
                    book = book
                )
                videosWithBookInfo.add(videoWithBookInfo)
            }
        }
        
        return videosWithBookInfo
    }
    
    /**
     * 获取推荐书籍的视频列表的Flow
     */
    fun fetchRecommendBookVideosFlow(page: Int = 1, size: Int = 10): Flow<List<VideoWithBookInfo>> = flow {
        // Works like fetchRecommendBookVideos, but only runs on collection and emits a single list
        // after every book request finishes.
        val books = fetchRecommendBooks(page, size)
        val videosWithBookInfo = mutableListOf<VideoWithBookInfo>()
        
        books.forEach { bookInfo ->
            // 获取每本书的视频列表
            val videoResponse = api.getBookVideos(bookInfo.book_id)
            val videos = videoResponse.data ?: emptyList()
            
            // 只取第一个视频
            if (videos.isNotEmpty()) {
                val firstVideo = videos.first()
                val book = Book(
                    id = bookInfo.book_id,
                    title = bookInfo.title ?: "", // 使用标题作为novelUrl
                    coverUrl = bookInfo.cover_url ?: ""
                )
                
                val videoWithBookInfo = VideoWithBookInfo(
                    video = firstVideo,
                    book = book
                )
                videosWithBookInfo.add(videoWithBookInfo)
            }
        }
        
        emit(videosWithBookInfo)
    }
    
    /**
     * 获取推荐视频列表
     */
    fun fetchRecommendVideosListFlow(page: Int = 1, size: Int = 10): Flow<List<Video>> = flow {
        // Page and size go into a request object rather than being passed as separate arguments.
        val request = RecommendVideoRequest(page = page, page_size = size)
        val response = api.getRecommendVideosList(request)
        
        // Only the code is checked here. Code 0 with null data emits an empty list.
        if (response.code != 0) {
            throw Exception(response.msg)
        }
        
        emit(response.data ?: emptyList())
    }
}
