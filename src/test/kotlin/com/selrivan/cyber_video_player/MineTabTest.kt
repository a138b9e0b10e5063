/*
 * Drives HomeActivity's 我的 tab under Robolectric through a Compose rule, checking the login
 * header, local watch history, favourites, liked videos and the settings entry. A test opens the
 * tab with a bottom-bar click, signs in through loginBySms when it needs a user, seeds server data
 * by calling the app's API client directly, then drags over the content and waits until expected
 * texts appear. Intents the tab starts are read from the activity's shadow instead of being
 * launched. Session and pause history are cleared before and after every test, so no test depends
 * on another's leftovers.
 */
package com.selrivan.cyber_video_player

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.Gson
import com.selrivan.cyber_video_player.manager.PlaybackPauseHistoryManager
import com.selrivan.cyber_video_player.network.RetrofitClient
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.ui.activity.LoginActivity
import com.selrivan.cyber_video_player.ui.activity.SettingActivity
import com.selrivan.cyber_video_player.ui.activity.VideoDetailActivity
import com.selrivan.cyber_video_player.utils.UserSessionManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The 我的 tab (jobs M1–M5), from HomeActivity against the server stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1400dp")
class MineTabTest {
    /**
     * Reading the lazy server here starts it and sets the base-URL property while the test object
     * is built, before the rule launches HomeActivity.
     */
    private val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<HomeActivity>()

    /** No session left from another test, and none left for the next. */
    @Before
    @After
    fun signOut() {
        UserSessionManager.logout()
        // rule.activity is usable here because the compose rule wraps both @Before and @After
        // methods.
        PlaybackPauseHistoryManager.getInstance(rule.activity).clearAll()
    }

    @Test
    fun m1HeaderShowsTheLoginStateAndOpensLogin() {
        openMineTab()
        rule.onNodeWithText("未登录").performClick()
        assertEquals(LoginActivity::class.java.name, startedActivity()?.component?.className)

        login("13800008001")
        // The signed-in header masks the middle digits, 13800008001 becoming 138****8001, and a
        // tap on it starts nothing.
        rule.onNodeWithText("138****8001").performClick()
        assertNull(startedActivity())
    }

    @Test
    fun m2RecordShowsLocalHistoryReloadsOnPullAndOpensTheDetail() {
        openMineTab()
        rule.onNodeWithText("还没有观看历史").assertExists()
        // videoIndex 2 counts from zero, so after the refresh the card reads 观看至3集.
        PlaybackPauseHistoryManager.getInstance(rule.activity).recordPause(
            videoId = 100103, bookId = "1001", videoIndex = 2, position = 30, duration = 60,
            title = "霓虹下的契约", coverUrl = "${server.baseUrl}cover/1001.png",
            playUrl = "${server.baseUrl}video/1001/3.mp4", likeCount = 0, total = 8
        )
        pullDown()
        waitFor { texts().contains("观看至3集") }

        rule.onNodeWithText("霓虹下的契约").performClick()
        val intent = startedActivity()!!
        assertEquals(VideoDetailActivity::class.java.name, intent.component?.className)
        // The video travels as a JSON extra, flagged as history, with the saved 30 s position
        // beside it.
        val video = Gson().fromJson(intent.getStringExtra("video"), Video::class.java)
        assertEquals(100103L, video.video_id)
        assertTrue(video.isHistory)
        assertEquals(30L, intent.getLongExtra("position", 0))

        // A page holds pageSize records and stays as it was when the history changes.
        val history = PlaybackPauseHistoryManager.getInstance(rule.activity)
        // A page of size 1 holds just the newest record.
        val first = history.getPage(1, 1)
        history.recordPause(100201, "1002", 0, 20, 60, "第1集", null, null, 0)
        assertEquals(listOf(100103L), first.map { it.video_id })
        // The newer pause for 100201 moves 100103 onto page 2 at size 1, while the list already
        // returned still holds 100103.
        assertEquals(listOf(100103L), history.getPage(2, 1).map { it.video_id })
    }

    @Test
    fun m3FavouritesLoadRefreshAndLoadMoreToTheEndAGuestIsAskedToLogIn() {
        openMineTab()
        rule.onNodeWithText("收藏").performClick()
        waitFor { texts().contains("登录后查看") }
        rule.onNodeWithText("登录后查看").performClick()
        assertEquals(LoginActivity::class.java.name, startedActivity()?.component?.className)

        login("13800008003")
        (1001..1011).forEach { favourite(it) } // newest first: page 1 is 1011 … 1002
        Thread.sleep(1100) // the tab makes at most one call a second
        pullDown()
        waitFor { texts().contains("聊斋夜话") }
        // Book 1001 was favourited first, so it only arrives with the second page.
        assertFalse(texts().contains("霓虹下的契约"))
        Thread.sleep(1100)
        pullUp()
        waitFor { texts().contains("霓虹下的契约") }

        // Page 2 was short: a further pull-up asks nothing, so the failure waits for the next call.
        Thread.sleep(1100)
        waitFor { feedLoaded(rule.activity) } // the 首页 feed's own first call is made
        server.failNextCalls(1)
        pullUp()
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        // The pull-up sent nothing, so the armed failure hits this direct call, and runCatching
        // records the throw.
        assertTrue(runCatching { favourite(1012) }.isFailure)

        favourite(1012)
        pullDown()
        // Refreshing reloads page 1 with 1012 as newest, which leaves 1001 off the list.
        waitFor { texts().contains("山海剑歌") }
        assertFalse(texts().contains("霓虹下的契约"))
    }

    @Test
    fun m4LikedVideosLoadRefreshLoadMoreAndOpenTheDetail() {
        // Signing in and seeding likes before the tab opens makes its first load already belong to
        // this user.
        login("13800008004")
        (1001..1011).forEach { like(it * 100L + 1) } // newest first: page 1 is 1011 … 1002
        openMineTab()
        rule.onNodeWithText("喜欢").performClick()
        waitFor { texts().contains("聊斋夜话") }
        assertFalse(texts().contains("霓虹下的契约"))
        pullUp()
        waitFor { texts().contains("霓虹下的契约") }

        like(101201)
        Thread.sleep(600)
        pullDown()
        waitFor { texts().contains("山海剑歌") }
        rule.onNodeWithText("山海剑歌").performClick()
        val intent = startedActivity()!!
        assertEquals(VideoDetailActivity::class.java.name, intent.component?.className)
        assertEquals(101201L, Gson().fromJson(intent.getStringExtra("video"), Video::class.java).video_id)
    }

    @Test
    fun m5SettingsOpenFromTheTopBar() {
        openMineTab()
        rule.onNodeWithText("设置").performClick()
        assertEquals(SettingActivity::class.java.name, startedActivity()?.component?.className)
    }

    private fun openMineTab() {
        // The bottom-bar item is a View, so its click runs on the UI thread.
        rule.runOnUiThread { bottomBarTitle(rule.activity, "我的").performClick() }
        rule.waitForIdle()
    }

    private fun login(phone: String) = loginBySms(rule.activityRule.scenario, phone)

    /**
     * Moves the compose clock and the main looper together until the condition holds or 20 s of
     * wall time pass.
     */
    private fun waitFor(condition: () -> Boolean) = rule.playUntil(condition)

    /** Drags over the tab's content, below the tab titles. */
    private fun pullDown() = rule.onNodeWithText("记录").performTouchInput { swipeDown(bottom + 50f, bottom + 650f) }

    /**
     * The mirror of pullDown: an upward drag from 650 px to 50 px below the tab titles.
     */
    private fun pullUp() = rule.onNodeWithText("记录").performTouchInput { swipeUp(bottom + 650f, bottom + 50f) }

    /**
     * runBlocking makes the call on the test thread, so a failed answer throws to the caller.
     */
    private fun favourite(bookId: Int) = runBlocking {
        RetrofitClient.apiService.toggleFavorite(mapOf("book_id" to "$bookId", "is_favorite" to "true"))
    }

    private fun like(videoId: Long) = runBlocking {
        RetrofitClient.apiService.likeVideo(mapOf("video_id" to "$videoId", "is_like" to "true"))
    }

    private fun texts() = screenTexts(rule.activity.window.decorView)

    /**
     * Each read takes the next started intent off the queue; it is null once none is left.
     */
    private fun startedActivity(): Intent? = shadowOf(rule.activity).nextStartedActivity
}
