/*
 * Models a login flow as idle, loading, success with a message, or error.
 */
package com.selrivan.cyber_video_player.viewmodel

sealed class LoginState {
    object Idle : LoginState()
    object Loading : LoginState()
    data class Success(val message: String) : LoginState()
    data class Error(val error: String) : LoginState()
}
