package com.selrivan.cyber_video_player.ui.activity

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selrivan.cyber_video_player.apiIdle
import com.selrivan.cyber_video_player.playUntil
import com.selrivan.cyber_video_player.playUntilShown
import com.selrivan.cyber_video_player.postToServer
import com.selrivan.cyber_video_player.utils.UserSessionManager
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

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
        val token = postToServer("api/account/device_login", """{"device_id":"inviter"}""")
            .getAsJsonObject("data").get("token").asString
        return postToServer("api/user/share", "{}", token).getAsJsonObject("data").get("share_code").asString
    }

    /** Clicks 绑定 once the screen's calls are over and it takes clicks (it is disabled while one runs). */
    private fun bind() {
        compose.playUntil { apiIdle() }
        compose.playUntilShown(hasText("绑定") and isEnabled())
        compose.onNodeWithText("绑定").performClick()
    }

    /** Plays on until a node whose text holds [text] shows. */
    private fun waitFor(text: String) = compose.playUntilShown(hasText(text, substring = true))

    @Test
    fun t6TheCodeIsBoundAndARefusedCodeShowsTheServersMessage() {
        val code = inviterShareCode()
        val intent = Intent(ApplicationProvider.getApplicationContext(), AcceptInviteActivity::class.java)
            .putExtra("PREFILL_CODE", "【地瓜故事】 $code 快来一起看")
        ActivityScenario.launch<AcceptInviteActivity>(intent)
        waitFor(code) // the code parsed from the invite text fills the field
        bind()
        waitFor("绑定成功")
        bind() // a second bind is refused
        waitFor("已绑定过邀请码")
    }
}
