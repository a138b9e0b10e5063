/*
 * Wraps android.util.Log for error messages only.
 */
package com.selrivan.cyber_video_player.utils

import android.util.Log

// 日志工具
object Logger {
    /**
     * A null throwable logs the message alone.
     */
    fun e(tag: String, msg: String, throwable: Throwable? = null) {
        Log.e(tag, msg, throwable)
    }
}
