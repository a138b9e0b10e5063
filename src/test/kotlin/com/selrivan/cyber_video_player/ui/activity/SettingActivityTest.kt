/*
 * Tests SettingActivity on a fixed 360 by 800 dp screen, where every listed entry is asserted
 * displayed. The about links open a browser intent, and back finishes the activity. Clearing the
 * image cache deletes downloaded covers but keeps the watch history, and clearing history empties
 * it. Logout after an SMS login ends in a guest with a different share code. The two information
 * lists open their own activities, and a link in one of them opens the browser. The server is
 * touched in init, before the rule launches the activity.
 */
package com.selrivan.cyber_video_player.ui.activity

import android.content.Intent
import android.os.Environment
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selrivan.cyber_video_player.TestServer
import com.selrivan.cyber_video_player.loginBySms
import com.selrivan.cyber_video_player.waitFor
import com.selrivan.cyber_video_player.manager.PlaybackPauseHistoryManager
import com.selrivan.cyber_video_player.network.RetrofitClient
import com.selrivan.cyber_video_player.utils.SharedPreferencesHelper
import com.selrivan.cyber_video_player.utils.UserSessionManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h800dp")
class SettingActivityTest {
    init { TestServer.server }

    @get:Rule
    val rule = createAndroidComposeRule<SettingActivity>()

    /** The session lives in singletons that outlast a test: leave none behind. */
    @After
    fun endSession() = UserSessionManager.logout()

    @Test
    fun listsItsEntriesOpensTheAboutLinksAndBackCloses() {
        listOf("青少年模式", "我的邀请码", "账号安全", "个人信息收集清单", "第三方信息共享清单", "关于我们",
            "用户协议", "隐私协议", "清空历史记录", "清除图片缓存", "退出登录")
            .forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        // Each nextStartedActivity call takes the next recorded intent, so the loop reads one
        // intent per click, in order.
        val shadow = shadowOf(rule.activity)
        mapOf("关于我们" to "about", "用户协议" to "user-agreement", "隐私协议" to "privacy-policy")
            .forEach { (title, page) ->
                rule.onNodeWithText(title).performClick()
                val intent = shadow.nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intent.action)
                // Each title maps to a page name, for example 用户协议 to user-agreement, and that
                // name must appear in the viewed URL.
                assertEquals("https://user.app-portal.example/$page.html", intent.dataString)
            }
        rule.onNodeWithContentDescription("返回").performClick()
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun clearsTheDownloadedCoversAndTheWatchHistory() {
        val history = PlaybackPauseHistoryManager.getInstance(rule.activity)
        history.recordPause(100101, "1001", 0, 30, 60, "第1集", null, null, 0)
        // A cover file is written into book_covers under the app's external Pictures directory, so
        // the cache clear has something to delete.
        val covers = File(rule.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "book_covers")
        val cover = File(covers.apply { mkdirs() }, "book_1001.jpg").apply { writeText("jpg") }

        rule.onNodeWithText("清除图片缓存").performClick()
        rule.onNodeWithText("确定").performClick()
        // The deletion finishes after the click and is polled; the pause history must still hold
        // its entry after the image clear.
        waitFor { !cover.exists() }
        assertTrue(history.getTotalCount() > 0)

        rule.onNodeWithText("清空历史记录").performClick()
        rule.onNodeWithText("确定").performClick()
        // Asserted straight after the confirm, with no polling.
        assertEquals(0, history.getTotalCount())
    }

    @Test
    fun logoutAfterAnSmsLoginEndsInAGuestSessionThatTheNextCallUses() {
        val server = TestServer.server
        loginBySms(rule.activityRule.scenario, "13800138001")
        // Share code under the SMS session, compared below with the guest's code.
        val phoneCode = runBlocking { RetrofitClient.apiService.getShareInfo() }.data!!.share_code

        rule.onNodeWithText("退出登录").performClick()
        rule.onNodeWithText("确定").performClick()
        // Destroyed first; the guest session is then awaited, since it comes later.
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        waitFor { UserSessionManager.isGuestLogin() }

        val token = SharedPreferencesHelper.getToken()!!
        assertNotEquals(server.userIdForPhone("13800138001"), server.userIdForToken(token))
        val guestCode = runBlocking { RetrofitClient.apiService.getShareInfo() }.data!!.share_code
        // A different share code shows the next call ran under the guest token, not the phone
        // session.
        assertNotEquals(phoneCode, guestCode)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theInformationListsShowTheirPagesAndTheirLinksOpenTheBrowser() {
        rule.onNodeWithText("个人信息收集清单").performClick()
        val personal = shadowOf(rule.activity).nextStartedActivity
        assertEquals(PersonalInfoListActivity::class.java.name, personal.component!!.className)
        // The shadow only records the intent, so Robolectric builds the activity from it, and the
        // rule then finds the activity's text.
        Robolectric.buildActivity(PersonalInfoListActivity::class.java, personal).setup()
        rule.onNodeWithText("一、我们收集的个人信息类型与用途", substring = true).assertExists()

        rule.onNodeWithText("第三方信息共享清单").performClick()
        val sharing = shadowOf(rule.activity).nextStartedActivity
        val activity = Robolectric.buildActivity(ThirdPartySharingListActivity::class.java, sharing).setup().get()
        val link = "https://www.umeng.com/page/policy"
        val text = rule.onNodeWithText(link, substring = true)
        val layouts = mutableListOf<TextLayoutResult>()
        // The layout gives the link's position: the character one past the link's start, offset i
        // + 1 if the link starts at i, is tapped at its centre so the click falls inside the link.
        text.performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        val box = layouts[0].getBoundingBox(layouts[0].layoutInput.text.indexOf(link) + 1)
        text.performTouchInput { click(box.center) }
        // The browser intent comes from the list activity, so that activity's shadow is read, not
        // the settings activity's.
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(link, browser.dataString)
    }
}
