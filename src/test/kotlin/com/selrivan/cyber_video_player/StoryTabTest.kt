package com.selrivan.cyber_video_player

import android.app.Activity
import android.content.res.Resources
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.Gson
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.ui.activity.SearchActivity
import com.selrivan.cyber_video_player.ui.activity.VideoDetailActivity
import com.selrivan.cyber_video_player.utils.UserSessionManager
import com.selrivan.cyber_video_player.viewmodel.DramaViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The 故事 tab (D1–D5, S3), from HomeActivity against the server stand-in. */
@RunWith(AndroidJUnit4::class)
class StoryTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var activity: Activity

    /** The session lives in singletons that outlast a test: leave none behind. */
    @After
    fun endSession() = UserSessionManager.logout()

    /** Starts HomeActivity, opens 故事 and waits for the recommended dramas. */
    private fun openStoryTab() {
        TestServer.server
        ActivityScenario.launch(HomeActivity::class.java).onActivity { activity = it }
        tapStoryTitle()
        waitFor("霓虹下的契约")
    }

    private fun tapStoryTitle() {
        // Past the bar's 1.5 s repeat-tap interval, on the looper's clock and the wall clock.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        Thread.sleep(1600)
        bottomBarTitle(activity, "故事").performClick()
    }

    /** The grid of the category shown. */
    private fun grid() = compose.onAllNodes(
        SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and shown
    ).onFirst()

    /** Scrolls to the end and drags on past it, once a load in flight is in and the view model's load-more pause is over. */
    private fun pullUpAtTheEnd(lastIndex: Int) {
        val story = (activity as HomeActivity).supportFragmentManager.fragments.first { it is CategoryFragment }
        val viewModel = ViewModelProvider(story)[DramaViewModel::class.java]
        waitFor({ ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(10) }) { !viewModel.isLoadingMore.value }
        grid().performScrollToIndex(lastIndex)
        grid().performTouchInput { swipeUp() }
    }

    /** The recommend pages the app has posted since the test began, as the stand-in received them. */
    private var callsBefore = 0
    private val pagesPosted get() = TestServer.server.callsTo("/api/recommend/books").drop(callsBefore).map { "page=" + it["page"] }

    @Before
    fun listen() {
        callsBefore = TestServer.server.callsTo("/api/recommend/books").size
    }

    private fun waitForPage(page: Int, times: Int) = compose.playUntil { pagesPosted.count { it == "page=$page" } >= times }

    /** Plays on until a node with the text shows on the page shown. */
    private fun waitFor(text: String) = compose.playUntilShown(hasText(text) and shown)

    @Test
    fun d1RecommendedDramasLoadRefreshAndLoadMoreUntilTheEnd() {
        openStoryTab()
        waitFor("凤栖梧桐")
        pullUpAtTheEnd(9)
        waitFor("山海剑歌") // page 2: the last two of the twelve
        pullUpAtTheEnd(11)
        waitForPage(3, 1) // page 3 is empty: the end
        pullUpAtTheEnd(11)
        pullUpAtTheEnd(11)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(1, pagesPosted.count { it == "page=3" }) // no more requests past the end

        val firstPages = pagesPosted.count { it == "page=1" }
        grid().performScrollToIndex(0)
        grid().performTouchInput { swipeDown() } // pull to refresh
        waitForPage(1, firstPages + 1)
        waitFor("霓虹下的契约")
    }

    @Test
    fun d2AChipOrASwipePicksACategoryLoadedByTag() {
        openStoryTab()
        compose.onNode(hasText("悬疑") and shown).performClick()
        waitFor("雾港疑云")
        waitFor("聊斋夜话")
        assertTrue(compose.onAllNodes(hasText("霓虹下的契约") and shown).fetchSemanticsNodes().isEmpty())
        grid().performTouchInput { swipeLeft() } // next category: 名著
        waitFor("西厢新记")
    }

    @Test
    fun d3AFailedLoadShowsTheErrorAndRetryLoadsAgain() {
        openStoryTab()
        compose.playUntil { feedLoaded(activity as HomeActivity) } // the 首页 feed's own first call is made
        TestServer.server.failNextCalls(1)
        compose.onNode(hasText("历史") and shown).performClick()
        waitFor("重试")
        compose.onNode(hasText("重试") and shown).performClick()
        waitFor("长安食肆")
    }

    @Test
    fun d4ATapOnADramaOpensItsDetailAtTheFirstEpisode() {
        openStoryTab()
        compose.onNode(hasText("霓虹下的契约") and shown).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(VideoDetailActivity::class.java.name, intent.component!!.className)
        val video = Gson().fromJson(intent.getStringExtra("video"), Video::class.java)
        assertEquals(100101L, video.video_id)
        assertEquals("1001", video.book_info!!.book_id)
        assertEquals(0L, intent.getLongExtra("position", -1))
    }

    @Test
    fun d5TheSearchIconOpensSearch() {
        openStoryTab()
        compose.onNode(hasContentDescription("搜索") and shown).performClick()
        assertEquals(SearchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun s3ASecondTapOnTheStoryTitleReloadsIt() {
        openStoryTab()
        val firstPages = pagesPosted.count { it == "page=1" }
        tapStoryTitle()
        waitForPage(1, firstPages + 1)
        waitFor("霓虹下的契约")
    }
}

/** Nodes on the page shown: ViewPager2 keeps the other pages laid out beside it. */
private val shown = SemanticsMatcher("shown") { node ->
    node.boundsInWindow.left in 0f..<Resources.getSystem().displayMetrics.widthPixels.toFloat()
}
