/*
 * Returns a persistent device identifier: a stored value wins, otherwise the platform ANDROID_ID,
 * or a random 12-character lowercase alphanumeric string when that is missing or matches one
 * hard-coded value. The chosen ID is then saved through SharedPreferencesHelper so later calls
 * reuse it.
 */
package com.selrivan.cyber_video_player.utils

import android.provider.Settings
import android.util.Log
import com.selrivan.App

object DeviceIdHelper {
    fun getDeviceId(): String {
        val storedId = SharedPreferencesHelper.getDeviceId()
        if (storedId.isNotEmpty()) {
            return storedId
        }
        var deviceId = getAndroidId()
        if (deviceId.isNullOrEmpty() || deviceId == "9774d56d682e549c") {
            deviceId = generateRandomDeviceId()
        }
        Log.d("DeviceIdTracker", "Current Device ID: $deviceId")
        SharedPreferencesHelper.saveDeviceId(deviceId)
        return deviceId
    }

    private fun getAndroidId(): String? {
        return try {
            Settings.Secure.getString(
                App.getInstance().contentResolver,
                Settings.Secure.ANDROID_ID
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // A null here sends getDeviceId to the random fallback.
            null
        }
    }

    private fun generateRandomDeviceId(): String {
        val chars = "0123456789abcdefghijklmnopqrstuvwxyz"
        return (1..12)
            .map { chars.random() }
            .joinToString("")
    }
}
