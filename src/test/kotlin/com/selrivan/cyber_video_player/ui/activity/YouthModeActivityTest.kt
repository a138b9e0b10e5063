/*
 * Turns youth mode on with a password, starts HomeActivity, then moves the main looper forward to
 * check that the reminder dialog appears only once 60 minutes have passed. It then checks that a
 * wrong password leaves the mode on and that the original password turns it off. The Compose rule
 * and the Robolectric-built HomeActivity share one main looper, so a single idle call moves both.
 */
package com.selrivan.cyber_video_player.ui.activity

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selrivan.cyber_video_player.HomeActivity
import com.selrivan.cyber_video_player.TestServer
import com.selrivan.cyber_video_player.manager.YouthModeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The manager's clock (System.currentTimeMillis) follows the looper's only where Robolectric instruments it. */
@RunWith(AndroidJUnit4::class)
@Config(instrumentedPackages = ["com.selrivan.cyber_video_player.manager"])
class YouthModeActivityTest {
    // Started first: HomeActivity's pages call the API, which is to be the stand-in.
    private val server = TestServer.server

    @get:Rule
    val rule = createAndroidComposeRule<YouthModeActivity>()

    @Test
    fun onWithAPasswordRemindsAtHomeAfterAnHourAndOffOnlyWithThatPassword() {
        rule.onNode(hasSetTextAction()).performTextInput("2468")
        rule.onNodeWithText("开启青少年模式").performClick()
        rule.onNodeWithText("青少年模式已开启").assertIsDisplayed()

        Robolectric.buildActivity(HomeActivity::class.java).setup()
        // At 59 minutes the 60-minute reminder must not have fired yet.
        ShadowLooper.idleMainLooper(59, TimeUnit.MINUTES)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Two more minutes bring the total to 61, past the 60-minute mark.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES)
        val reminder = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(reminder.isShowing)
        assertEquals("您已连续使用60分钟，请注意休息", shadowOf(reminder).message)

        // The field is empty here, so typed input becomes the whole wrong password.
        rule.onNode(hasSetTextAction()).performTextInput("1357")
        rule.onNodeWithText("关闭青少年模式").performClick()
        rule.onNodeWithText("密码错误").assertIsDisplayed()
        // Replacement is used because the field still holds "1357"; typing would append and give
        // "13572468".
        rule.onNode(hasSetTextAction()).performTextReplacement("2468")
        rule.onNodeWithText("关闭青少年模式").performClick()
        rule.onNodeWithText("青少年模式未开启").assertIsDisplayed()
        // Checks the stored state through the manager, not just the text on screen.
        assertFalse(YouthModeManager.getInstance(rule.activity).isYouthModeEnabled())
    }
}
