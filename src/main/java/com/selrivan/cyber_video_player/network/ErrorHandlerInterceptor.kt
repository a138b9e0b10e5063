/*
 * Sits in an OkHttp chain around each call. It writes the stored token into the x-token header,
 * forwards the request, logs the timing, and turns failures into rewritten or locally built
 * responses rather than exceptions. A 401 from any endpoint other than the watched-history one
 * goes to handleTokenRefresh. There tokenRefreshLock and currentRefreshingToken let one thread
 * refresh while others wait and then replay with whatever token is stored afterwards. The refresh
 * follows the SMS-user path (refresh token, falling back to guest login) or the guest-login path,
 * and each path saves the new token through SharedPreferencesHelper and syncs UserSessionManager.
 */
package com.selrivan.cyber_video_player.network

import android.util.Log
import com.selrivan.cyber_video_player.utils.SharedPreferencesHelper
import com.selrivan.cyber_video_player.utils.UserSessionManager
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * 网络请求错误处理拦截器
 * 统一处理 HTTP 错误、网络异常和日志记录
 */
class ErrorHandlerInterceptor : Interceptor {

    private val TAG = "Network"
    
    // 使用原子变量确保线程安全
    private val tokenRefreshLock = AtomicBoolean(false)
    /**
     * Holds the token that was stored when the current refresh began. A non-empty value makes
     * other 401 handlers poll instead of refreshing, while an empty stored token is recorded as ""
     * and so does not trigger polling. Cleared in the finally block of handleTokenRefresh.
     */
    private val currentRefreshingToken = AtomicReference<String?>(null)
    
    // Token过期预警阈值（2小时）
    private val TOKEN_EXPIRY_THRESHOLD = 2 * 60 * 60 * 1000L
    
    // 重试计数和最大重试次数
    private val MAX_REFRESH_ATTEMPTS = 1
    /**
     * Counts attempts within one handleTokenRefresh pass and is reset to 0 before each pass. With
     * MAX_REFRESH_ATTEMPTS = 1, the first call runs as attempt 1, and any recursive call sees 2
     * and returns false at once.
     */
    private val refreshAttemptCount = AtomicReference(0)

    /**
     * refreshUserToken throws this when the refresh token is missing or the server rejects the
     * refresh for a reason other than expiry.
     */
    class TokenRefreshException(message: String) : Exception(message)

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val url = originalRequest.url.toString()
        val startTime = System.nanoTime()

        return try {
            // The stored token replaces any x-token the caller set, so a request built before a
            // refresh still goes out with the latest value.
            val response = chain.proceed(updateRequestWithNewToken(originalRequest))

            // Measures only this proceed call, not any refresh or replay that follows.
            val elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime)

            // HTTP错误处理
            if (!response.isSuccessful) {
                logErrorResponse(response, elapsedTime, url)
                Log.i("Error", "========" + url)
                // Failures from the watched-history endpoint skip refresh and rewriting: after
                // logging, the raw error response falls through to success logging and is returned
                // unchanged.
                if (!url.endsWith("/api/user/watched")) {
                    // 401时尝试刷新token
                    if (response.code == 401) {
                        // The 401 body is closed here because OkHttp expects every body to be
                        // closed, and this response is discarded whenever the replay succeeds.
                        response.body?.close()
                        // A null result (no refresh succeeded, or waiting was interrupted) falls
                        // through to handleHttpError, which rewrites the 401 body with the
                        // re-login message.
                        handleTokenRefresh(chain, originalRequest)?.let {
                            Log.i(TAG, "--------refreshedResponse===$it")
                            // let is inline, so this return leaves intercept itself with the
                            // replayed response.
                            return it
                        }
                    }
                    return handleHttpError(response)
                }
            }

            logSuccessResponse(response, elapsedTime, url)
            response

        } catch (e: Exception) {
            // For the watched-history endpoint, exceptions are only logged and mapped to a local
            // response, even when they are TokenRefreshException.
            if (url.endsWith("/api/user/watched")) {
                logNetworkError(e, url)
                return handleNetworkException(e, originalRequest)
            } else if (e is TokenRefreshException) {
                // 处理TokenRefreshException：尝试游客登录
                Log.e(TAG, "TokenRefreshException: ${e.message}")
                
                // 清除过期的token信息
                SharedPreferencesHelper.clearToken()
                // Token and login type are both wiped before guest login; refreshGuestToken then
                // stores the new token and sets the type to GUEST.
                SharedPreferencesHelper.saveLoginType(null)
                
                // 尝试使用游客登录
                if (refreshGuestToken()) {
                    Log.d(TAG, "游客登录成功，使用新token重试请求")
                    // header() replaces any existing x-token, and an empty string is sent when no
                    // token was saved.
                    val newRequest = originalRequest.newBuilder()
                        .header("x-token", SharedPreferencesHelper.getToken() ?: "")
                        .build()
                    // This proceed runs inside the catch block, so an exception thrown here
                    // propagates to the caller of the chain.
                    return chain.proceed(newRequest)
                } else {
                    Log.e(TAG, "游客登录失败")
                    // Built locally without contacting the server; the text travels in the status
                    // message line and the body is empty.
                    return createErrorResponse(originalRequest, 401, "游客登录失败，请重试")
                }
            }
            logNetworkError(e, url)
            // Any other exception becomes a synthetic response (408, 499 or 500) carrying the
            // original request.
            handleNetworkException(e, originalRequest)
        }
    }

    // 处理401时的token刷新，带重试限制
    private fun handleTokenRefresh(chain: Interceptor.Chain, originalRequest: Request): Response? {
        // Read once before any refresh and used only to mark currentRefreshingToken.
        val currentToken = SharedPreferencesHelper.getToken() ?: ""

        // 检查是否已有刷新操作在进行
        if (currentRefreshingToken.get()?.isNotEmpty() == true) {
            Log.d(TAG, "已有token刷新操作在进行，等待完成...")
            // 等待刷新完成并重试请求
            try {
                val startTime = System.currentTimeMillis()
                val timeout = 3000L // 等待超时时间3秒
                // Polls every 100 ms for up to 3000 ms. After a timeout the request is replayed
                // anyway with whatever token is stored at that moment.
                while (currentRefreshingToken.get() != null &&
                    System.currentTimeMillis() - startTime < timeout) {
                    Thread.sleep(100)
                }
                // An exception from this replay leaves handleTokenRefresh and lands in the catch
                // block of intercept.
                return chain.proceed(updateRequestWithNewToken(originalRequest))
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                Log.e(TAG, "等待token刷新被中断: ${e.message}")
                // Null makes intercept fall back to handleHttpError on the original 401.
                return null
            }
        }

        // 尝试获取刷新锁
        if (!tokenRefreshLock.compareAndSet(false, true)) {
            // 已有其他线程已获取刷新锁，等待并重试请求
            try {
                // Reached when the lock is held but currentRefreshingToken is null or empty, for
                // example a refresh that started with no stored token. A fixed one-second wait is
                // used here instead of polling.
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
            return chain.proceed(updateRequestWithNewToken(originalRequest))
        }

        // Stays null unless a replay after a refresh runs; intercept treats null as "use the
        // original 401".
        var result: Response? = null
        try {
            // 标记当前正在刷新的token
            currentRefreshingToken.set(currentToken)
            // Reset so each 401 pass gets a fresh attempt budget.
            refreshAttemptCount.set(0) // 重置重试计数
            
            // 根据登录状态执行不同的刷新流程（带重试限制）
            val refreshSuccess = if (UserSessionManager.isSmsVerifiedLogin()) {
                refreshUserTokenWithRetry()
            } else {
                refreshGuestTokenWithRetry()
            }

            if (refreshSuccess) {
                // A false refresh result leaves result null and no replay is sent.
                result = chain.proceed(updateRequestWithNewToken(originalRequest))
            }
        } catch (e: TokenRefreshException) {
            // 处理自定义的token过期异常
            Log.e(TAG, "token刷新失败: ${e.message}")
            // The original request is sent again with its old token, and the body of that new
            // response is replaced by the re-login text while its status and headers are kept.
            result = createCustomResponse(chain.proceed(originalRequest), "登录已过期，请重新登录")
        } catch (e: Exception) {
            Log.e(TAG, "Token refresh failed: ${e.message}")
            
            // 如果是用户登录但token过期，不切换到游客登录，而是要求重新登录
            if (UserSessionManager.isSmsVerifiedLogin()) {
                // SMS users are not moved to guest login here; the original request is re-sent and
                // its body replaced with a re-login message.
                result = createCustomResponse(chain.proceed(originalRequest), "登录状态异常，请重新登录")
            } else {
                // 游客登录的token刷新失败，可以尝试重新获取游客token
                SharedPreferencesHelper.clearToken()
                SharedPreferencesHelper.saveLoginType(null)
                
                // If guest login fails, result stays null.
                if (refreshGuestToken()) {
                    Log.d(TAG, "游客登录成功")
                    result = chain.proceed(updateRequestWithNewToken(originalRequest))
                }
            }
        } finally {
            // 释放刷新锁
            tokenRefreshLock.set(false)
            // Both are reset in finally, so waiting threads stop polling and the next 401 can take
            // the lock even when the refresh threw.
            currentRefreshingToken.set(null)
        }
        return result
    }

    /**
     * 使用新token更新请求
     */
    private fun updateRequestWithNewToken(originalRequest: Request): Request {
        // Empty when no token is stored, which sends an empty x-token header.
        val newToken = SharedPreferencesHelper.getToken() ?: ""
        // removeHeader before addHeader leaves exactly one x-token header.
        return originalRequest.newBuilder()
            .removeHeader("x-token")
            .addHeader("x-token", newToken)
            .build()
    }

    /**
     * 带重试限制的用户token刷新
     */
    private fun refreshUserTokenWithRetry(): Boolean {
        // The attempt number is kept in refreshAttemptCount, so recursive calls continue counting
        // from the previous call.
        val currentAttempt = refreshAttemptCount.get() + 1
        refreshAttemptCount.set(currentAttempt)
        
        if (currentAttempt > MAX_REFRESH_ATTEMPTS) {
            Log.e(TAG, "用户token刷新尝试次数超过上限")
            return false
        }
        
        return try {
            val result = refreshUserToken()
            if (result) {
                true
            } else {
                // 如果刷新失败，等待一段时间后重试
                Thread.sleep(1000 * currentAttempt.toLong())
                // Back-off is 1000 ms × attempt, so 1 s after attempt 1. The recursive call then
                // sees attempt 2 and returns false under the limit of 1.
                refreshUserTokenWithRetry()
            }
        } catch (e: Exception) {
            // TokenRefreshException also lands here. Since currentAttempt (1) is not below
            // MAX_REFRESH_ATTEMPTS (1), this branch returns false.
            Log.e(TAG, "用户token刷新失败(尝试${currentAttempt}/${MAX_REFRESH_ATTEMPTS}): ${e.message}")
            if (currentAttempt < MAX_REFRESH_ATTEMPTS) {
                // 等待一段时间后重试
                try {
                    Thread.sleep(1000 * currentAttempt.toLong())
                    refreshUserTokenWithRetry()
                } catch (ie: InterruptedException) {
                    Thread.currentThread().interrupt()
                    false
                }
            } else {
                false
            }
        }
    }
    
    /**
     * 带重试限制的游客token刷新
     */
    private fun refreshGuestTokenWithRetry(): Boolean {
        // Same counting and back-off as refreshUserTokenWithRetry, around refreshGuestToken.
        // refreshGuestToken catches its own exceptions, so the catch below sees mainly an
        // interrupted back-off sleep.
        val currentAttempt = refreshAttemptCount.get() + 1
        refreshAttemptCount.set(currentAttempt)
        
        if (currentAttempt > MAX_REFRESH_ATTEMPTS) {
            Log.e(TAG, "游客token刷新尝试次数超过上限")
            return false
        }
        
        return try {
            val result = refreshGuestToken()
            if (result) {
                true
            } else {
                // 如果刷新失败，等待一段时间后重试
                Thread.sleep(1000 * currentAttempt.toLong())
                refreshGuestTokenWithRetry()
            }
        } catch (e: Exception) {
            Log.e(TAG, "游客token刷新失败(尝试${currentAttempt}/${MAX_REFRESH_ATTEMPTS}): ${e.message}")
            if (currentAttempt < MAX_REFRESH_ATTEMPTS) {
                // 等待一段时间后重试
                try {
                    Thread.sleep(1000 * currentAttempt.toLong())
                    refreshGuestTokenWithRetry()
                } catch (ie: InterruptedException) {
                    Thread.currentThread().interrupt()
                    false
                }
            } else {
                false
            }
        }
    }

    /**
     * 刷新用户token
     */
    private fun refreshUserToken(): Boolean {
        // Returns true on success. On expiry or a network exception it returns the guest-login
        // result; on other rejections it throws TokenRefreshException while a refresh token is
        // still stored.
        return try {
            Log.d(TAG, "执行用户token刷新")

            // 获取全局refreshToken
            val refreshToken = SharedPreferencesHelper.getRefreshToken() ?: ""
            if (refreshToken.isEmpty()) {
                Log.e(TAG, "refreshToken为空，无法刷新用户token")
                // Thrown inside the outer try, so it reaches the catch below. That catch finds the
                // refresh token empty and switches to guest login.
                throw TokenRefreshException("refreshToken为空，需要重新登录")
            }
            
            // 打印refreshToken的前5位和后5位，用于调试
            val safeRefreshToken = if (refreshToken.length > 10) 
                "${refreshToken.substring(0, 5)}****${refreshToken.substring(refreshToken.length - 5)}" 
            else 
                refreshToken
            
            // Only the first and last five characters are shown when the refresh token is longer
            // than 10 characters.
            Log.d(TAG, "准备发送refreshToken请求，refreshToken: $safeRefreshToken")

            // 调用刷新Token接口
            val response = try {
                // runBlocking holds the OkHttp worker thread until the suspend call completes.
                runBlocking {
                    refreshTokenResponse()
                }
            } catch (e: Exception) {
                Log.e(TAG, "refreshToken网络请求异常: ${e.javaClass.simpleName}, 消息: ${e.message}")
                e.printStackTrace()
                
                // 对于所有网络异常，直接切换到游客登录更稳妥
                Log.d(TAG, "refreshToken请求异常，直接切换到游客登录")
                SharedPreferencesHelper.saveLoginType(null)
                // This return leaves refreshUserToken directly with the guest-login result and
                // skips the response checks below.
                return refreshGuestToken()
            }

            // 详细检查响应内容
            Log.i("NetWork", "------" + response.code)
            
            // 检查响应是否成功 - 后端可能返回code为0表示成功，同时也接受HTTP 200状态码
            val isSuccess = (response.code == 0 || response.code == 200) && 
                            response.data != null
            
            // Success needs code 0 or 200 and non-null data. A null token or refresh_token in data
            // is skipped rather than cleared, and true is returned either way.
            if (isSuccess) {
                // 确保data不为null
                val loginData = response.data
                // 成功获取新的用户token
                loginData.token?.let {
                    SharedPreferencesHelper.saveToken(it)
                    // 更新用户会话管理器中的登录状态
                    UserSessionManager.syncUserLoginState(it)
                }
                // A new refresh token is saved only when the server sends one; otherwise the old
                // one stays.
                loginData.refresh_token?.let { SharedPreferencesHelper.saveRefreshToken(it) }
                Log.d(TAG, "用户token刷新成功")
                true
            } else {
                // 提取错误信息
                val errorCode = response.code
                // A null msg becomes a fixed placeholder, so the expiry check below never sees
                // null.
                val errorMsg = response.msg ?: "未知错误"
                
                // 检查是否包含特定的错误码或消息，判断token是否过期
                val isTokenExpired = errorCode == 1005 || 
                                   errorMsg.contains("token已过期")
                
                // Code 1005, or a message containing the expiry text, counts as expiry. The user
                // login type is dropped and the guest-login result becomes the return value.
                if (isTokenExpired) {
                    Log.d(TAG, "refreshToken接口返回token已过期(code: $errorCode, msg: $errorMsg)，直接切换到游客登录")
                    
                    // 清除用户相关信息
                    SharedPreferencesHelper.saveLoginType(null)
                    
                    // 尝试切换到游客登录
                    refreshGuestToken()
                } else {
                    Log.e(TAG, "刷新token失败: $errorMsg")
                    // Caught by the next catch, which rethrows it while a refresh token is still
                    // stored.
                    throw TokenRefreshException("刷新token失败: $errorMsg")
                }
            }
        } catch (e: TokenRefreshException) {
            // 捕获token刷新失败异常
            Log.e(TAG, "捕获到token刷新失败: ${e.message}")
            // 只有当refreshToken为空时才允许切换到游客登录
            val currentRefreshToken = SharedPreferencesHelper.getRefreshToken()
            // The refresh token is read again here. Only a missing or empty one turns the failure
            // into a guest login; otherwise the exception goes up.
            if (currentRefreshToken.isNullOrEmpty()) {
                Log.d(TAG, "refreshToken为空，切换到游客登录")
                SharedPreferencesHelper.saveLoginType(null)
                refreshGuestToken()
            } else {
                // 否则抛出异常，让上层处理
                throw e
            }
        } catch (e: Exception) {
            // Any other failure, such as an exception from saving the token, yields false.
            Log.e(TAG, "用户token刷新失败: ${e.message} " + e.message)
            false
        }
    }

    // 调用刷新Token接口
    private suspend fun refreshTokenResponse(): ApiResponse<LoginResponse> = LoginService().refreshToken()

    /**
     * 刷新游客token
     */
    private fun refreshGuestToken(): Boolean {
        // collect keeps the last LoginResponse the flow emits. An empty flow leaves it null and
        // gives false, and any exception from the flow also gives false.
        return try {
            Log.d(TAG, "执行游客token刷新")

            // 调用游客登录API
            val loginService = LoginService()
            var loginResponse: LoginResponse? = null

            // 使用runBlocking处理协程
            runBlocking {
                loginService.guestLogin().collect { response ->
                    loginResponse = response
                }
            }

            // A response with a null token still counts as success: an empty token is saved, the
            // type is set to GUEST, UserSessionManager is not synced, and true is returned.
            if (loginResponse != null) {
                // 保存新的游客token
                SharedPreferencesHelper.saveToken(loginResponse!!.token ?: "")
                SharedPreferencesHelper.saveLoginType("GUEST")
                
                // 更新用户会话管理器中的游客登录状态
                val guestToken = loginResponse!!.token ?: ""
                // UserSessionManager is synced only for a non-empty token.
                if (guestToken.isNotEmpty()) {
                    UserSessionManager.syncGuestLoginState(guestToken)
                }
                
                Log.d(TAG, "游客token刷新成功")
                true
            } else {
                Log.e(TAG, "游客登录失败，未获取到token")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "游客token刷新异常: ${e.message}")
            false
        }
    }

    // 检查token是否即将过期
    private fun isTokenExpiringSoon(): Boolean {
        // tokenRemainingTime returns 0, so remainingTime > 0 fails and the result is false. For
        // other values it is true only when the remaining time is strictly between 0 and two
        // hours.
        val remainingTime = tokenRemainingTime()
        return remainingTime > 0 && remainingTime < TOKEN_EXPIRY_THRESHOLD
    }
    
    /**
     * 检查token过期并尝试刷新
     */
    private fun checkAndRefreshTokenIfNeeded(): Boolean {
        if (isTokenExpiringSoon()) {
            Log.d(TAG, "检测到token即将过期，提前刷新")
            
            // Checks loginType's current value against SMS_VERIFY, whereas handleTokenRefresh
            // calls isSmsVerifiedLogin(). Returns the refresh result, or false when no refresh is
            // due.
            return if (UserSessionManager.loginType.value == UserSessionManager.LoginType.SMS_VERIFY) {
                // 用户登录token刷新
                refreshUserToken()
            } else {
                // 游客登录token刷新
                refreshGuestToken()
            }
        }
        return false
    }

    /**
     * 处理HTTP错误响应
     */
    private fun handleHttpError(response: Response): Response {
        // The status code and headers are kept and only the body text changes. For example, a 404
        // stays 404 and its body becomes the not-found message.
        return when (response.code) {
            401 -> createCustomResponse(response, "登录已过期，请重新登录")
            403 -> createCustomResponse(response, "无访问权限")
            404 -> createCustomResponse(response, "请求资源不存在")
            429 -> handleRateLimit(response)
            500 -> createCustomResponse(response, "服务器内部错误")
            else -> createCustomResponse(response, "请求失败，错误码: ${response.code}")
        }
    }

    /**
     * 处理网络异常
     */
    private fun handleNetworkException(e: Exception, request: Request): Response {
        // SocketTimeoutException is a subclass of IOException, so it must be matched first. 408,
        // 499 and 500 are local codes, not server replies.
        return when (e) {
            is SocketTimeoutException -> createErrorResponse(request, 408, "请求超时")
            is IOException -> createErrorResponse(request, 499, "网络连接异常")
            else -> createErrorResponse(request, 500, "未知网络错误")
        }
    }

    /**
     * 限流处理
     */
    private fun handleRateLimit(response: Response): Response {
        // A missing or non-integer Retry-After, such as an HTTP-date, falls back to 30 seconds.
        val retryAfter = response.headers["Retry-After"]?.toIntOrNull() ?: 30
        Log.w(TAG, "请求过于频繁，${retryAfter}秒后重试")
        return createCustomResponse(response, "操作太频繁，请${retryAfter}秒后重试")
    }

    /**
     * 创建自定义响应
     */
    private fun createCustomResponse(originalResponse: Response, message: String): Response {
        // Status code, headers and request are kept; only the body is replaced (the original one
        // is closed), reusing its content type.
        val contentType = originalResponse.body?.contentType()
        originalResponse.body?.close()
        return originalResponse.newBuilder()
            .body(message.toResponseBody(contentType))
            .build()
    }

    /**
     * 创建自定义错误响应
     */
    private fun createErrorResponse(
        originalRequest: Request,
        code: Int,
        message: String
    ): Response {
        // Built entirely in the client: only the request, protocol, code, message and an empty
        // body with no content type are set.
        return Response.Builder()
            .request(originalRequest)
            .protocol(Protocol.HTTP_1_1)
            .code(code)
            .message(message)
            .body("".toResponseBody(null))
            .build()
    }

    /**
     * 记录成功日志
     */
    private fun logSuccessResponse(
        response: Response,
        elapsedTime: Long,
        url: String,

        ) {
        Log.d(
            TAG,
            "请求成功: ${response.code} | ${response.request.method} $url (${elapsedTime}ms)"
        )
    }

    /**
     * 记录错误日志
     */
    private fun logErrorResponse(response: Response, elapsedTime: Long, url: String) {
        // peekBody(200) copies at most 200 bytes without consuming the body, so handleHttpError or
        // the caller can still read it.
        Log.e(
            TAG, """
            |请求失败: ${response.code}
            |URL: ${response.request.method} $url
            |耗时: ${elapsedTime}ms
            |Headers: ${response.headers}
            |Body: ${
                response.peekBody(200).string()
            }
        """.trimMargin()
        )
        response.body?.let { body ->
            val responseBody = body.source().buffer.clone()
            responseBody.readUtf8()
        }
    }

    /**
     * 记录网络异常
     */
    private fun logNetworkError(e: Exception, url: String) {
        // Same ordering as handleNetworkException, so a timeout is labelled Timeout rather than
        // IO.
        val exceptionType = when (e) {
            is SocketTimeoutException -> "Timeout"
            is IOException -> "IO"
            else -> "Unknown"
        }
        Log.e(
            TAG, """
            |网络异常 [$exceptionType]: ${e.message}
            |URL: $url
            |Stacktrace: ${Log.getStackTraceString(e)}
        """.trimMargin()
        )
    }

    // token剩余有效时间，当前固定返回0
    private fun tokenRemainingTime(): Long {
        return 0L
    }
}
