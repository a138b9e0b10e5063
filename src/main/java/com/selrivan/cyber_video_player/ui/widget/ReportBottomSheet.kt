/*
 * Builds two bottom sheets on BottomSheetDialog: a menu with a report entry and a cancel row, and
 * a list of report reasons. Both draw their rows with SheetItem. The caller's flags decide which
 * sheet is shown, and the sheets only call back, so hiding the menu and showing the reasons is
 * left to the caller.
 */
package com.selrivan.cyber_video_player.ui.widget

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selrivan.cyber_video_player.ui.page.BottomSheetDialog
import com.selrivan.cyber_video_player.ui.util.noRippleClickable

// 角色 / Role: 举报弹窗 (ReportBottomSheet.kt)
// 功能 / Description: “更多”菜单中的举报入口，以及举报原因列表

/** The feed's ⋮ sheet: 举报, or 取消. */
@Composable
fun ReportMenuBottomSheet(showMenu: Boolean, onDismiss: () -> Unit, onReportClick: () -> Unit) {
    BottomSheetDialog(show = showMenu, onDismiss = onDismiss) {
        // Tapping 举报 only calls onReportClick; the menu stays open until the caller turns showMenu
        // off.
        SheetItem("举报", onReportClick)
        SheetItem("取消", onDismiss, Color.Gray)
    }
}

/** The report reasons; a tap on one confirms the report. */
@Composable
fun ReportBottomSheet(show: Boolean, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    BottomSheetDialog(show = show, onDismiss = onDismiss) {
        Text("请选择举报原因", color = Color.Gray, fontSize = 14.sp, modifier = Modifier.padding(vertical = 8.dp))
        // Every reason calls the same onConfirm with no argument, so the chosen reason is not
        // passed on.
        listOf("色情低俗", "违法违规", "虚假信息", "侵犯权益", "其他").forEach { reason ->
            SheetItem(reason, onConfirm)
        }
        // The grey cancel row calls onDismiss, the same callback that dismissing the sheet uses.
        SheetItem("取消", onDismiss, Color.Gray)
    }
}

/**
 * The row spans the full width, and its padding comes after the clickable, so the 12dp above and
 * below the text can be tapped too.
 */
@Composable
private fun SheetItem(text: String, onClick: () -> Unit, color: Color = Color.Black) {
    Text(
        text = text,
        color = color,
        fontSize = 16.sp,
        modifier = Modifier
            .fillMaxWidth()
            .noRippleClickable(onClick = onClick)
            .padding(vertical = 12.dp)
    )
}
