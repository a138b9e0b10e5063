/*
 * Tests SearchActivity through its Compose tree and its SearchViewModel against TestServer. Typing
 * a keyword shows results, and reaching the end of a full page asks for the next page. A keyword
 * with no match shows the empty message, and clearing empties both the field and the message.
 * Tapping a result starts VideoDetailActivity with the video as JSON. Clearing while a search runs
 * leaves no results, and pasted invite text starts AcceptInviteActivity. openSearch captures the
 * launched activity, which the tests use to reach the view model and the started intents.
 */
package com.selrivan.cyber_video_player.ui.activity

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.Gson
import com.selrivan.cyber_video_player.TestServer
import com.selrivan.cyber_video_player.playFor
import com.selrivan.cyber_video_player.playUntil
import com.selrivan.cyber_video_player.playUntilShown
import com.selrivan.cyber_video_player.network.Video
import com.selrivan.cyber_video_player.utils.UserSessionManager
import com.selrivan.cyber_video_player.viewmodel.SearchViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Search (Q1, Q2), from SearchActivity against the server stand-in. */
@RunWith(AndroidJUnit4::class)
class SearchActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Set inside onActivity at launch; both the ViewModelProvider lookup and shadowOf need it.
     */
    private lateinit var activity: Activity

    /** The session lives in singletons that outlast a test: leave none behind. */
    @After
    fun endSession() = UserSessionManager.logout()

    private fun openSearch() {
        // Touched before the launch, so the activity's first request reaches the server.
        TestServer.server
        ActivityScenario.launch(SearchActivity::class.java).onActivity { activity = it }
        compose.waitForIdle()
    }

    private fun field() = compose.onNode(hasSetTextAction())

    @Test
    fun q1AKeywordShowsMatchingDramasMoreAtTheEndNoneClearAndATapOpensTheDetail() {
        openSearch()
        field().performTextInput("的") // ten dramas: a full first page
        compose.playUntilShown("霓虹下的契约")
        // The end asks for page 2, which is empty: no more pages.
        val viewModel = ViewModelProvider(activity as ComponentActivity)[SearchViewModel::class.java]
        assertTrue(viewModel.hasMoreData)
        val grid = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        // Scrolling to index 9, the last of ten, and then swiping up reaches the grid's end, which
        // sends the page-2 request.
        grid.performScrollToIndex(9)
        grid.performTouchInput { swipeUp() }
        compose.playUntil { !viewModel.hasMoreData }

        field().performTextReplacement("没有这部剧")
        compose.playUntilShown("未找到相关内容")

        compose.onNodeWithContentDescription("清除").performClick()
        compose.waitForIdle()
        // Clearing empties the field and removes the no-results message.
        field().assert(hasText(""))
        assertTrue(compose.onAllNodes(hasText("未找到相关内容")).fetchSemanticsNodes().isEmpty())

        field().performTextInput("凤栖")
        compose.playUntilShown("凤栖梧桐")
        compose.onNodeWithText("凤栖梧桐").performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(VideoDetailActivity::class.java.name, intent.component!!.className)
        // The video travels as a Gson string under the video extra; 100201 is the id the server
        // returns for 凤栖梧桐.
        assertEquals(100201L, Gson().fromJson(intent.getStringExtra("video"), Video::class.java).video_id)
    }

    @Test
    fun q1ClearingWhileASearchRunsLeavesNoResults() {
        openSearch()
        val viewModel = ViewModelProvider(activity as ComponentActivity)[SearchViewModel::class.java]
        field().performTextInput("的")
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS) // the pause after typing: the search is sent
        // Still loading here, so clearSearch runs while the request is in flight.
        assertTrue(viewModel.isLoading.value)
        Thread.sleep(1500) // its answer waits on the main looper
        viewModel.clearSearch()
        // Two seconds of play let the late answer be handled; results must stay empty, so an
        // answer arriving after a clear is not shown.
        compose.playFor(2)
        assertTrue(viewModel.searchResults.value.isEmpty())
    }

    @Test
    fun q2AnInviteTextOpensAcceptInviteWithTheCode() {
        openSearch()
        val text = "【地瓜故事】 AB12CD 快来一起看"
        field().performTextInput(text)
        // The activity starts on text input alone, with no click.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(AcceptInviteActivity::class.java.name, intent.component!!.className)
        // The whole pasted text, not only the code, is passed on, and the search field is emptied.
        assertEquals(text, intent.getStringExtra("PREFILL_CODE"))
        field().assert(hasText(""))
    }
}
