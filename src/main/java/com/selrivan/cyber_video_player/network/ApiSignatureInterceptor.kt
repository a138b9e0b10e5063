/*
 * Signs outgoing GET and POST requests with an HMAC-SHA256 over their parameters plus a fresh
 * timestamp and nonce. Excluded paths, /internal/ paths and other methods pass through unchanged.
 * For GET, the query string is rebuilt with an added sign parameter. For POST, a flat JSON or form
 * body is parsed, and the signature travels in the X-Timestamp, X-Nonce and X-Sign headers. Both
 * routes hand a parameter map to generateSignature, which sorts it by key, URL-encodes the values,
 * computes the MAC and hex-encodes the result. The request body itself is left unchanged.
 */
package com.selrivan.cyber_video_player.network

import android.util.Log
import com.google.gson.JsonParser
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Random
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

class ApiSignatureInterceptor : Interceptor {
    
    private val TAG = "ApiSignatureInterceptor"
    
    // 与后端保持一致的密钥
    private val API_SECRET_KEY = "YOUR_API_SECRET_KEY"
    
    // 排除文档相关路径
    private val EXCLUDED_PATHS = listOf(
        "/docs", "/redoc", "/openapi.json", "/health", "/favicon.ico"
    )
    
    /**
     * Timestamp and nonce are made once here and passed down, so the values that are signed are
     * the same ones that are sent.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // encodedPath keeps percent-escapes, and matching is by prefix, so "/docs" also exempts
        // "/docs/x".
        val path = originalRequest.url.encodedPath
        
        // 检查是否为排除路径或内部路径（以/internal/开头）
        if (EXCLUDED_PATHS.any { path.startsWith(it) } || path.startsWith("/internal/")) {
            // Exempt requests go out with no timestamp, nonce or sign.
            return chain.proceed(originalRequest)
        }
        
        // 生成时间戳和随机数
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        // The timestamp above is whole seconds: 12345678 ms becomes "12345".
        val nonce = generateNonce()
        
        // 根据请求方法类型处理签名
        val method = originalRequest.method
        
        // Only GET and POST are signed; PUT, DELETE and all other methods go out unsigned.
        return when (method) {
            "GET" -> handleGetRequest(originalRequest, timestamp, nonce, chain)
            "POST" -> handlePostRequest(chain, originalRequest, timestamp, nonce)
            else -> chain.proceed(originalRequest) // 其他请求方法直接放行
        }
    }
    
    /**
     * 处理GET请求：在URL参数中添加签名
     */
    private fun handleGetRequest(
        originalRequest: Request, 
        timestamp: String, 
        nonce: String, 
        chain: Interceptor.Chain
    ): Response {
        // 获取所有查询参数
        val params = mutableMapOf<String, String>()
        
        // 添加所有URL查询参数
        originalRequest.url.let { url ->
            for (i in 0 until url.querySize) {
                val key = url.queryParameterName(i) ?: continue
                // A bare key such as ?flag has a null value, so it is signed and resent as flag=
                // with an empty value.
                val value = url.queryParameterValue(i) ?: ""
                // 跳过已存在的sign参数
                if (key != "sign") {
                    // A sign already in the query is left out here and removed from the rebuilt
                    // URL, so only the fresh sign is sent.
                    params[key] = value
                }
            }
        }
        
        // 添加时间戳和随机数
        params["timestamp"] = timestamp
        // Written after the query keys, so a timestamp or nonce already in the query is replaced
        // by the fresh values.
        params["nonce"] = nonce
        
        // 生成签名
        val signature = generateSignature(params)
        
        // 重建URL，去除所有查询参数，然后添加包括签名在内的所有参数
        val urlBuilder = originalRequest.url.newBuilder()
        // 清除所有查询参数
        for (i in 0 until originalRequest.url.querySize) {
            // Every original name is removed from the builder, so the new query is built only from
            // params plus sign. Its order does not affect the signature, which sorts keys.
            val key = originalRequest.url.queryParameterName(i)
            if (key != null) {
                urlBuilder.removeAllQueryParameters(key)
            }
        }
        
        // 添加参数
        params.forEach { (key, value) ->
            urlBuilder.addQueryParameter(key, value)
        }
        // 添加签名
        urlBuilder.addQueryParameter("sign", signature)
        
        // Only the URL changes; method, headers and body are carried over by newBuilder.
        val newRequest = originalRequest.newBuilder()
            .url(urlBuilder.build())
            .build()
        
        // The logged URL includes the sign value.
        Log.d(TAG, "GET请求签名后URL: ${newRequest.url}")
        
        return chain.proceed(newRequest)
    }
    
    /**
     * 处理POST请求：在请求头中添加签名
     */
    private fun handlePostRequest(
        chain: Interceptor.Chain, 
        originalRequest: Request, 
        timestamp: String, 
        nonce: String
    ): Response {
        // 获取请求体
        val requestBody = originalRequest.body
        // With no body, contentType is null and parsing is skipped, so the signature covers only
        // timestamp and nonce.
        val contentType = requestBody?.contentType()
        
        var params = mutableMapOf<String, String>()
        
        // 有内容类型时解析application/json或application/x-www-form-urlencoded请求体
        if (contentType != null) {
            // In the JSON case, nested objects, arrays and JSON null are signed as their JSON
            // text, so {"t":[1,2]} gives t=[1,2]. A body with whitespace before '{' or after '}'
            // is not parsed at all.
            try {
                // 读取请求体内容
                val buffer = Buffer()
                // writeTo copies the body into a separate buffer for reading; newRequest still
                // sends the original body object.
                requestBody?.writeTo(buffer)
                // Read as UTF-8 whatever charset the content type names.
                val requestBodyString = buffer.readUtf8()
                
                // 根据内容类型解析参数
                when {
                    // 处理JSON请求
                    contentType.type == "application" && contentType.subtype == "json" -> {
                        // 简单解析JSON（仅支持扁平的键值对）
                        if (requestBodyString.isNotEmpty() && requestBodyString.startsWith('{') && requestBodyString.endsWith('}')) {
                            // Parsed as JSON, so a value holding a comma or colon stays whole.
                            // Example: {"a":"x","b":2} gives a=x and b=2.
                            JsonParser.parseString(requestBodyString).asJsonObject.entrySet().forEach { (key, value) ->
                                params[key] = if (value.isJsonPrimitive) value.asString else value.toString()
                            }
                        }
                    }
                    
                    // 处理表单请求
                    contentType.toString().contains("x-www-form-urlencoded") -> {
                        // 输出详细日志以便调试
                        Log.d(TAG, "处理表单类型请求体: $requestBodyString")
                        // Reached only when the JSON case does not match. "page=1&size=" gives
                        // page=1 and an empty size, while an item with no '=' is skipped.
                        requestBodyString.split("&").forEach { item ->
                            val keyValue = item.split("=")
                            if (keyValue.size >= 2) {
                                // Keys and values are decoded, so '+' becomes a space before
                                // signing; generateSignature then re-encodes only the values.
                                val key = URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8.toString())
                                val value = URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8.toString())
                                params[key] = value
                            }
                        }
                    }
                }
                
                // 输出解析到的参数
                Log.d(TAG, "解析到的参数: $params")
                
            } catch (e: Exception) {
                // The request is still sent, signed over the pairs parsed before the error plus
                // timestamp and nonce.
                Log.e(TAG, "解析POST请求体失败: ${e.message}", e)
            }
        }
        
        // 添加时间戳和随机数
        params["timestamp"] = timestamp
        // Set after parsing, so body fields named timestamp or nonce are overridden in the signed
        // map, though not in the body that is sent.
        params["nonce"] = nonce
        
        // 生成签名
        val signature = generateSignature(params)
        
        // 添加签名到请求头
        val newRequest = originalRequest.newBuilder()
            .addHeader("X-Timestamp", timestamp)
            .addHeader("X-Nonce", nonce)
            .addHeader("X-Sign", signature)
            .build()
        
        return chain.proceed(newRequest)
    }
    
    /**
     * 生成签名
     */
    private fun generateSignature(params: Map<String, String>): String {
        // Keys are sorted and left unencoded, and values are URL-encoded. Example: {timestamp=5,
        // page=1, nonce=ab} gives "nonce=ab&page=1&timestamp=5".
        try {
            // 1. 对参数按照键名排序并构造字符串
            val sortedParams = params.entries
                .sortedBy { it.key }
                .joinToString("&") { "${it.key}=${encodeUrl(it.value)}" }
            
            Log.d(TAG, "待签名字符串: $sortedParams")
            
            // 2. 使用HMAC-SHA256算法计算签名
            val mac = Mac.getInstance("HmacSHA256")
            // A new Mac is created and keyed on every call, so concurrent requests share no Mac
            // state.
            val secretKeySpec = SecretKeySpec(API_SECRET_KEY.toByteArray(StandardCharsets.UTF_8), "HmacSHA256")
            mac.init(secretKeySpec)
            
            // The MAC covers the UTF-8 bytes of a string such as "nonce=ab&page=1&timestamp=5" and
            // yields 32 bytes.
            val signBytes = mac.doFinal(sortedParams.toByteArray(StandardCharsets.UTF_8))
            
            // 3. 转换为十六进制字符串
            val signature = bytesToHex(signBytes)
            Log.d(TAG, "生成的签名: $signature")
            
            return signature
        } catch (e: Exception) {
            Log.e(TAG, "生成签名失败: ${e.message}", e)
            // This exception leaves intercept before chain.proceed is reached, so a request whose
            // signing fails is never sent.
            throw RuntimeException("签名生成失败", e)
        }
    }
    
    /**
     * URL编码
     */
    private fun encodeUrl(value: String): String {
        // URLEncoder uses form encoding: a space becomes '+', '*' stays as it is, and '~' becomes
        // %7E. The server must encode values the same way for the signatures to match.
        return try {
            URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
        } catch (e: Exception) {
            Log.e(TAG, "URL编码失败: ${e.message}")
            // Falls back to the raw value, which is then signed unencoded.
            value
        }
    }
    
    /**
     * 生成随机字符串
     */
    private fun generateNonce(length: Int = 16): String {
        // Holds 62 characters; nextInt(62) returns 0..61, picking 'A' for 0 and '9' for 61. A new
        // Random is created on each call.
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val random = Random()
        val sb = StringBuilder(length)
        
        for (i in 0 until length) {
            sb.append(chars[random.nextInt(chars.length)])
        }
        
        return sb.toString()
    }
    
    /**
     * 字节数组转十六进制字符串
     */
    private fun bytesToHex(bytes: ByteArray): String {
        // Two hex digits per byte, so the 32-byte HMAC becomes 64 lower-case characters.
        val hexChars = CharArray(bytes.size * 2)
        for (i in bytes.indices) {
            // Masking with 0xFF maps a negative byte into 0..255. Byte -1 gives 255, written "ff",
            // and byte 58 splits into 3 and 10, written "3a".
            val v = bytes[i].toInt() and 0xFF
            hexChars[i * 2] = "0123456789abcdef"[v ushr 4]
            hexChars[i * 2 + 1] = "0123456789abcdef"[v and 0x0F]
        }
        return String(hexChars)
    }
}
