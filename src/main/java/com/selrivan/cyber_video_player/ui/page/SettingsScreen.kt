/*
 * A Compose settings page: SettingsScreen lays out a column of white cards inside a Scaffold and
 * keeps one remembered boolean flag per dialog, drawing each AlertDialog after the Scaffold
 * whenever its flag is true. Most flags are held both as a State object and as a delegated var, so
 * child composables such as the clear, logout and delete-account buttons can be given the State
 * itself and flip it, while the dialogs here read the var. Account deletion runs through a confirm
 * dialog, then a text-entry dialog whose button gets the typed text and the notice, success and
 * error flags. SettingSection, SettingItem, BottomSheetDialog and openBrowser are reusable layout
 * and navigation helpers.
 */
package com.selrivan.cyber_video_player.ui.page

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.coroutineScope
import androidx.navigation.NavController
import com.blankj.utilcode.util.ToastUtils
import com.selrivan.cyber_video_player.manager.PlaybackPauseHistoryManager
import com.selrivan.cyber_video_player.ui.activity.SettingActivity
import com.selrivan.cyber_video_player.ui.util.NoRippleButton
import com.selrivan.cyber_video_player.ui.util.noRippleClickable
import com.selrivan.cyber_video_player.utils.UserSessionManager

@Composable
fun SettingsScreen(navController: NavController) {
    // Kept as a State object so SettingsScreenLogoutItem can set it to true. The delegated var
    // below reads and writes that same state. Being `remember`, not `rememberSaveable`, these
    // flags survive recomposition but reset if the Activity is recreated.
    val showLogoutDialogState = remember { mutableStateOf(false) }
    var showLogoutDialog by showLogoutDialogState
    var shareVideo by remember { mutableStateOf(false) }
    var useSystemPlayer by remember { mutableStateOf(false) }
    val showClearHistoryDialogState = remember { mutableStateOf(false) } // 清除记录弹窗
    var showClearHistoryDialog by showClearHistoryDialogState
    val showClearCacheDialogState = remember { mutableStateOf(false) } // 清除缓存弹窗
    var showClearCacheDialog by showClearCacheDialogState
    // Used to finish the hosting Activity and handed to the section items and dialog buttons that
    // need a Context.
    val context = LocalContext.current
    // Guest login runs in the process's lifecycle scope: logging out closes this page at once, and
    // that must not cancel the login.
    val scope = ProcessLifecycleOwner.get().lifecycle.coroutineScope
    var showConfirmDialog by remember { mutableStateOf(false) }
    val showInputDialogState = remember { mutableStateOf(false) }
    var showInputDialog by showInputDialogState
    val showErrorDialogState = remember { mutableStateOf(false) }
    var showErrorDialog by showErrorDialogState
    val showNoticeDialogState = remember { mutableStateOf(false) }
    var showNoticeDialog by showNoticeDialogState
    val showSuccessDialogState = remember { mutableStateOf(false) }
    var showSuccessDialog by showSuccessDialogState
    // Holds the text typed in the verification dialog. DeleteAccountButton receives this same
    // State object, so it sees every keystroke.
    val inputTextState = remember { mutableStateOf("") }
    var inputText by inputTextState

    // The Scaffold's inner padding is applied to the column so the cards start below the top bar.
    // Back only finishes the page when the Context is an Activity; otherwise the tap does nothing.
    Scaffold(
        topBar = {
            CenteredTopAppBar(
                title = "设置",
                onBackClick = { (context as? Activity)?.finish() },
                containerColor = Color.White,
                contentColor = Color.Black
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Color(0xFFF5F5F5))
        ) {
            // This 16dp gap above the first card matches the 16dp bottom padding each
            // SettingSection adds, so the spacing between cards stays even.
            Spacer(modifier = Modifier.fillMaxWidth().height(16.dp))

            SettingSection(title = "") {
                AccountItems(context)
            }

            SettingSection(title = "") {
                PersonalInfoItems(context)
            }

            SettingSection(title = "") {
                AboutItems(context)
            }

            SettingSection(title = "") {
                // Only the two dialog flags are passed, so tapping an item here just opens the
                // matching dialog declared further down.
                SettingsScreenClearItems(showClearHistoryDialogState, showClearCacheDialogState)
            }

            SettingSection(title = "") {
                SettingsScreenLogoutItem(showLogoutDialogState)
            }
        }
    }

    // 注销弹窗
    if (showLogoutDialog) {
        // The dialogs are siblings of the Scaffold rather than children of it, so each one draws
        // over the whole page while its flag is true.
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            confirmButton = {
                NoRippleButton(
                    onClick = {
                        if (UserSessionManager.isSmsVerifiedLogin()) {
                            // 短信验证登录用户退出时，返回游客模式
                            UserSessionManager.performGuestLogin(scope)
                        } else if (!UserSessionManager.isGuestLogin()) {
                            // The confirm handler has three cases. SMS-verified users switch to
                            // guest mode in the process scope. Users who are neither SMS-verified
                            // nor guests are logged out here. Guests fall through with no session
                            // change. In every case the dialog then closes and the page finishes,
                            // but only when hosted by SettingActivity.
                            UserSessionManager.logout()
                        }
                        showLogoutDialog = false  // 点击后隐藏弹窗
                        // 结束当前页面
                        (context as? SettingActivity)?.finish()
                    }
                ) {
                    Text("确定")
                }
            },
            dismissButton = {
                NoRippleButton(onClick = { showLogoutDialog = false }) {
                    Text("取消")
                }
            },
            title = {
                Text("退出登录")
            },
            text = {
                Text("确定要退出登录吗？")
            }
        )
    }

    // 注销确认弹窗
    if (showConfirmDialog) {
        // A two-step gate. Confirming closes this dialog and opens the typed-verification dialog
        // in the same click, so the two are never shown together.
        AlertDialog(
            onDismissRequest = { showConfirmDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        showConfirmDialog = false
                        showInputDialog = true // 显示输入验证弹窗
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Red, contentColor = Color.White)
                ) {
                    Text("确认注销")
                }
            },
            dismissButton = {
                Button(
                    onClick = { showConfirmDialog = false }
                ) {
                    Text("取消")
                }
            },
            title = {
                Text("注销确认")
            },
            text = {
                Text("注销后，您将无法正常使用账号内授权过的原创内容，因此请慎重选择。注销后无信息可恢复，该账号可直接再次注册。")
            }
        )
    }

    // 输入验证弹窗
    if (showInputDialog) {
        // The confirm button is built by DeleteAccountButton, which gets the typed text plus the
        // input, notice, success and error flags so it can move between these dialogs. A tap
        // outside only hides this dialog.
        AlertDialog(
            onDismissRequest = { showInputDialog = false },
            confirmButton = {
                DeleteAccountButton(scope, inputTextState, showInputDialogState, showNoticeDialogState, showSuccessDialogState, showErrorDialogState)
            },
            dismissButton = {
                Button(onClick = { showInputDialog = false }) {
                    Text("取消")
                }
            },
            title = {
                Text("身份验证")
            },
            text = {
                Column {
                    Text("请输入\"我确认注销用户\"以确认注销操作")
                    Spacer(modifier = Modifier.height(16.dp))
                    // Each keystroke is written back into inputTextState. The placeholder shows
                    // the same phrase the prompt asks for.
                    TextField(
                        value = inputText,
                        onValueChange = { inputText = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("我确认注销用户") },
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color(0xFFF5F5F5),
                            unfocusedContainerColor = Color(0xFFF5F5F5),
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent
                        )
                    )
                }
            }
        )
    }

    // 注销结果通知弹窗
    if (showNoticeDialog) {
        // There are no buttons and the dismiss callback is empty, so neither back nor an outside
        // tap closes it. Within this page only DeleteAccountButton holds showNoticeDialogState and
        // can hide it.
        AlertDialog(
            onDismissRequest = { /* 不允许点击其他位置关闭 */ },
            confirmButton = {

            },
            dismissButton = {

            },
            title = {
                Text("提示")
            },
            text = {
                Text("注销中...")
            }
        )
    }

    // 注销成功弹窗
    if (showSuccessDialog) {
        // Only the confirm button starts guest login in the process scope. Dismissing by an
        // outside tap or back hides the dialog without changing the session.
        AlertDialog(
            onDismissRequest = { showSuccessDialog = false },
            confirmButton = {
                Button(onClick = {
                    showSuccessDialog = false
                    // 注销成功后切换到游客模式
                    UserSessionManager.performGuestLogin(scope)
                }) { Text("确认") }
            },
            dismissButton = { },
            title = { Text("注销成功") },
            text = { Text("您的账号已成功注销") }
        )
    }

    // 注销错误弹窗
    if (showErrorDialog) {
        // Outside taps are ignored, so the user must choose. The confirm button comes from
        // DeleteAccountEntryButton, which is given both the error flag and the input flag. Cancel
        // clears only the error flag.
        AlertDialog(
            onDismissRequest = {

            },
            confirmButton = {
                DeleteAccountEntryButton(showErrorDialogState, showInputDialogState)
            },
            dismissButton = {
                Button(onClick = { showErrorDialog = false }) {
                    Text("取消")
                }
            },
            title = {
                Text("错误")
            },
            text = {
                Text("输入内容不正确")
            }
        )
    }

    // 清除记录弹窗
    if (showClearHistoryDialog) {
        // The confirm action is built by SettingsScreenClearHistoryButton, which gets the Context
        // and this dialog's flag so it can close the dialog itself.
        AlertDialog(
            onDismissRequest = { showClearHistoryDialog = false },
            confirmButton = {
                SettingsScreenClearHistoryButton(context, showClearHistoryDialogState)
            },
            dismissButton = {
                Button(onClick = { showClearHistoryDialog = false }) {
                    Text("取消")
                }
            },
            title = {
                Text("清空历史记录")
            },
            text = {
                Text("确定要清空所有观看历史吗？")
            }
        )
    }

    // 清除缓存弹窗
    if (showClearCacheDialog) {
        // On confirm, the downloaded images are deleted through the singleton manager inside the
        // click handler, a long toast is shown, and only then is the dialog closed.
        AlertDialog(
            onDismissRequest = { showClearCacheDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        // 删除所有本地下载的图片
                        PlaybackPauseHistoryManager.getInstance(context).deleteAllDownloadedImages()
                        ToastUtils.showLong("清除成功")
                        showClearCacheDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Red,
                        contentColor = Color.White
                    )
                ) {
                    Text("确定")
                }
            },
            dismissButton = {
                Button(onClick = { showClearCacheDialog = false }) {
                    Text("取消")
                }
            },
            title = { Text("清除图片缓存") },
            text = { Text("确定要清除已下载的封面图片吗？") }
        )
    }
}

// 用浏览器打开链接
fun openBrowser(context: Context, url: String) {
    // No resolvable-handler check or new-task flag is added. The caller must pass a Context able
    // to start activities and a URL that some installed app can view; otherwise startActivity
    // throws.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    context.startActivity(intent)
}

// 设置分组
@Composable
fun SettingSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // A full-width card with the theme's medium shape, inset 16dp on each side and 16dp at the
    // bottom. The content lambda runs in a Column, so its items stack vertically.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 16.dp),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column {
            content()
        }
    }
}

// 设置项
@Composable
fun SettingItem(
    title: String,
    subtitle: String? = null,
    color: Color = Color.Black, // 标题颜色
    showArrow: Boolean = true, // 是否显示箭头
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }

    // The clickable modifier comes before the horizontal padding, so the tap area includes the
    // 16dp side insets. The fixed 56dp height is shared by the title and the optional subtitle.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .noRippleClickable { onClick() } // 使用无波纹点击修饰符
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f makes the text column take all the width left over, which pushes the arrow to
        // the end edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = color,
                fontSize = 16.sp
            )
            // When subtitle is null, no second line is composed and the title sits alone, centred
            // vertically in the row.
            subtitle?.let {
                Text(
                    text = it,
                    color = Color(0xFF999999),
                    fontSize = 12.sp
                )
            }
        }
        if (showArrow) { // 根据showArrow参数决定是否显示箭头
            Icon(
                imageVector = Icons.Filled.KeyboardArrowRight,
                contentDescription = "箭头",
                modifier = Modifier.size(24.dp),
                tint = Color.Black
            )
        }
    }
}

/**
 * An in-layout overlay, not a separate window. It only covers the bounds its parent gives it, and
 * it composes nothing while show is false.
 */
@Composable
fun BottomSheetDialog(
    show: Boolean,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit
) {
    if (show) {
        // A half-transparent black scrim that fills the parent. A tap anywhere on it calls
        // onDismiss.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .noRippleClickable { onDismiss() }, // 点击背景关闭
            contentAlignment = Alignment.TopStart
        ) {
            // Aligned to the bottom despite the box's TopStart default. The empty click handler
            // takes taps on the sheet, so they never reach the scrim and close it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .noRippleClickable { } // 点击内容不关闭
                    .background(Color.White)
                    .border(
                        width = 1.dp,
                        color = Color(0xFFE0E0E0),
                        shape = RoundedCornerShape(
                            topStart = 16.dp,
                            topEnd = 16.dp,
                            bottomStart = 0.dp,
                            bottomEnd = 0.dp
                        )
                    )
                    .padding(16.dp)
            ) {
                // A grey 40×4dp bar with rounded ends, centred at the top of the sheet.
                Box(
                    modifier = Modifier
                        .width(40.dp)
                        .height(4.dp)
                        .background(
                            Color.Gray,
                            RoundedCornerShape(2.dp)
                        )
                        .align(Alignment.CenterHorizontally)
                        .padding(bottom = 16.dp)
                )
                // The caller's content is placed below the bar in the same column, inside the
                // sheet's 16dp padding.
                content()
            }
        }
    }
}
