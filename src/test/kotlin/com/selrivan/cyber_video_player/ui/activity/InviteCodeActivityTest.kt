/*
 * Checks InviteCodeActivity's failure-and-retry path. The user's share code is fetched, then a
 * second device user binds it, which makes the invite count one. TestServer is told to fail the
 * next call, so the first load shows an HTTP 500 message and 重试. After the retry, the code and 已邀请
 * 1 人 appear.
 */
package com.selrivan.cyber_video_player.ui.activity

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selrivan.cyber_video_player.TestServer
import com.selrivan.cyber_video_player.playUntilShown
import com.selrivan.cyber_video_player.postToServer
import com.selrivan.cyber_video_player.network.RetrofitClient
import com.selrivan.cyber_video_player.utils.UserSessionManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class InviteCodeActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** The session lives in singletons that outlast a test: leave none behind. */
    @After
    fun endSession() = UserSessionManager.logout()

    @Test
    fun showsTheShareCodeAndInviteCountAndAFailedLoadShowsItsMessage() {
        val server = TestServer.server
        // Fetched under the client's current session, so the code is the one the activity will
        // show.
        val code = runBlocking { RetrofitClient.apiService.getShareInfo() }.data!!.share_code
        // Another user accepts this user's invite.
        val friend = postToServer("api/account/device_login", """{"device_id":"friend"}""")
            .getAsJsonObject("data").get("token").asString
        postToServer("api/user/bind_code", """{"share_code":"$code"}""", friend)
        // Armed after all setup calls, so that only the activity's first request fails.
        server.failNextCalls(1)

        ActivityScenario.launch(InviteCodeActivity::class.java)
        rule.playUntilShown("重试")
        rule.onNodeWithText("HTTP 500", substring = true).assertIsDisplayed()
        rule.onNodeWithText("重试").performClick()
        rule.playUntilShown(code)
        rule.onNodeWithText("已邀请 1 人").assertIsDisplayed()
    }
}
