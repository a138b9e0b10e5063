package com.selrivan.cyber_video_player.manager

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 图片预加载管理器 - 直接缓存到硬盘缓存
 */
object SmartImagePreLoader {
    /**
     * 直接预加载图片到硬盘缓存
     */
    suspend fun preloadToLargeCache(
        context: Context,
        imageUrl: String,
        cacheStrategy: DiskCacheStrategy = DiskCacheStrategy.ALL
    ): PreloadResult = withContext(Dispatchers.IO) {
        // preload() starts the load and returns without waiting, so Success means the request was
        // issued, not that the file is already on disk.
        return@withContext try {
            Glide.with(context)
                .load(imageUrl)
                .diskCacheStrategy(cacheStrategy)
                .skipMemoryCache(false)  // 允许在内存中缓存
                .preload()  // 只预加载，不显示
            
            PreloadResult.Success
        } catch (e: Exception) {
            PreloadResult.Error(e)
        }
    }

    /**
     * 批量预加载图片到硬盘缓存
     */
    suspend fun preloadMultipleImages(
        context: Context,
        imageUrls: List<String>,
        cacheStrategy: DiskCacheStrategy = DiskCacheStrategy.ALL,
        onProgress: (Int, Int) -> Unit = { _, _ -> }
    ): BatchPreloadResult {
        var successCount = 0
        var failureCount = 0
        val errors = mutableListOf<Pair<String, Exception>>()
        
        // Progress is reported after each URL, whether it succeeded or not: (1, n) first and (n,
        // n) last. An empty list gives no callback and all-zero counts.
        imageUrls.forEachIndexed { index, url ->
            try {
                val result = preloadToLargeCache(context, url, cacheStrategy)
                // The single-image method returns its error instead of throwing it; the catch
                // below counts it.
                if (result is PreloadResult.Error) throw result.exception
                successCount++
            } catch (e: Exception) {
                failureCount++
                errors.add(url to e)
            }
            onProgress(index + 1, imageUrls.size)
        }
        
        return BatchPreloadResult(
            total = imageUrls.size,
            success = successCount,
            failed = failureCount,
            errors = errors
        )
    }

    /**
     * 检查图片是否已在硬盘缓存中
     */
    suspend fun isImageCached(context: Context, imageUrl: String): Boolean = 
        withContext(Dispatchers.IO) {
            try {
                // get() blocks this IO thread until Glide returns the file. Only the disk cache is
                // read, so an image not cached fails the load; any exception yields false.
                val cachedFile = Glide.with(context)
                    .downloadOnly()
                    .load(imageUrl)
                    .onlyRetrieveFromCache(true)
                    .submit()
                    .get()
                cachedFile.exists()
            } catch (e: Exception) {
                false
            }
        }

    /**
     * 获取已缓存图片的信息
     */
    suspend fun getCacheInfo(context: Context, imageUrl: String): CacheInfo? = 
        withContext(Dispatchers.IO) {
            try {
                val futureFile = Glide.with(context)
                    .downloadOnly()
                    .load(imageUrl)
                    .onlyRetrieveFromCache(true)
                    .submit()

                // Blocks until the load finishes. Only the disk cache is read, so an image not
                // cached fails the load. Any failure, or a file that no longer exists, yields null.
                val cachedFile = futureFile.get()
                if (cachedFile.exists()) {
                    CacheInfo(
                        file = cachedFile,
                        size = cachedFile.length(),
                        lastModified = cachedFile.lastModified()
                    )
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        }

    /**
     * 清除内存缓存（不影响硬盘）
     */
    fun clearMemoryCache(context: Context) {
        // Glide requires this call on the main thread.
        Glide.get(context).clearMemory()
    }
}
