/*
 * Adds two setting rows to a column that open the personal-information collection list and the
 * third-party sharing list, each through an explicit Intent built from the caller's context.
 */
package com.selrivan.cyber_video_player.ui.page

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selrivan.cyber_video_player.ui.activity.PersonalInfoListActivity
import com.selrivan.cyber_video_player.ui.activity.ThirdPartySharingListActivity

@Composable
fun ColumnScope.PersonalInfoItems(context: Context) {
    // Remembering the lambda keyed on context keeps SettingItem from receiving a new instance on
    // every recomposition.
    SettingItem(
        "个人信息收集清单", onClick = remember(context) {
            {
                context.startActivity(Intent(context, PersonalInfoListActivity::class.java))
            }
        }
    )

    SettingItem(
        "第三方信息共享清单", onClick = remember(context) {
            {
                context.startActivity(Intent(context, ThirdPartySharingListActivity::class.java))
            }
        }
    )
}
