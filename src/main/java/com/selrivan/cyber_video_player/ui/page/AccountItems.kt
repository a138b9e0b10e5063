/*
 * Adds three setting rows to a column for youth mode, invite code and account security, and each
 * click starts its own activity with an explicit Intent built from the caller's context.
 */
package com.selrivan.cyber_video_player.ui.page

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selrivan.cyber_video_player.ui.activity.AccountSecurityActivity
import com.selrivan.cyber_video_player.ui.activity.InviteCodeActivity
import com.selrivan.cyber_video_player.ui.activity.YouthModeActivity

@Composable
fun ColumnScope.AccountItems(context: Context) {
    // Keying remember on context lets recomposition reuse the lambda, which is rebuilt only when a
    // different context is passed in.
    SettingItem(
        "青少年模式", onClick = remember(context) {
            {
                context.startActivity(Intent(context, YouthModeActivity::class.java))
            }
        }
    )

    SettingItem(
        "我的邀请码", onClick = remember(context) {
            {
                context.startActivity(Intent(context, InviteCodeActivity::class.java))
            }
        }
    )

    SettingItem(
        "账号安全", onClick = remember(context) {
            {
                context.startActivity(Intent(context, AccountSecurityActivity::class.java))
            }
        }
    )
}
