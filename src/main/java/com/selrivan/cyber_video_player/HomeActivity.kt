/*
 * Builds the home screen in code: a ViewPager2 of three fragments above a CustomBottomNavView,
 * stacked in a vertical LinearLayout where the pager takes all the height the bar leaves. Taps on
 * the bar switch pages through showPage, which also sets the bar's dark mode, and double taps go
 * to refreshPage. The lazily built page list is shared by the adapter and refreshPage, so a
 * position names the same fragment in both. A youth-mode timer runs only while the activity is
 * resumed, and its reminder shows a dialog.
 */
package com.selrivan.cyber_video_player

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.viewpager2.widget.ViewPager2
import com.selrivan.cyber_video_player.manager.YouthModeManager
import com.selrivan.cyber_video_player.widget.CustomBottomNavView

// 角色 / Role: 主页 (HomeActivity.kt)
// 功能 / Description: 底部导航 首页 / 故事 / 我的，ViewPager2 承载各页
class HomeActivity : FragmentActivity() {
    private lateinit var viewPager: ViewPager2
    private lateinit var bottomNav: CustomBottomNavView

    /** In the bottom bar's title order: 首页, 故事, 我的. */
    private val pages: List<Fragment> by lazy {
        // Built once on first access. The same fragment objects go to the adapter and are later
        // matched by type in refreshPage, so reordering this list changes both the tabs and which
        // page a double tap reloads.
        listOf(
            VideoFragment.newInstance(),
            CategoryFragment.newInstance(),
            MineFragment()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewPager = ViewPager2(this).apply {
            // The pager is created in code, so it has no view id unless one is generated here.
            id = View.generateViewId()
            // The feed pages vertically and the 故事 tab swipes its categories: only the bar switches.
            isUserInputEnabled = false
            // A limit equal to the page count (3 here) keeps all three fragments alive, so
            // switching tabs does not recreate them.
            offscreenPageLimit = pages.size
            adapter = ViewPagerAdapter(this@HomeActivity).apply { setFragments(pages) }
        }
        bottomNav = CustomBottomNavView(this).apply {
            setOnItemClickListener { position -> showPage(position) }
            setOnDoubleClickListener { position -> refreshPage(position) }
            // Starts dark because the pager opens on position 0, the feed; showPage keeps the bar
            // in step after that.
            isDarkMode = true
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(viewPager, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(bottomNav, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        })
        runYouthModeTimer()
    }

    private fun showPage(position: Int) {
        // Passing false switches pages without the scroll animation.
        viewPager.setCurrentItem(position, false)
        // The feed is drawn on black; the other pages on white.
        bottomNav.isDarkMode = position == 0
    }

    /** A second tap on the current title reloads that page. */
    private fun refreshPage(position: Int) {
        // MineFragment, or any other type, falls to the else branch, so a double tap on its tab
        // does nothing.
        when (val page = pages[position]) {
            is VideoFragment -> page.refreshData()
            is CategoryFragment -> page.refreshData()
            else -> Unit
        }
    }

    /**
     * True only while the first page, the feed, is shown.
     */
    fun isHomeFragment(): Boolean = viewPager.currentItem == 0

    /** 青少年模式开启时，在前台计时；连续使用满时长后提醒休息。 */
    private fun runYouthModeTimer() {
        val youthMode = YouthModeManager.getInstance(this)
        val reminder = object : YouthModeManager.OnReminderNeededListener {
            override fun onReminderNeeded() {
                // The dialog is built on this activity, which is why the listener is removed on
                // pause. Tapping 知道了 resets the timer.
                AlertDialog.Builder(this@HomeActivity)
                    .setTitle("青少年模式")
                    .setMessage("您已连续使用${youthMode.getMaxUsageMinutes()}分钟，请注意休息")
                    .setPositiveButton("知道了") { _, _ -> youthMode.resetTimer() }
                    .show()
            }
        }
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                // The listener is set before the timer starts, and it is cleared only after the
                // timer stops on pause, so the reminder is wired to this activity only while it is
                // resumed.
                Lifecycle.Event.ON_RESUME -> youthMode.run { setOnReminderNeededListener(reminder); startTimer() }
                Lifecycle.Event.ON_PAUSE -> youthMode.run { stopTimer(); setOnReminderNeededListener(null) }
                else -> Unit
            }
        })
    }
}
