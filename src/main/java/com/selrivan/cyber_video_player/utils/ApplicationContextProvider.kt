/*
 * Holds the application context as a process-wide singleton; initialize must run before
 * getContext, which otherwise throws IllegalStateException.
 */
package com.selrivan.cyber_video_player.utils

import android.content.Context

// 应用上下文提供者
object ApplicationContextProvider {
    private var appContext: Context? = null
    
    fun initialize(context: Context) {
        appContext = context.applicationContext
    }
    
    fun getContext(): Context {
        return appContext ?: throw IllegalStateException("ApplicationContextProvider not initialized")
    }
}
