/*
 * Supplies the user profile and stores it in the user_prefs DataStore as Gson JSON under
 * USER_INFO_KEY. An instance comes either from injection or from the lazily created companion
 * singleton. getUserInfo returns the fixed profile built by getTestUserInfo. Reading, writing and
 * clearing the cache all go through the same DataStore.
 */
package com.selrivan.cyber_video_player.network

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

@Singleton
class UserRepository @Inject constructor(
    private val context: Context
) {
    
    companion object {
        @Volatile
        private var INSTANCE: UserRepository? = null
        
        /**
         * Double-checked locking: the outer read skips the lock once an instance exists, and the
         * inner check stops two threads from both creating one. applicationContext keeps the
         * shared instance from holding a shorter-lived Context.
         */
        fun getInstance(context: Context): UserRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: UserRepository(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    

    
    suspend fun getUserInfo(): UserProfile? {

        return getTestUserInfo()
    }

    /**
     * 获取测试用户信息
     */
    fun getTestUserInfo(): UserProfile {
        return UserProfile(
            "",
            "",
            "test_user_123",
            "测试用户",
            "https://example.com/avatar.jpg",
            "这是一个测试用户账号",
            42,
            24,
            100,
            "13800138000"
        )
    }

    /**
     * 获取本地缓存的用户信息
     */
    suspend fun getLocalUserInfo(): UserProfile? {
        // Takes only the first snapshot of the store. It returns null when nothing is stored under
        // USER_INFO_KEY; otherwise Gson rebuilds the UserProfile from the JSON.
        return context.userDataStore.data
            .map { preferences ->
                preferences[USER_INFO_KEY]?.let { jsonString ->
                    Gson().fromJson(jsonString, UserProfile::class.java)
                }
            }
            .firstOrNull()
    }
    
    /**
     * 保存用户信息到本地
     */
    private suspend fun saveUserInfoLocally(userInfo: UserProfile) {
        context.userDataStore.edit { preferences ->
            preferences[USER_INFO_KEY] = Gson().toJson(userInfo)
        }
    }
    
    /**
     * 清除用户数据
     */
    suspend fun clearUserData() {
        // Removes every key in user_prefs, not only USER_INFO_KEY.
        context.userDataStore.edit { preferences ->
            preferences.clear()
        }
    }
}
