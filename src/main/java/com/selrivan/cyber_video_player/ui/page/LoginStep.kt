package com.selrivan.cyber_video_player.ui.page

// 登录步骤
enum class LoginStep {
    /**
     * Declared first, so PHONE_INPUT has ordinal 0 and CODE_INPUT ordinal 1.
     */
    PHONE_INPUT,    // 输入手机号
    CODE_INPUT      // 输入验证码
}
