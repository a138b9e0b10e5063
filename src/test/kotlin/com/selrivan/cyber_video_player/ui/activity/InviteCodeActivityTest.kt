package com.selrivan.cyber_video_player.ui.activity

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.selrivan.cyber_video_player.TestServer
import com.selrivan.cyber_video_player.network.RetrofitClient
import com.selrivan.cyber_video_player.utils.UserSessionManager
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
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
        val code = runBlocking { RetrofitClient.apiService.getShareInfo() }.data!!.share_code
        // Another user accepts this user's invite.
        val friend = post("api/account/device_login", """{"device_id":"friend"}""")
            .getAsJsonObject("data").get("token").asString
        post("api/user/bind_code", """{"share_code":"$code"}""", friend)
        server.failNextCalls(1)

        ActivityScenario.launch(InviteCodeActivity::class.java)
        waitFor { rule.onAllNodesWithText("重试").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("HTTP 500", substring = true).assertIsDisplayed()
        rule.onNodeWithText("重试").performClick()
        waitFor { rule.onAllNodesWithText(code).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("已邀请 1 人").assertIsDisplayed()
    }

    private fun post(path: String, json: String, token: String = ""): JsonObject =
        OkHttpClient().newCall(
            Request.Builder().url(TestServer.server.baseUrl + path).header("x-token", token)
                .post(json.toRequestBody("application/json".toMediaType())).build()
        ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
}
