package com.selrivan.cyber_video_player

import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.viewpager2.widget.ViewPager2
import com.selrivan.cyber_video_player.utils.UserSessionManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class HomeActivityTest {
    // Started before the activity: its pages reach the API client, which keeps the address it first sees.
    private val server = TestServer.server

    /** The session lives in singletons that outlast a test: leave none behind. */
    @After
    fun endSession() = UserSessionManager.logout()

    @Test
    fun startsOnTheFeedAndATitleTapSwitchesThePage() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val activity = controller.get()
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        val titles = views<TextView>(root).map { it.text.toString() }
        assertTrue(titles.containsAll(listOf("首页", "故事", "我的")))
        val pager = views<ViewPager2>(root).single()
        assertEquals(3, pager.adapter!!.itemCount)
        assertTrue(activity.isHomeFragment())

        bottomBarTitle(activity, "故事").performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(1, pager.currentItem)
        assertFalse(activity.isHomeFragment())

        bottomBarTitle(activity, "我的").performClick()
        assertEquals(2, pager.currentItem)
        bottomBarTitle(activity, "首页").performClick()
        assertEquals(0, pager.currentItem)
        assertTrue(activity.isHomeFragment())

        val mine = MineFragment()
        (pager.adapter as ViewPagerAdapter).setFragments(listOf(mine)) // a new list shows its own pages
        ShadowLooper.idleMainLooper()
        assertTrue(mine.isAdded)
        // Its pages' compositions would otherwise stay pending and keep later compose tests from idling.
        controller.destroy()
        ShadowLooper.idleMainLooper()
    }
}
