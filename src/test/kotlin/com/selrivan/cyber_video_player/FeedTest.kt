/*
 * Drives the home feed end to end under Robolectric. Each test opens HomeActivity through openFeed
 * and then acts with swipes, taps and lifecycle moves. It checks which preloaded players are
 * playing, what the test server recorded and which activities were started. Compose's main clock
 * is manual, so playFor and the wait helpers move animations and polling forward, and Thread.sleep
 * is added where the app reads wall-clock time. end resets shared state so that the next test
 * starts clean.
 */
package com.selrivan.cyber_video_player

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.google.gson.Gson
import com.selrivan.cyber_video_player.manager.PlaybackPauseHistoryManager
import com.selrivan.cyber_video_player.manager.VideoProgressMemoryCache
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.ui.activity.LoginActivity
import com.selrivan.cyber_video_player.ui.activity.VideoDetailActivity
import com.tencent.rtmp.TXVodPlayer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selrivan.cyber_video_player.manager.VideoPreloadManager
import com.selrivan.cyber_video_player.utils.SharedPreferencesHelper
import com.selrivan.cyber_video_player.utils.UserSessionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The 首页 feed (F1–F11, S3), from HomeActivity against the server stand-in and the player
 * stand-in (whose videos last 60 s). The stand-in serves the dramas' first episodes in catalogue
 * order: 100101, 100201, …
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h800dp")
class FeedTest {
    /**
     * A single server object reached through TestServer; it is not created per test.
     */
    private val server = TestServer.server

    /**
     * An empty compose rule attaches to whatever activity the scenario launches, so the rule does
     * not start one itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Set by openFeed and closed in end, so every test must call openFeed first or end throws on
     * the uninitialised property.
     */
    private lateinit var scenario: ActivityScenario<HomeActivity>

    @After
    fun end() {
        // Clears any play failure a test set, such as the address filter in f4, so that later
        // tests start normally.
        TXVodPlayer.failPlays(null)
        scenario.close()
        // Idling the main looper after close runs the work the teardown posted before the session
        // is cleared.
        ShadowLooper.idleMainLooper()
        // Logs out the user that f6 signs in, so the next test opens the feed as a guest.
        UserSessionManager.logout()
    }

    @Test
    fun f1TheFeedLoadsAndItsFirstVideoPlaysAlone() {
        openFeed()
        assertTrue(player(100101).hasRenderingStarted) // the cover lifts
        assertTrue(players().containsKey(100201L) && players().containsKey(100301L)) // neighbours preload
        // Only the first video plays, even though its neighbours' players already exist.
        assertEquals(listOf(100101L), playing())
    }

    @Test
    fun f2SwipesMoveBetweenVideosAndMoreLoadNearTheEndAndPastTheLast() {
        openFeed()
        swipeUp()
        assertEquals(listOf(100201L), playing())
        swipeDown()
        assertEquals(listOf(100101L), playing())

        // After 9 swipes the pager sits on the tenth page, 101001, with still only 10 pages.
        server.failNextCalls(1) // the load near the end fails: the feed stays at 10
        repeat(9) { swipeUp() }
        assertEquals(10, pageCount())
        assertEquals(listOf(101001L), playing())
        // A longer drag past the last page, from 90% to 10% of the height, loads again; a page
        // count of 20 shows that a batch of 10 arrived.
        pager().performTouchInput { swipeUp(startY = bottom * 0.9f, endY = bottom * 0.1f, durationMillis = 300) }
        waitUntil { pageCount() == 20 }
        playFor(1)
        if (playing() == listOf(101001L)) swipeUp() // a load in before the drag ends carries the pager on itself
        assertEquals(listOf(101101L), playing())
    }

    @Test
    fun f3PullingDownOnTheFirstVideoRefreshesTheFeed() {
        openFeed()
        // A downward drag on the first page pulls to refresh; the check waits for the new batch's
        // first id to play rather than a fixed delay.
        pager().performTouchInput { swipeDown(startY = bottom * 0.2f, endY = bottom * 0.9f, durationMillis = 500) }
        waitUntil { playing() == listOf(101101L) } // the stand-in's next batch starts at 1011
    }

    @Test
    fun f4ATapPausesAndResumesAndRetryPlaysAFailedStart() {
        openFeed()
        // The first tap pauses, so nothing plays; the second resumes the same video.
        tapVideo()
        assertEquals(emptyList<Long>(), playing())
        tapVideo()
        assertEquals(listOf(100101L), playing())

        TXVodPlayer.failPlays("video/1004/") // the fourth video's address is unreachable
        // Three swipes reach the fourth video, 100401, whose start fails and shows the retry text.
        repeat(3) { swipeUp() }
        waitFor("重试")
        assertEquals(emptyList<Long>(), playing())
        TXVodPlayer.failPlays(null)
        // The failure is cleared before retry is tapped, so the new start succeeds.
        compose.onNode(hasText("重试")).performClick()
        playFor(2)
        assertEquals(listOf(100401L), playing())
    }

    @Test
    fun f4OneTapPausesAVideoResumedByComingBackToTheFeed() {
        openFeed()
        // Leaving for 我的 and coming back must resume the first video.
        tapTitle("我的")
        tapTitle("首页")
        assertEquals(listOf(100101L), playing())
        tapVideo()
        // Once paused, the position read before and after two seconds of playFor must match.
        val held = player(100101).getCurrentPosition()
        playFor(2)
        assertEquals(held, player(100101).getCurrentPosition())
    }

    @Test
    fun f5DraggingTheProgressBarSeeksAndShowsTheTime() {
        openFeed()
        val bar = pager()
        // Touch points just above the bottom edge land on the progress bar's area. Dragging to 50%
        // of the width maps to about 30 s of the 60 s, so the seek lands between 28 and 33, which
        // allows for the extra second of play.
        bar.performTouchInput {
            down(Offset(width * 0.05f, bottom - 10f))
            moveTo(Offset(width * 0.3f, bottom - 10f))
            moveTo(Offset(width * 0.5f, bottom - 10f))
        }
        playFor(1)
        assertTrue(compose.onAllNodes(hasText(" / 01:00", substring = true)).fetchSemanticsNodes().isNotEmpty())
        bar.performTouchInput { up() }
        playFor(1)
        assertTrue(player(100101).getCurrentPosition() in 28..33)
        assertTrue(compose.onAllNodes(hasText(" / 01:00", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun f6LikeAndFavouriteReachTheServerAndAGuestIsSentToLogIn() {
        openFeed()
        // A guest's like opens LoginActivity instead of reaching the server.
        compose.onAllNodes(hasContentDescription("Like")).onFirst().performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted()?.component?.className)

        // After the SMS login the same like is recorded under that user, and favouriting records
        // book 1001, the first video's drama.
        val user = login("13800005006")
        compose.onAllNodes(hasContentDescription("Like")).onFirst().performClick()
        waitUntil { server.likedVideoIds(user) == listOf(100101L) }
        compose.onAllNodes(hasContentDescription("Favorite")).onFirst().performClick()
        waitUntil { server.favoriteBookIds(user) == listOf("1001") }
    }

    @Test
    fun f7TheTitleAndTheEpisodesBarOpenTheDramaAndTheEndOpensItsNextEpisode() {
        openFeed()
        // 62 seconds outlasts the 60-second video, and its end opens the detail page with
        // video_index 1.
        playFor(62)
        val atTheEnd = nextStarted()!!
        assertEquals(VideoDetailActivity::class.java.name, atTheEnd.component!!.className)
        assertEquals(1, atTheEnd.getIntExtra("video_index", -1))

        // The title tap opens the detail with the current video as JSON and is_home set.
        compose.onAllNodes(hasText("霓虹下的契约")).onFirst().performClick()
        val fromTitle = nextStarted()!!
        assertEquals(VideoDetailActivity::class.java.name, fromTitle.component!!.className)
        assertEquals(100101L, Gson().fromJson(fromTitle.getStringExtra("video"), Video::class.java).video_id)
        assertTrue(fromTitle.getBooleanExtra("is_home", false))

        tapVideo() // the title paused the feed
        playFor(3)
        val reached = player(100101).getCurrentPosition()
        // A finger tap in the middle of the 查看全集 bar, where the progress bar's touch area lies over it.
        compose.onAllNodes(hasText("点击查看全集", substring = true)).onFirst().performTouchInput { click(center) }
        assertTrue(nextStarted()!!.getLongExtra("position", -1) in reached - 1..reached) // the page polls 5 times a second
        assertEquals(reached, player(100101).getCurrentPosition())
    }

    @Test
    fun f8BackFromTheDetailTheFeedPlaysTheReturnedEpisodeWhereItWasLeft() {
        openFeed()
        playFor(6)
        compose.onAllNodes(hasText("霓虹下的契约")).onFirst().performClick()
        val request = nextStartedForResult()!!
        scenario.moveToState(Lifecycle.State.CREATED) // the detail covers the feed
        val watched = request.intent.getStringExtra("video") // the episode the feed was on
        val result = Intent().putExtra("returned_video", watched).putExtra("returned_position", 14L)
        // The result returns the same episode at position 14; three seconds of play after resuming
        // should put it at 15 to 17.
        scenario.onActivity { shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, result) }
        scenario.moveToState(Lifecycle.State.RESUMED)
        playFor(3)
        assertEquals(listOf(100101L), playing())
        assertTrue(player(100101).getCurrentPosition() in 15..17) // its clock moves on
    }

    @Test
    fun f9AReportIsConfirmedAndTheSheetOpensAgain() {
        openFeed()
        // 更多选项 opens the menu, 举报 leads to the reasons, and picking one confirms; 举报成功 then shows
        // and is gone within 3 s.
        compose.onNode(hasContentDescription("更多选项")).performClick()
        playFor(1)
        compose.onNode(hasText("举报")).performClick()
        playFor(1)
        compose.onNode(hasText("虚假信息")).performClick()
        playFor(1)
        assertTrue(compose.onAllNodes(hasText("举报成功")).fetchSemanticsNodes().isNotEmpty())
        playFor(3)
        assertTrue(compose.onAllNodes(hasText("举报成功")).fetchSemanticsNodes().isEmpty())
        // Opening the menu again checks that the finished report left it usable.
        compose.onNode(hasContentDescription("更多选项")).performClick()
        playFor(1)
        assertTrue(compose.onAllNodes(hasText("举报")).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun f10PlaybackFollowsTheTabAndTheAppAndEachVideoKeepsItsPosition() {
        openFeed()
        // Switching to 故事 pauses the feed, and coming back to 首页 resumes it.
        tapTitle("故事")
        assertEquals(emptyList<Long>(), playing())
        tapTitle("首页")
        assertEquals(listOf(100101L), playing())

        scenario.moveToState(Lifecycle.State.CREATED) // in the background
        playFor(1)
        assertEquals(emptyList<Long>(), playing())
        scenario.moveToState(Lifecycle.State.RESUMED)
        playFor(1)
        assertEquals(listOf(100101L), playing())

        playFor(10)
        val reached = player(100101).getCurrentPosition()
        // Four swipes move far enough that the first player is released; four swipes back recreate
        // it, and its position must be at least where it was left.
        repeat(4) { swipeUp() }
        assertTrue(100101L !in players()) // its player is released
        repeat(4) { swipeDown() }
        assertEquals(listOf(100101L), playing())
        assertTrue(player(100101).getCurrentPosition() >= reached)
    }

    @Test
    fun f11WatchEventsReachTheServerAndAPausedVideoIsInTheHistory() {
        openFeed()
        // The watch clock counts wall-clock seconds; a pause and a resume keep what was watched.
        watchUntil("watch_10s", 12)
        tapVideo()
        tapVideo()
        // watch_30s is given 24 more seconds after watch_10s arrived.
        watchUntil("watch_30s", 24)
        val events = server.watchEvents().filter { it.videoId == 100101L }
        assertEquals(listOf("watch_10s", "watch_30s"), events.map { it.eventType })
        // Both events carry book 1001 and the total duration of 60.
        assertTrue(events.all { it.bookId == "1001" && it.totalPos == 60 })

        // A third tap pauses, which puts the video at the top of the pause history's first page.
        tapVideo()
        val history = PlaybackPauseHistoryManager.getInstance(ApplicationProvider.getApplicationContext())
        assertEquals(100101L, history.getPage(1, 20).first().video_id)
    }

    @Test
    fun s3ASecondTapOnTheFeedTitleRefreshesIt() {
        openFeed()
        // A second tap on the title that is already shown refreshes the feed.
        tapTitle("首页")
        waitUntil { playing() == listOf(101101L) }
    }

    /**
     * Polls until the event is recorded or the wall-clock deadline passes, with a second of
     * compose clock and a second of real time each round. It returns silently on timeout, so the
     * caller's asserts report the failure.
     */
    private fun watchUntil(event: String, seconds: Int) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < deadline && server.watchEvents().none { it.eventType == event }) {
            playFor(1)
            Thread.sleep(1000)
        }
    }

    /** Starts the app and waits until the feed's first video plays. */
    private fun openFeed() {
        // With autoAdvance off, animations and effects advance only through playFor and the wait
        // helpers.
        compose.mainClock.autoAdvance = false
        // Clearing pause history and the progress cache and using a fresh device id let each test
        // start from the same feed whatever ran earlier in the process.
        PlaybackPauseHistoryManager.getInstance(ApplicationProvider.getApplicationContext()).clearAll()
        SharedPreferencesHelper.saveDeviceId("feed-${System.nanoTime()}") // a new guest, whose feed starts at 1001
        VideoProgressMemoryCache.getInstance().clearAll() // positions are kept for the process
        scenario = ActivityScenario.launch(HomeActivity::class.java)
        // Waits on the player itself rather than the UI, since the cover and the pager can appear
        // before playback starts.
        waitUntil { players()[100101L]?.isPlaying() == true }
        playFor(1)
    }

    /**
     * Order follows the map's keys; the tests expect at most one entry to be playing.
     */
    private fun playing() = players().filterValues { it.isPlaying() }.keys.toList()

    /**
     * The scroll range's maxValue divided by one page's height gives the last page's index, plus
     * one for the count; for example, a maximum of 9 page heights gives 10.
     */
    private fun pageCount() = pager().fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange]
        .maxValue().let { (it / pageHeight()).toInt() + 1 }

    private fun pageHeight() = pager().fetchSemanticsNode().size.height.toFloat()

    /** A tap in the middle of the video. */
    private fun tapVideo() {
        pager().performTouchInput { click(center) }
        playFor(1)
    }

    /** A tap on a bottom-bar title, past the bar's 1.5 s repeat-tap interval on both clocks. */
    private fun tapTitle(title: String) {
        playFor(2)
        Thread.sleep(1600)
        // The bottom bar title is found through bottomBarTitle inside onActivity, on the
        // activity's thread.
        scenario.onActivity { activity ->
            bottomBarTitle(activity, title).performClick()
        }
        playFor(2)
    }

    /**
     * Each call takes the next intent off the shadow's queue, so a second call returns the
     * following one, or null.
     */
    private fun nextStarted(): Intent? {
        var intent: Intent? = null
        scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent
    }

    /**
     * The same for startActivityForResult requests, whose intent is needed to send a result back.
     */
    private fun nextStartedForResult(): ShadowActivity.IntentForResult? {
        var request: ShadowActivity.IntentForResult? = null
        scenario.onActivity { request = shadowOf(it).nextStartedActivityForResult }
        return request
    }

    private fun login(phone: String) = loginBySms(scenario, phone)

    /**
     * Reads the preload manager's players, keyed by video id, on every call, so it reflects
     * players that have been released.
     */
    private fun players() = preloadedPlayers(VideoPreloadManager.getInstance(ApplicationProvider.getApplicationContext()))

    private fun player(videoId: Long) = players().getValue(videoId)

    /**
     * The pager is the first node with a vertical scroll range.
     */
    private fun pager() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onFirst()

    private fun swipeUp() {
        // Each swipe covers 50% of the height, and two seconds of clock let the page settle.
        pager().performTouchInput { swipeUp(startY = bottom * 0.7f, endY = bottom * 0.2f, durationMillis = 300) }
        playFor(2)
    }

    private fun swipeDown() {
        pager().performTouchInput { swipeDown(startY = bottom * 0.3f, endY = bottom * 0.8f, durationMillis = 300) }
        playFor(2)
    }

    /**
     * These helpers are what move the manual clock; playUntil and playUntilShown keep playing
     * until their condition holds.
     */
    private fun playFor(seconds: Int) = compose.playFor(seconds)

    private fun waitUntil(condition: () -> Boolean) = compose.playUntil(condition)

    private fun waitFor(text: String) = compose.playUntilShown(text)
}
