/*
 * Wraps one private preferences file, opened lazily from the App instance on first access, holding
 * tokens, phone number, login flag, login type and device ID. Every write uses apply(), which
 * updates the in-memory copy at once and persists to disk asynchronously, so a read right after a
 * save sees the new value.
 */
package com.selrivan.cyber_video_player.utils

import android.content.Context
import android.content.SharedPreferences
import com.selrivan.App

object SharedPreferencesHelper {

    private const val PREFS_NAME = "user_prefs"
    private const val TOKEN_KEY = "user_token"
    private const val REFRESH_TOKEN_KEY = "refresh_token"
    private const val PHONE_NUMBER_KEY = "phone"
    private const val IS_LOGIN = "is_login"
    private const val DEVICE_ID_KEY = "device_id_key"
    private const val LOGIN_TYPE_KEY = "login_type_key"
    private val prefs: SharedPreferences by lazy {
        App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun saveToken(token: String) {
        with(prefs.edit()) {
            putString(TOKEN_KEY, token)
            apply()
        }
    }

    fun saveRefreshToken(token: String) {
        with(prefs.edit()) {
            putString(REFRESH_TOKEN_KEY, token)
            apply()
        }
    }

    fun savePhone(phone: String) {
        with(prefs.edit()) {
            putString(PHONE_NUMBER_KEY, phone)
            apply()
        }
    }

    fun saveDeviceId(deviceId: String) {
        with(prefs.edit()) {
            putString(DEVICE_ID_KEY, deviceId)
            apply()
        }
    }

    fun getDeviceId(): String {
        // Normalizes a missing ID to an empty string, which DeviceIdHelper treats as absent.
        return prefs.getString(DEVICE_ID_KEY, null) ?: ""
    }

    fun saveLoginType(loginType: String?) {
        with(prefs.edit()) {
            // Passing null removes the stored login type, since putString with null acts like
            // remove.
            putString(LOGIN_TYPE_KEY, loginType)
            apply()
        }
    }
    fun getLoginType(): String? {
        return prefs.getString(LOGIN_TYPE_KEY, null)
    }

    /**
     * Only ever sets the flag to true; clearToken leaves it untouched.
     */
    fun putIsLogin() {
        with(prefs.edit()) {
            putBoolean(IS_LOGIN, true)
            apply()
        }
    }

    fun getIsLogin(): Boolean {
        return prefs.getBoolean(IS_LOGIN, false)
    }

    fun getToken(): String? {
        return prefs.getString(TOKEN_KEY, null)
    }

    fun getRefreshToken(): String? {
        return prefs.getString(REFRESH_TOKEN_KEY, null)
    }

    fun getPhoneNumber(): String? {
        // Unlike the other getters, a missing phone number yields an empty string rather than
        // null.
        return prefs.getString(PHONE_NUMBER_KEY, "")
    }

    fun clearToken() {
        with(prefs.edit()) {
            remove(TOKEN_KEY)
            remove(LOGIN_TYPE_KEY)
            apply()
        }
    }
}
