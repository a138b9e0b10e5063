// Stand-in for the Tencent player SDK's video view: a plain view the stand-in player is bound to.
// No frames are drawn. See ../TXVodPlayer.kt.
package com.tencent.rtmp.ui

import android.content.Context
import android.widget.FrameLayout

class TXCloudVideoView(context: Context) : FrameLayout(context)
