/*
 * Tests VideoDetailActivity and VideoDetailViewModel. It covers the start position and moving on
 * to the next episode, picking from the episode list, and playback speed. It also covers likes and
 * favourites reaching the server, and the result returned on back. Each test builds a Video the
 * way callers do and launches it with Gson-serialised extras. intent() turns off the Compose
 * clock's auto-advance, so time moves only through playFor and playUntil. Players are looked up by
 * video id in the detail preload manager. end closes the scenario, runs the main looper and logs
 * out, so the singletons do not leak between tests.
 */
package com.selrivan.cyber_video_player.ui.activity

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.Gson
import com.selrivan.cyber_video_player.TestServer
import com.selrivan.cyber_video_player.loginBySms
import com.selrivan.cyber_video_player.playFor
import com.selrivan.cyber_video_player.playUntil
import com.selrivan.cyber_video_player.playUntilShown
import com.selrivan.cyber_video_player.postToServer
import com.selrivan.cyber_video_player.preloadedPlayers
import com.selrivan.cyber_video_player.manager.GlobalPlaybackManager
import com.selrivan.cyber_video_player.manager.VideoDetailPreloadManager
import com.selrivan.cyber_video_player.manager.VideoProgressMemoryCache
import com.selrivan.cyber_video_player.network.BookInfo
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.utils.SharedPreferencesHelper
import com.selrivan.cyber_video_player.utils.UserSessionManager
import com.selrivan.cyber_video_player.viewmodel.Episode
import com.selrivan.cyber_video_player.viewmodel.VideoDetailViewModel
import com.selrivan.cyber_video_player.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The drama detail (V1–V5), started as its starters start it, against the server stand-in. The
 * player stand-in's videos last 60 s.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h800dp")
class VideoDetailActivityTest {
    /**
     * Started at construction, before any launch, so every request the activity makes reaches it.
     */
    private val server = TestServer.server

    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<VideoDetailActivity>

    @After
    fun end() {
        // Only tests that launch the activity set scenario; the view-model-only v2 test leaves it
        // unset.
        if (::scenario.isInitialized) scenario.close()
        // Runs what closing posted to the main looper before logout resets the session.
        ShadowLooper.idleMainLooper()
        UserSessionManager.logout()
    }

    @Test
    fun v1TheNamedEpisodePlaysFromItsPositionThenTheNextAtTheEndAndOnASwipe() {
        // By episode()'s id rule, book 1001 episode 2 is video 100102.
        open(episode(1001, 2), position = 20, isHome = true)
        waitFor("选集 · 全8集")
        playFor(2)
        assertTrue(player(100102).isPlaying())
        // Started at 20 and played for about 2 s, the position falls in 20..23.
        assertTrue(player(100102).getCurrentPosition() in 20..23)
        assertTrue(player(100102).hasRenderingStarted) // the cover lifts

        // From about 22 s, 40 s more passes the 60 s end, so the next episode, 100103, takes over.
        playFor(40) // past the end
        assertTrue(player(100103).isPlaying())
        assertTrue(!player(100102).isPlaying())
        swipeUp()
        playFor(2)
        assertTrue(player(100104).isPlaying())
        assertTrue(!player(100103).isPlaying())
    }

    @Test
    fun v1AOneEpisodeDramaReplaysFromTheStart() {
        open(episode(1009, 1))
        waitFor("选集 · 全1集")
        // 62 s passes the end of the only episode; it restarts, so its position drops back under
        // 5.
        playFor(62)
        assertTrue(player(100901).isPlaying())
        assertTrue(player(100901).getCurrentPosition() < 5)
    }

    @Test
    fun v2AnEpisodePickedFromTheListPlays() {
        open(episode(1001, 1))
        waitFor("选集 · 全8集")
        click("选集 · 全8集")
        waitFor("1-8") // the episode tabs
        // Tab 6 is episode 6, which is video 100106.
        click("6")
        playFor(3)
        assertTrue(player(100106).isPlaying())
        assertTrue(!player(100101).isPlaying())
    }

    @Test
    fun v2AnEpisodeOutsideALoadedPageIsPickedAtItsOwnSlot() {
        val viewModel = VideoDetailViewModel()
        // The serial is number − 1, so episodes 5, 6 and 7 sit at serials 4, 5 and 6.
        val page = (5..7).map { episode(1001, it) } // slots 4–6 of eight
        viewModel.setPreloadedData(page[0].book_info!!.copy(video_list = page), page[1])
        // Episode 6, passed as current, is at slot 5 of the full list.
        assertEquals(5, viewModel.currentIndex.value)
        viewModel.handleEpisodeSelection(Episode(0, episode(1001, 1), true), page[1]) // a video not in the list
        ShadowLooper.idleMainLooper()
        // Episode 1 is not in the loaded page, yet selection still lands on its slot, 0.
        assertEquals(0, viewModel.currentIndex.value)
        // Slot 2 (episode 3) is not loaded, so it is fetched; the index is checked only after
        // collectionVideos fills slot 2.
        viewModel.handleEpisodeSelection(viewModel.fullEpisodeList.value[2], page[1]) // not loaded: asked of the server
        waitFor { viewModel.collectionVideos.value[2] != null }
        assertEquals(2, viewModel.currentIndex.value)
    }

    @Test
    fun v3ASpeedChoiceSetsThePlayersRateAndLeavingResetsIt() {
        open(episode(1001, 1))
        waitFor("选集 · 全8集")
        playFor(2)
        click("1.0X")
        click("2.0X")
        val before = player(100101).getCurrentPosition()
        playFor(5)
        // At 2.0X, 5 s of play moves the player about 10 s, so a gain of at least 9 shows the rate
        // was applied.
        assertTrue(player(100101).getCurrentPosition() - before >= 9)

        scenario.onActivity { it.finish() }
        // The speed lives in a global manager, so leaving the detail must set it back to 1.0.
        assertEquals(1.0f, GlobalPlaybackManager.getInstance().getGlobalPlaybackSpeed())
    }

    @Test
    fun v4LikeAndFavouriteReachTheServerAndAGuestIsSentToLogIn() {
        open(episode(1001, 2))
        waitFor("410") // its likes
        compose.onNode(hasContentDescription("Like")).performClick()
        // As a guest, the like tap starts LoginActivity.
        scenario.onActivity {
            assertEquals(LoginActivity::class.java.name, shadowOf(it).nextStartedActivity.component!!.className)
        }

        // The returned user is what the server's like and favourite lists are queried with.
        val user = login("13800004004")
        compose.onNode(hasContentDescription("Like")).performClick()
        // The count rises from 410 to 411 on screen before the server is checked.
        waitFor("411")
        waitUntil { server.likedVideoIds(user) == listOf(100102L) }
        compose.onNode(hasContentDescription("Favorite")).performClick()
        waitUntil { server.favoriteBookIds(user) == listOf("1001") }
        Thread.sleep(600) // past the buttons' repeat-tap interval
        compose.onNode(hasContentDescription("Like")).performClick()
        // A second tap unlikes: the count goes back to 410 and the server list empties.
        waitFor("410")
        waitUntil { server.likedVideoIds(user).isEmpty() }
    }

    @Test
    fun v5BackHandsTheEpisodeAndItsPositionToTheStarter() {
        val intent = intent(episode(1001, 2), position = 20, isHome = true)
        // Launched for a result, so scenario.result holds what the back press sets.
        scenario = ActivityScenario.launchActivityForResult(intent)
        waitFor("霓虹下的契约") // the server's answer, which the result needs, is in
        val from = player(100102).getCurrentPosition()
        playFor(3)
        compose.onNode(hasContentDescription("返回")).performClick()
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        val data = scenario.result.resultData
        val returned = Gson().fromJson(data.getStringExtra("returned_video"), Video::class.java)
        assertEquals(100102L, returned.video_id)
        assertEquals("1001", returned.book_info!!.book_id)
        // The captured position plus 3 s of play gives from + 2..from + 4 as the allowed range.
        assertTrue(data.getLongExtra("returned_position", 0) in from + 2..from + 4)
    }

    @Test
    fun v4TheNextEpisodeShowsTheBookUnfavouritedOnTheEpisodeBefore() {
        open(episode(1003, 2))
        waitFor("逆风翻盘的外卖员") // the guest's load is in
        val user = login("13800004007")
        // Favourited directly on the server, so the reopened detail loads the book as favourited.
        postToServer("api/user/favorite", """{"book_id":"1003","is_favorite":true}""", SharedPreferencesHelper.getToken())
        scenario.close()
        open(episode(1003, 2)) // its episodes come favourited from the server
        waitFor("逆风翻盘的外卖员")
        compose.onNode(hasContentDescription("Favorite")).performClick()
        waitUntil { server.favoriteBookIds(user).isEmpty() }
        // The swipe moves to episode 3, which must show the book as unfavourited, so the next tap
        // favourites it again.
        swipeUp()
        playFor(2)
        compose.onNode(hasContentDescription("Favorite")).performClick() // favourites it again
        waitUntil { server.favoriteBookIds(user) == listOf("1003") }
    }

    /** A Video as the 故事 tab and the feed send it: the episode with its book attached. */
    private fun episode(bookId: Int, number: Int): Video {
        val book = BookInfo("$bookId", "剧$bookId", "${server.baseUrl}cover/$bookId.png", listOf("都市"), 0, "", "", 8)
        // Ids follow bookId × 100 + number, for example book 1001 episode 2 is 100102, and the
        // serial passed is number − 1.
        return Video(bookId * 100L + number, "${server.baseUrl}video/$bookId/$number.mp4", "${server.baseUrl}cover/$bookId.png",
            0, "$bookId", listOf("都市"), number - 1, book)
    }

    private fun intent(video: Video, position: Long, isHome: Boolean): Intent {
        // With auto-advance off, the Compose main clock moves only when a test steps it.
        compose.mainClock.autoAdvance = false
        VideoProgressMemoryCache.getInstance().clearAll() // positions are kept for the process
        return Intent(ApplicationProvider.getApplicationContext(), VideoDetailActivity::class.java)
            .putExtra("video", Gson().toJson(video))
            .putExtra("position", position)
            .putExtra("is_home", isHome)
    }

    private fun open(video: Video, position: Long = 0, isHome: Boolean = false) {
        scenario = ActivityScenario.launch(intent(video, position, isHome))
    }

    /** The detail's player for the episode. */
    private fun player(videoId: Long) =
        preloadedPlayers(VideoDetailPreloadManager.getInstance(ApplicationProvider.getApplicationContext())).getValue(videoId)

    private fun login(phone: String) = loginBySms(scenario, phone)

    /**
     * A second of play after each click lets the tap's effects land before the next step.
     */
    private fun click(text: String) {
        compose.onNode(hasText(text)).performClick()
        playFor(1)
    }

    /**
     * Swipes the first vertically scrollable node from 80 % to 20 % of its height over 300 ms.
     */
    private fun swipeUp() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        .onFirst().performTouchInput { swipeUp(startY = bottom * 0.8f, endY = bottom * 0.2f, durationMillis = 300) }

    private fun playFor(seconds: Int) = compose.playFor(seconds)

    private fun waitUntil(condition: () -> Boolean) = compose.playUntil(condition)

    private fun waitFor(text: String) = compose.playUntilShown(text)
}
