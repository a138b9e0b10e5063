/*
 * Wraps ApiService calls for recommended and tag-searched books into Kotlin Result values, so
 * exceptions thrown by the calls come back as failures instead of propagating. Each method
 * requests pages of size 10. Response code 0 is treated as success, with missing data becoming an
 * empty list, and any other code becomes a failure carrying the server's msg. Only the first
 * recommendation page is written to the LruCache.
 */
package com.selrivan.cyber_video_player.network

import android.util.LruCache

// 剧集数据仓库
/**
 * 通用数据仓库，提供推荐/标签等接口调用、简单内存缓存与错误处理。
 */
class DramaRepository(
    private val apiService: ApiService = RetrofitClient.apiService,
    // 简单的缓存
    private val cache: LruCache<String, CacheEntry<List<BookInfo>>> = LruCache(1024 * 1024)
) {
    /**
     * Pairs a cached value with the time it was created, in milliseconds since the epoch.
     */
    data class CacheEntry<T>(
        val data: T, 
        val timestamp: Long = System.currentTimeMillis()
    ) {
        fun isExpired(expiryMillis: Long): Boolean {
            // The age must strictly exceed expiryMillis: an entry stored 600 ms ago with
            // expiryMillis 500 is expired, but at exactly 500 ms it is not.
            return System.currentTimeMillis() - timestamp > expiryMillis
        }
    }

    // 获取推荐剧目
    suspend fun getRecommendBooks(): Result<List<BookInfo>> {
        val cacheKey = "recommend_books"
        
        // 尝试API请求
        return try {
            // Always fetches page 1 with size 10; getMoreRecommendBooks fetches the later pages.
            val response = apiService.getRecommendBooks(1,10)

            if (response.code == 0 && !response.data.isNullOrEmpty()) {
                // The key is fixed, so each successful first-page load replaces the previous
                // entry, and empty results are never cached.
                cache.put(cacheKey, CacheEntry(response.data))
                Result.success(response.data)
            } else {
                // Code 0 with null or empty data still counts as success, with no items.
                return if (response.code == 0) {
                    return Result.success(emptyList())
                } else {
                    Result.failure(Throwable("请求失败: ${response.msg}"))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }




    // 通过标签搜索内容
    suspend fun searchBooksByTag(tag: String, page: Int): Result<List<BookInfo>>
    {
        return try {
            val request = RequestSearchTag(
                tag = tag,
                page = page,
                size = 10
            )
           val   response = apiService.searchBooksByTag(request)

            // data must hold items. Otherwise the else branch decides the result.
            if (response.code == 0  && response.data?.data?.isNotEmpty() == true) {
                Result.success(response.data.data ?: emptyList())
            } else {
                if (response.code == 0) {
                    Result.success(emptyList() )
                } else {
                    Result.failure(Throwable("按标签搜索失败: ${response.msg}"))
                }
            }
        } catch (e: Exception) {
            // Only this method logs the stack trace before returning the failure.
            e.printStackTrace()
            Result.failure(e)
        }
    }


    //获取更多推荐剧集
    suspend fun getMoreRecommendBooks(page: Int): Result<List<BookInfo>> {
        return try {
            val response = apiService.getRecommendBooks(page = page,size = 10)
            // Unlike getRecommendBooks, this method writes nothing to the cache.
            if (response.code == 0 ) {
                Result.success(response.data ?: emptyList())
            } else {
                Result.failure(Throwable("加载更多失败: ${response.msg}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }


    // 加载某标签的更多书籍
    suspend fun loadMoreBooksByTag(tag: String, page: Int): Result<List<BookInfo>> {
        return try {
            val request = RequestSearchTag(
                tag = tag,
                page = page,
                size = 10
            )
            val  response = apiService.searchBooksByTag(request)

            if (response.code == 0) {
                // Success with missing data yields an empty page.
                Result.success(response.data?.data ?: emptyList())
            } else {
                Result.failure(Throwable("加载更多按标签搜索的书籍失败: ${response.msg}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
