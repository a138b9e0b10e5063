/*
 * Drives account deletion on AccountSecurityActivity after an SMS login. The first phrase is
 * refused with an on-screen message, and a retry with a second phrase succeeds. Confirming the
 * success dialog then clears the local pause history and finishes the activity. It also leaves a
 * guest session whose server user differs from the phone's user. The server is touched in init, so
 * it is up before the rule launches the activity.
 */
package com.selrivan.cyber_video_player.ui.activity

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selrivan.cyber_video_player.TestServer
import com.selrivan.cyber_video_player.loginBySms
import com.selrivan.cyber_video_player.waitFor
import com.selrivan.cyber_video_player.manager.PlaybackPauseHistoryManager
import com.selrivan.cyber_video_player.utils.SharedPreferencesHelper
import com.selrivan.cyber_video_player.utils.UserSessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AccountSecurityActivityTest {
    init { TestServer.server }

    @get:Rule
    val rule = createAndroidComposeRule<AccountSecurityActivity>()

    /** The session lives in singletons that outlast a test: leave none behind. */
    @After
    fun endSession() = UserSessionManager.logout()

    @Test
    fun aWrongPhraseIsRefusedAndTheExactPhraseDeletesTheAccount() {
        loginBySms(rule.activityRule.scenario, "13800138002")
        val history = PlaybackPauseHistoryManager.getInstance(rule.activity)
        // One recorded pause gives the later zero count something to prove was cleared.
        history.recordPause(100101, "1001", 0, 30, 60, "第1集", null, null, 0)

        rule.onNodeWithText("注销账号").performClick()
        rule.onNodeWithText("确认注销").performClick()
        // onNode requires a single match, so the dialog's text field is the only node taking text
        // input here.
        rule.onNode(hasSetTextAction()).performTextInput("我确认注销")
        rule.onNodeWithText("确认").performClick()
        rule.onNodeWithText("账号在第三方登录，无法在此使用原生注销").assertIsDisplayed()
        // 重试 reopens the input so a second phrase can be tried.
        rule.onNodeWithText("重试").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("我确认注销用户")
        rule.onNodeWithText("确认").performClick()
        rule.onNodeWithText("注销成功").assertIsDisplayed()
        Espresso.pressBack() // the dialog stays: only 确认 ends the session
        rule.onNodeWithText("注销成功").assertIsDisplayed()
        rule.onNodeWithText("确认").performClick()

        assertEquals(0, history.getTotalCount())
        assertTrue(rule.activity.isFinishing)
        // The guest session arrives after the activity is gone, so it is polled with waitFor
        // rather than asserted at once.
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        waitFor { UserSessionManager.isGuestLogin() }
        val server = TestServer.server
        // The new token must resolve to a different server user than the deleted phone account.
        assertNotEquals(server.userIdForPhone("13800138002"), server.userIdForToken(SharedPreferencesHelper.getToken()!!))
    }
}
