/*
 * Adds an x-token header to every request that passes through this OkHttp interceptor. The token
 * is read from SharedPreferencesHelper on each call, so a changed token applies to the next
 * request without rebuilding the client.
 */
package com.selrivan.cyber_video_player.network

import com.selrivan.cyber_video_player.utils.SharedPreferencesHelper

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 动态Token拦截器，每次请求时从SharedPreferences读取最新的token
 */
class DynamicTokenInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val token = SharedPreferencesHelper.getToken() ?: ""  // 确保token不为空
        val original = chain.request()

        val requestBuilder = original.newBuilder()

        // 先尝试移除已存在的x-token头，避免重复
        requestBuilder.removeHeader("x-token")

        // 添加x-token头（无token时为空字符串）
        requestBuilder.addHeader("x-token", token)

        val request = requestBuilder.build()
        return chain.proceed(request)
    }
}
