package com.selrivan.cyber_video_player.utils

import android.net.Uri

object UrlUtils {
    /**
     * 补全 URL：没有 http:// 或 https:// 前缀的 URL 添加 https:// 前缀
     * WebViewController 格式的 URL 保持不变
     */
    fun completeUrl(url: String): String {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return trimmed
        
        // 如果已经是 http:// 或 https:// 开头，直接返回
        if (trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true)
        ) {
            return trimmed
        }
        
        // 如果包含完整的 WebViewController 格式，直接返回
        if (trimmed.contains("WebViewController?url=")) {
            return trimmed
        }
        
        // 所有其他情况都添加 https 前缀
        return "https://$trimmed"
    }

    /**
     * 修正 URL：补全协议前缀，host 为空时按斜杠重新拼接
     */
    fun fixUrl(url: String): String {
        var fixedUrl = url.trim()
        if (fixedUrl.isEmpty()) return fixedUrl
        
        // 如果是 WebViewController 格式，只补全 url= 后面的实际 URL
        if (fixedUrl.contains("WebViewController?url=")) {
            val urlParamIndex = fixedUrl.indexOf("url=")
            if (urlParamIndex >= 0) {
                val actualUrl = fixedUrl.substring(urlParamIndex + 4)
                if (actualUrl.isNotEmpty()) {
                    fixedUrl = fixedUrl.substring(0, urlParamIndex + 4) + completeUrl(actualUrl)
                }
            }
            // Embedded-form URLs skip the host check below.
            return fixedUrl
        }

        // 先补全 URL，确保有协议前缀
        fixedUrl = completeUrl(fixedUrl)

        try {
            // 使用 Uri.parse 检查 host
            val uri = Uri.parse(fixedUrl)
            if (uri.host.isNullOrEmpty()) {
                // 如果 host 为空，尝试手动修正路径双斜杠
                val parts = fixedUrl.split("/").filter { it.isNotEmpty() }
                if (parts.size >= 2) {
                    fixedUrl = parts[0] + "//" + parts[1] + "/" + parts.drop(2).joinToString("/")
                }
            }
        } catch (e: Exception) {
            // 解析失败时返回补全后的 URL
        }
        return fixedUrl
    }

    /**
     * 验证 URL 是否合法
     */
    fun isValidUrl(url: String): Boolean {
        return try {
            val trimmed = fixUrl(url)
            
            // 检查是否是 WebViewController 格式，如果是则提取实际 URL 后检查
            if (trimmed.contains("WebViewController?url=")) {
                // Only the embedded URL after the first "url=" decides validity, and an empty
                // value returns false.
                val urlParamIndex = trimmed.indexOf("url=")
                if (urlParamIndex >= 0) {
                    val actualUrl = trimmed.substring(urlParamIndex + 4)
                    if (actualUrl.isNotEmpty()) {
                        val uri = Uri.parse(actualUrl)
                        return !uri.host.isNullOrEmpty()
                    }
                }
                return false
            }
            
            // 普通 URL 验证
            val uri = Uri.parse(trimmed)
            !uri.host.isNullOrEmpty()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 从 WebViewController URL 中提取实际 URL
     */
    fun extractActualUrl(internalUrl: String): String {
        val trimmed = internalUrl.trim()
        
        // 检查是否是标准格式：xxx/WebViewController?url=xxxx
        if (trimmed.contains("WebViewController?url=")) {
            val urlParamIndex = trimmed.indexOf("url=")
            if (urlParamIndex >= 0) {
                // Everything after the first "url=" is returned as it stands, including any later
                // parameters. An empty value falls back to the whole trimmed input.
                val actualUrl = trimmed.substring(urlParamIndex + 4)
                return if (actualUrl.isNotEmpty()) actualUrl else trimmed
            }
        }
        
        // 如果不是标准格式，直接返回原 URL
        return trimmed
    }
}
