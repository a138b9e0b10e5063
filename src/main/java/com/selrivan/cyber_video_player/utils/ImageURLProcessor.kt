/*
 * Rewrites image URLs that contain the CDN host marker by dropping the first two path segments
 * when the path has at least four, and returns other URLs only parsed. processCDNImageURL does the
 * work, and the string, Uri, GlideUrl, pair and list helpers all route through
 * processCDNImageURLString. The remaining helpers test strings by substring, looking for the
 * marker and image extensions anywhere in the text.
 */
package com.selrivan.cyber_video_player.utils

import android.net.Uri
import android.util.Log
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import java.net.URL

/**
 * 图片URL处理工具类
 * 用于处理CDN图片URL，去掉路径中多余的前缀部分
 */
object ImageURLProcessor {
    
    /**
     * 处理CDN图片URL，返回处理后的URL字符串
     * 
     * @param urlString 原始图片URL字符串
     * @return 处理后的URL字符串，解析失败时返回原字符串
     */
    fun processCDNImageURLString(urlString: String?): String? {
        if (urlString.isNullOrEmpty()) {
            return null
        }
        
        // A string that java.net.URL cannot parse is returned unchanged rather than as null.
        val url = processCDNImageURL(urlString) ?: return urlString
        return url.toString()
    }
    
    /**
     * 处理CDN图片URL，返回URL对象
     * 路径段数不少于4时，去掉前两段路径
     * 
     * @param urlString 原始图片URL字符串
     * @return 处理后的URL对象，如果处理失败返回null
     */
    fun processCDNImageURL(urlString: String?): URL? {
        if (urlString.isNullOrEmpty()) {
            return null
        }
        
        // 检查是否是CDN图片URL
        if (!urlString.contains("cdn.media-host.example")) {
            return try {
                URL(urlString)
            } catch (e: Exception) {
                null
            }
        }
        
        val url = try {
            URL(urlString)
        } catch (e: Exception) {
            return null
        }
        val path = url.path
        
        // 分割路径并移除空段
        val pathComponents = path.split("/").filter { it.isNotEmpty() }
        
        if (pathComponents.size >= 4) {
            // E.g. path /a/b/c/img.jpg splits to [a, b, c, img.jpg] and becomes /c/img.jpg; with
            // three segments, as in /a/b/img.jpg, the URL is returned as is.
            val newPath = "/" + pathComponents.drop(2).joinToString("/")
            return try {
                // Query and fragment are not carried into the rebuilt URL; url.port is -1 when
                // none was given, which this constructor reads as the protocol default.
                URL(url.protocol, url.host, url.port, newPath)
            } catch (e: Exception) {
                url
            }
        }
        return url
    }
    
    /**
     * 处理CDN图片URL，返回Uri对象
     * 适用于Glide图片加载
     * 
     * @param urlString 原始图片URL字符串
     * @return 处理后的Uri对象，如果处理失败返回null
     */
    fun processCDNImageUri(urlString: String?): Uri? {
        if (urlString.isNullOrEmpty()) {
            return null
        }
        
        val processedURLString = processCDNImageURLString(urlString) ?: return null
        return Uri.parse(processedURLString)
    }
    
    /**
     * 创建GlideUrl对象
     * 适用于Glide图片加载，添加必要的请求头
     * 
     * @param urlString 原始图片URL字符串
     * @return 配置好的GlideUrl对象，如果处理失败返回null
     */
    fun createGlideUrl(urlString: String?): GlideUrl? {
        if (urlString.isNullOrEmpty()) {
            return null
        }
        Log.i("ImageURLProcessor","=============urlString====="+urlString)
        val processedURLString = processCDNImageURLString(urlString) ?: urlString
        Log.i("ImageURLProcessor","=============processedURL====="+processedURLString)
        // Each GlideUrl built here sends the same fixed User-Agent header; any exception while
        // building it yields null.
        return try {
            // 创建LazyHeaders对象
            val headers = LazyHeaders.Builder()
                .addHeader("User-Agent", "App/1.0")
                .build()
            
            // 直接使用GlideUrl构造函数创建对象
            GlideUrl(processedURLString, headers)
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * 创建用于Glide加载的安全网络URL
     * 
     * @param urlString 原始图片URL字符串
     * @return Pair<原始URL, 处理后的URL>，其中处理后的URL对象可直接用于Glide加载
     */
    fun createImageLoadOptions(urlString: String?): Pair<String, String>? {
        if (urlString.isNullOrEmpty()) {
            return null
        }
        
        val processedURLString = processCDNImageURLString(urlString) ?: urlString
        // First is the untouched input, second the rewritten form, which may be identical.
        return Pair(urlString, processedURLString)
    }
    
    /**
     * 提取原始文件名
     * 
     * @param urlString 图片URL字符串
     * @return 文件名，如果提取失败返回null
     */
    fun extractOriginalFilename(urlString: String?): String? {
        if (urlString.isNullOrEmpty()) {
            return null
        }
        
        // 非CDN的URL直接取最后一段
        if (!urlString.contains("cdn.media-host.example")) {
            // Takes everything after the last slash, including any query string; a string without
            // a slash is returned whole.
            return urlString.substringAfterLast("/")
        }
        
        val url = processCDNImageURL(urlString) ?: return null
        val path = url.path
        
        return if (path.isNotEmpty()) {
            // URL.path excludes the query, so only the file name remains; a path ending in a slash
            // yields an empty string, not null.
            path.substringAfterLast("/")
        } else {
            null
        }
    }
    
    /**
     * 验证URL是否是CDN图片URL
     * 
     * @param urlString 图片URL字符串
     * @return 是否是CDN图片URL
     */
    fun isCDNImageURL(urlString: String?): Boolean {
        if (urlString.isNullOrEmpty()) {
            return false
        }
        
        // Matches the marker and any listed extension anywhere in the string, case-sensitively, so
        // .JPG does not match.
        return urlString.contains("cdn.media-host.example") && 
               (urlString.contains(".jpg") || 
                urlString.contains(".jpeg") || 
                urlString.contains(".png") || 
                urlString.contains(".gif") ||
                urlString.contains(".webp") ||
                urlString.contains(".bmp"))
    }
    
    /**
     * 批量处理图片URL列表
     * 
     * @param urlList 原始URL列表
     * @return 处理后的URL列表
     */
    fun processCDNImageURLs(urlList: List<String>): List<String> {
        // Keeps list order and size; each entry maps to its rewritten form or stays unchanged.
        return urlList.map { processCDNImageURLString(it) ?: it }
    }
    
    /**
     * 验证图片URL是否有效
     * 
     * @param urlString 图片URL字符串
     * @return URL是否有效
     */
    fun isValidImageURL(urlString: String?): Boolean {
        if (urlString.isNullOrEmpty()) {
            return false
        }
        
        return try {
            val uri = Uri.parse(urlString)
            // Requires a lowercase http or https scheme plus one of the image extensions anywhere
            // in the text; the CDN marker is not checked.
            uri != null && 
            uri.scheme != null && 
            (uri.scheme == "http" || uri.scheme == "https") &&
            (urlString.contains(".jpg") || 
             urlString.contains(".jpeg") || 
             urlString.contains(".png") || 
             urlString.contains(".gif") ||
             urlString.contains(".webp") ||
             urlString.contains(".bmp"))
        } catch (e: Exception) {
            false
        }
    }
}
