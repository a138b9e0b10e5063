/*
 * Walks LoginActivity through SMS login. A malformed phone number is refused by the server and no
 * code is issued. A valid number gets a code and starts a countdown. A wrong code keeps the
 * activity open. The right code finishes the activity with an SMS_VERIFY session bound to that
 * phone's server user. The code is read back from TestServer.
 */
package com.selrivan.cyber_video_player.ui.activity

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selrivan.cyber_video_player.TestServer
import com.selrivan.cyber_video_player.playUntil
import com.selrivan.cyber_video_player.playUntilShown
import com.selrivan.cyber_video_player.utils.SharedPreferencesHelper
import com.selrivan.cyber_video_player.utils.UserSessionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoginActivityTest {
    // Started before the activity, so the app's first API call goes to the stand-in.
    private val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<LoginActivity>()

    /** The session lives in singletons that outlast a test: leave none behind. */
    @After
    fun endSession() = UserSessionManager.logout()

    @Test
    fun aCodeIsSentAWrongCodeRefusedAndTheRightCodeLogsIn() {
        val phone = "13800138000"
        val activity = rule.activity

        // 手机号格式不对：服务端拒绝，提示其消息
        rule.onNode(hasSetTextAction()).performTextInput("12345")
        rule.onNodeWithText("获取验证码").performClick()
        rule.playUntilShown("手机号格式不正确")
        // No code recorded for 12345 shows the refusal came before any code was issued.
        assertNull(server.smsCodeFor("12345"))
        // A toast shown while another is up only swaps its text, on the first one's timer.
        rule.playUntil { rule.onAllNodesWithText("手机号格式不正确").fetchSemanticsNodes().isEmpty() }

        rule.onNode(hasSetTextAction()).performTextReplacement(phone)
        rule.onNodeWithText("获取验证码").performClick()
        rule.playUntilShown("验证码已发送至 $phone")
        val code = server.smsCodeFor(phone)!!
        // Read just after sending, so the countdown can only have ticked a few seconds down from
        // 60.
        assertTrue(UserSessionManager.countdownSeconds.value in 55..60)

        // The wrong code always differs from the real one: if the server issued 111111, the test
        // types 222222.
        val wrong = if (code == "111111") "222222" else "111111"
        rule.onNode(hasSetTextAction()).performTextInput(wrong)
        rule.onNodeWithText("登录").performClick()
        rule.playUntilShown("验证码错误或已失效")
        assertFalse(activity.isFinishing)

        rule.onNode(hasSetTextAction()).performTextReplacement(code)
        rule.onNodeWithText("登录").performClick()
        rule.playUntil { activity.isFinishing } // the answer and the delayed finish()
        assertTrue(UserSessionManager.isSmsVerifiedLogin())
        assertEquals("SMS_VERIFY", SharedPreferencesHelper.getLoginType())
        // The stored token must resolve to the same server user id the server holds for this
        // phone.
        assertEquals(server.userIdForPhone(phone), server.userIdForToken(SharedPreferencesHelper.getToken()!!))
        assertEquals(phone, SharedPreferencesHelper.getPhoneNumber())
    }
}
