package com.selrivan.cyber_video_player.network

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class BindCodeRequest(
    // 1. 字段名用 snake_case
    // 2. (可选) 显式声明 @SerializedName 可以让你清楚地知道 JSON 的 key 是什么
    @SerializedName("share_code")
    val share_code: String
)
