/*
 * Wraps ApiService login calls for a guest device, SMS codes and SMS login. Each of those three
 * builds a request map inside a cold Flow, so the call runs only on collection. A code of 0 or 200
 * emits the payload, and any other code throws with the server message. Token refresh returns the
 * response unchecked.
 */
package com.selrivan.cyber_video_player.network

import android.os.Build
import com.blankj.utilcode.util.AppUtils
import com.selrivan.cyber_video_player.utils.DeviceIdHelper
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 登录服务
 */
class LoginService(
    private val apiService: ApiService = RetrofitClient.apiService
) {

    /**
     * 刷新Token
     */
    suspend fun refreshToken(): ApiResponse<LoginResponse> {
        // Callers must check the code themselves.
        return apiService.refreshToken()
    }

    /**
     * 游客登录
     */
    fun guestLogin(): Flow<LoginResponse> = flow {
        // Build.MODEL fills both device_name and device_model.
        val requestBody = mapOf(
            "device_id" to DeviceIdHelper.getDeviceId(),
            "device_name" to Build.MODEL,
            "device_model" to Build.MODEL,
            "os_version" to Build.VERSION.RELEASE,
            "bundle_id" to "",
            "packageName" to AppUtils.getAppPackageName(),
            "platform" to "android",
            "login_type" to "guest"
        )

        val response = apiService.deviceLogin(requestBody)
        // Both 0 and 200 count as success, so a code such as 500 throws.
        if (response.code == 0 || response.code == 200) {
            // A success with null data throws here.
            emit(response.data!!)
        } else {
            throw Exception(response.msg)
        }
    }

    /**
     * 获取验证码
     */
    fun getVerificationCode(phoneNumber: String): Flow<Unit> = flow {
        val requestBody = mapOf("mobile" to phoneNumber)
        val response = apiService.getVerificationCode(requestBody)
        if (response.code == 0 || response.code == 200) {
            // Unit only signals that the code request was accepted.
            emit(Unit)
        } else {
            throw Exception(response.msg)
        }
    }

    /**
     * 短信登录
     */
    fun smsLogin(phoneNumber: String, code: String): Flow<LoginResponse> = flow {
        val requestBody = mapOf(
            "mobile" to phoneNumber,
            "code" to code
        )

        val response = apiService.smsLogin(requestBody)
        if (response.code == 0 || response.code == 200) {
            emit(response.data!!)
        } else {
            throw Exception(response.msg)
        }
    }
}
