// Stand-in for the Tencent player SDK's play settings: only the members the app sets. See
// TXVodPlayer.kt.
package com.tencent.rtmp

class TXVodPlayConfig {
    var cacheFolderPath: String? = null
    var maxBufferSize: Float = 0f
    var maxPreloadSize: Float = 0f
    private var enableRenderProcess: Boolean = false

    fun setEnableRenderProcess(enable: Boolean) {
        enableRenderProcess = enable
    }
}
