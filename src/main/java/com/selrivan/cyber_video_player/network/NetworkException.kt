package com.selrivan.cyber_video_player.network

/**
 * 网络异常
 */
class NetworkException(
    override val message: String,
    val errorCode: Int? = null,
    cause: Throwable? = null
) : Exception(message, cause)
