/*
 * Stores a youth-mode flag and password in private SharedPreferences and, while the mode is on,
 * times use and calls a listener once when it reaches 60 minutes. getInstance gives one shared
 * instance built on the application context. startTimer launches a Main-dispatcher loop that calls
 * checkReminder every second, which asks isReminderNeeded, which turns the time elapsed since
 * startTime into minutes. hasShownReminder blocks repeat reminders until resetTimer clears it.
 */
package com.selrivan.cyber_video_player.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class YouthModeManager private constructor(private val context: Context) {
    // 提醒监听器接口
    interface OnReminderNeededListener {
        fun onReminderNeeded()
    }

    fun setOnReminderNeededListener(listener: OnReminderNeededListener?) {
        // Only one listener is held; a new one replaces the old, and null removes it.
        this.reminderListener = listener
    }
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("youth_mode_prefs", Context.MODE_PRIVATE)
    /**
     * The timer loop and the listener callback run on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private var reminderListener: OnReminderNeededListener? = null

    // 时长统计相关变量
    private var startTime: Long = 0
    private var timerJob: Job? = null
    /**
     * This flag controls both the loop and getCurrentUsageMinutes, which returns 0 while it is
     * false.
     */
    private var isTimerRunning: Boolean = false

    // 青少年模式设置
    private val MAX_USAGE_MINUTES = 60
    private val CHECK_INTERVAL_MS = 1000L // 1秒检查一次

    // 标记是否已经显示过提醒
    private var hasShownReminder = false

    companion object {
        private const val KEY_YOUTH_MODE_ENABLED = "youth_mode_enabled"
        private const val KEY_YOUTH_MODE_PASSWORD = "youth_mode_password"

        private var instance: YouthModeManager? = null

        fun getInstance(context: Context): YouthModeManager {
            if (instance == null) {
                // Only the application context is kept, so the instance does not hold an Activity.
                instance = YouthModeManager(context.applicationContext)
            }
            return instance!!
        }
    }

    // 检查青少年模式是否开启
    fun isYouthModeEnabled(): Boolean {
        return sharedPreferences.getBoolean(KEY_YOUTH_MODE_ENABLED, false)
    }

    // 开启青少年模式
    fun enableYouthMode(password: String) {
        val editor = sharedPreferences.edit()
        editor.putBoolean(KEY_YOUTH_MODE_ENABLED, true)
            .putString(KEY_YOUTH_MODE_PASSWORD, password)
        editor.apply()
    }

    // 关闭青少年模式
    fun disableYouthMode() {
        val editor = sharedPreferences.edit()
        editor.putBoolean(KEY_YOUTH_MODE_ENABLED, false)
        editor.apply()
        // apply() updates the in-memory value at once, so the startTimer inside resetTimer sees
        // the mode as off and returns. The timer ends up stopped, with the reminder flag cleared.
        stopTimer()
        resetTimer()
    }

    // 验证密码
    fun verifyPassword(password: String): Boolean {
        val savedPassword = sharedPreferences.getString(KEY_YOUTH_MODE_PASSWORD, null)
        // With no saved password, null never equals a String, so this returns false.
        return savedPassword == password
    }

    // 重置密码
    fun resetPassword(newPassword: String) {
        val editor = sharedPreferences.edit()
        editor.putString(KEY_YOUTH_MODE_PASSWORD, newPassword)
        editor.apply()
    }

    // 开始计时
    fun startTimer() {
        Log.d("YouthModeManager", "startTimer() called, isYouthModeEnabled: ${isYouthModeEnabled()}")
        if (!isYouthModeEnabled()) {
            return
        }

        // Any running loop is cancelled first so that two loops never run together. Usage is then
        // measured from this call.
        stopTimer()
        isTimerRunning = true
        startTime = System.currentTimeMillis()
        Log.d("YouthModeManager", "Timer started, startTime: $startTime")

        timerJob = scope.launch {
            // The loop also ends by itself once the mode is turned off.
            while (isTimerRunning && isYouthModeEnabled()) {
                delay(CHECK_INTERVAL_MS)
                checkReminder()
            }
        }
    }

    // 停止计时
    fun stopTimer() {
        // Calling this while stopped does nothing.
        if (!isTimerRunning) {
            return
        }

        isTimerRunning = false
        timerJob?.cancel()
        timerJob = null
    }

    // 重置计时器
    fun resetTimer() {
        stopTimer()
        startTime = System.currentTimeMillis()
        hasShownReminder = false // 重置标记，允许再次显示提醒
        // While the mode is on, startTimer sets startTime again.
        startTimer()
    }

    // 获取当前使用时长（分钟）
    fun getCurrentUsageMinutes(): Int {
        if (!isTimerRunning) {
            Log.d("YouthModeManager", "getCurrentUsageMinutes: timer not running, returning 0")
            return 0
        }

        val elapsedTime = System.currentTimeMillis() - startTime
        // Integer division floors the value, so 3,599,999 ms is 59 minutes and a reminder needs
        // 3,600,000 ms.
        val minutes = (elapsedTime / 60000).toInt()
        Log.d("YouthModeManager", "getCurrentUsageMinutes: elapsedTime: $elapsedTime, minutes: $minutes")
        return minutes
    }

    // 检查是否需要发送提醒
    fun isReminderNeeded(): Boolean {
        val isEnabled = isYouthModeEnabled()
        val usageMinutes = getCurrentUsageMinutes()
        val maxMinutes = MAX_USAGE_MINUTES
        val needed = isEnabled && usageMinutes >= maxMinutes

        Log.d("YouthModeManager", "isReminderNeeded: isEnabled=$isEnabled, usageMinutes=$usageMinutes, maxMinutes=$maxMinutes, needed=$needed")
        return needed
    }

    // 定期检查并发送提醒
    private fun checkReminder() {
        Log.d("YouthModeManager", "checkReminder() called, isReminderNeeded: ${isReminderNeeded()}, hasShownReminder: $hasShownReminder")
        // The flag is set before the listener is called, and startTimer and stopTimer leave it
        // alone. After one reminder, restarting the timer gives no further reminders until
        // resetTimer.
        if (isReminderNeeded() && !hasShownReminder) {
            Log.d("YouthModeManager", "Reminder needed and not shown yet, showing reminder")
            hasShownReminder = true
            // 通知监听器发送提醒
            reminderListener?.onReminderNeeded()
            Log.d("YouthModeManager", "Reminder sent to listener")
        }
    }

    // 获取最大使用时长（分钟）
    fun getMaxUsageMinutes(): Int {
        return MAX_USAGE_MINUTES
    }
}
