/*
 * Declares the user_prefs preferences DataStore as a Context extension property, and the string
 * key under which a user profile is kept as JSON text.
 */
package com.selrivan.cyber_video_player.network

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/**
 * 用户数据仓库
 * 负责用户相关数据的获取和管理
 */

// Context 扩展属性，提供保存用户数据的 DataStore
internal val Context.userDataStore: DataStore<Preferences> by preferencesDataStore(name = "user_prefs")
internal val USER_INFO_KEY = stringPreferencesKey("user_info")
