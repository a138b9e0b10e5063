/*
 * Keeps one auth token string in the DataStore reached through context.userDataStore, under the
 * key "auth_token"; saving, reading and clearing each suspend until the edit or the first read
 * completes.
 */
package com.selrivan.cyber_video_player.network

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

class AuthManager(private val context: Context) {
    private val authDataStore = context.userDataStore
    private val AUTH_TOKEN_KEY = stringPreferencesKey("auth_token")

    suspend fun saveAuthToken(token: String) {
        authDataStore.edit { preferences ->
            preferences[AUTH_TOKEN_KEY] = token
        }
    }

    /**
     * Yields null if no token was saved or it was cleared; firstOrNull reads one snapshot rather
     * than collecting later updates.
     */
    suspend fun getAuthToken(): String? {
        return authDataStore.data.map { preferences ->
            preferences[AUTH_TOKEN_KEY]
        }.firstOrNull()
    }

    suspend fun clearAuthToken() {
        authDataStore.edit { preferences ->
            preferences.remove(AUTH_TOKEN_KEY)
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: AuthManager? = null

        fun getInstance(context: Context): AuthManager {
            // The second null check inside synchronized stops two threads from each creating an
            // instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AuthManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
}
