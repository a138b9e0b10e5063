// Stand-in for the Tencent player SDK, which is not served by any registry and decodes video
// natively: only the members the app calls. See TXVodPlayer.kt.
package com.tencent.rtmp

import android.os.Bundle

interface ITXVodPlayListener {
    fun onPlayEvent(player: TXVodPlayer?, event: Int, param: Bundle?)

    fun onNetStatus(player: TXVodPlayer?, status: Bundle?)
}
