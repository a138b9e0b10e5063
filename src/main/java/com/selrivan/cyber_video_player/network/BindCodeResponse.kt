/*
 * Gson model for a reply carrying a share code under "share_code".
 */
package com.selrivan.cyber_video_player.network

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class BindCodeResponse(
    // 字段名与 JSON 保持一致
    @SerializedName("share_code")
    val share_code: String
)
