package com.selrivan.cyber_video_player.ui.activity

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonParser
import com.selrivan.cyber_video_player.TestServer
import com.selrivan.cyber_video_player.utils.UserSessionManager
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Accepting an invite (T6), from AcceptInviteActivity against the server stand-in. */
@RunWith(AndroidJUnit4::class)
class AcceptInviteActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** The session lives in singletons that outlast a test: leave none behind. */
    @After
    fun endSession() = UserSessionManager.logout()

    /** Another user's share code, asked of the stand-in directly. */
    private fun inviterShareCode(): String {
        val base = TestServer.server.baseUrl
        fun post(path: String, token: String?, form: FormBody) = OkHttpClient().newCall(
            Request.Builder().url(base + path).post(form).apply { token?.let { header("x-token", it) } }.build()
        ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject["data"].asJsonObject }
        val token = post("api/account/device_login", null, FormBody.Builder().add("device_id", "inviter").build())["token"].asString
        return post("api/user/share", token, FormBody.Builder().build())["share_code"].asString
    }

    @Test
    fun t6TheCodeIsBoundAndARefusedCodeShowsTheServersMessage() {
        val code = inviterShareCode()
        val intent = Intent(ApplicationProvider.getApplicationContext(), AcceptInviteActivity::class.java)
            .putExtra("PREFILL_CODE", "【地瓜故事】 $code 快来一起看")
        ActivityScenario.launch<AcceptInviteActivity>(intent)
        compose.waitFor(code) // the code parsed from the invite text fills the field
        compose.onNodeWithText("绑定").performClick()
        compose.waitFor("绑定成功")
        compose.onNodeWithText("绑定").performClick() // a second bind is refused
        compose.waitFor("已绑定过邀请码")
    }
}

/** Lets the main looper and the stand-in work (up to 20 s) until a node with the text shows. */
private fun ComposeTestRule.waitFor(text: String) {
    val deadline = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < deadline) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        waitForIdle()
        if (onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()) return
        Thread.sleep(20)
    }
    throw AssertionError("\"$text\" never showed")
}
