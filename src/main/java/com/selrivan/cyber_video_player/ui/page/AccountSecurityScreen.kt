/*
 * Renders an account-security page whose single entry starts an account-cancellation flow, driven
 * by five boolean dialog flags and one text value held in remembered state. Tapping the entry
 * opens a confirmation dialog, then an input dialog that compares the typed text against a fixed
 * phrase. A match moves through an info dialog to a success dialog; a mismatch opens an error
 * dialog whose retry returns to the input dialog. Of the dialog buttons, only the success dialog's
 * confirm acts beyond this screen: it clears the playback pause history, starts a guest login and
 * leaves the page. CenteredTopAppBar draws the title bar with a back icon that finishes the
 * hosting Activity.
 */
package com.selrivan.cyber_video_player.ui.page

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.coroutineScope
import androidx.navigation.NavController
import com.selrivan.cyber_video_player.manager.PlaybackPauseHistoryManager
import com.selrivan.cyber_video_player.utils.UserSessionManager
import kotlinx.coroutines.launch

@Composable
fun AccountSecurityScreen(navController: NavController) {
    // The click handler below picks its action by comparing this title string, so the title and
    // the check must change together or the entry stops opening the confirmation dialog.
    val items = listOf(
        AccountSecurityItem("注销账号", Color.Red),
    )

    // 确认弹窗状态
    val showConfirmDialog = remember { mutableStateOf(false) }
    // 二次输入弹窗状态
    val showInputDialog = remember { mutableStateOf(false) }
    // 错误提示弹窗状态
    val showErrorDialog = remember { mutableStateOf(false) }
    // 信息提示弹窗状态
    val showInfoDialog = remember { mutableStateOf(false) }
    // 操作成功弹窗状态
    val showSuccessDialog = remember { mutableStateOf(false) }
    // 输入文本状态
    val inputText = remember { mutableStateOf("") }

    // The context serves two purposes: it is cast to Activity to finish the page, and it is passed
    // to PlaybackPauseHistoryManager when history is cleared.
    val context = LocalContext.current
    // This scope belongs to the current lifecycle owner and is cancelled when that lifecycle is
    // destroyed. The guest login therefore uses the process lifecycle scope instead, so leaving
    // the page does not cancel it.
    val coroutineScope = LocalLifecycleOwner.current.lifecycle.coroutineScope

    // The dialogs are not part of the Scaffold content; they are separate conditional blocks after
    // it, each shown while its own flag is true.
    Scaffold(
        topBar = {
            CenteredTopAppBar(
                title = "账号安全",
                onBackClick = { (context as? Activity)?.finish() },
                containerColor = Color.White,
                contentColor = Color.Black
            )
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(Color(0xFFF5F5F5)),
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 第一个空白行
            item { Spacer(modifier = Modifier.height(12.dp)) }

            // All entries share one white rounded card, with each entry drawn as a row inside it.
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White, RoundedCornerShape(12.dp))
                ) {
                    // Clickable is applied before padding, so the tap area includes the 12dp
                    // padding around the text.
                    items.forEach { item ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Only this title opens the flow; a row with any other title
                                    // would do nothing when tapped.
                                    if (item.title == "注销账号") {
                                        showConfirmDialog.value = true
                                    }
                                }
                                .padding(vertical = 12.dp, horizontal = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The text colour is fixed to red here and does not come from the
                            // item.
                            Text(
                                text = item.title,
                                color = Color.Red,
                            )
                        }
                    }
                }
            }

            // The leading and trailing spacers add to the LazyColumn's 12dp content padding and
            // 12dp item spacing.
            item { Spacer(modifier = Modifier.height(12.dp)) }
        }
    }

    // 确认弹窗
    if (showConfirmDialog.value) {
        // Dismissing by tapping outside or by cancelling only hides this dialog. Confirming swaps
        // it for the input dialog in a single click, so the two dialogs are never shown together.
        AlertDialog(
            onDismissRequest = { showConfirmDialog.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        showConfirmDialog.value = false
                        showInputDialog.value = true
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Red,
                        contentColor = Color.White
                    )
                ) {
                    // Confirming here does not cancel the account; it only opens the typed-phrase
                    // check.
                    Text("确认注销")
                }
            },
            dismissButton = {
                Button(
                    onClick = { showConfirmDialog.value = false },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Gray,
                        contentColor = Color.White
                    )
                ) {
                    Text("取消")
                }
            },
            title = { Text("注销确认") },
            text = { Text("注销后，您将无法正常使用账号内授权过的原创内容，因此请慎重选择。注销后无信息可恢复，该账号可直接再次注册。") }
        )
    }

    // 二次输入弹窗
    if (showInputDialog.value) {
        // The input dialog can be dismissed by tapping outside. inputText is not reset when the
        // dialog closes, so reopening it, for example through Retry, shows the last text typed.
        AlertDialog(
            onDismissRequest = { showInputDialog.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        if (inputText.value == "我确认注销用户") {
                            // On a match the input dialog is hidden first. The info dialog is then
                            // shown, and the launched block replaces it with the success dialog.
                            showInputDialog.value = false
                            showInfoDialog.value = true
                            // The launched block runs on the screen's lifecycle scope. If that
                            // scope is cancelled before the block runs, the info dialog stays up,
                            // because it has no other way to close.
                            coroutineScope.launch {
                                showInfoDialog.value = false
                                showSuccessDialog.value = true
                            }
                        } else {
                            // Any mismatch, including extra spaces, different case or empty input,
                            // goes to the error dialog, because the check is an exact string
                            // equality.
                            showInputDialog.value = false
                            showErrorDialog.value = true
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Red,
                        contentColor = Color.White
                    )
                ) {
                    Text("确认")
                }
            },
            dismissButton = {
                Button(
                    onClick = { showInputDialog.value = false },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Gray,
                        contentColor = Color.White
                    )
                ) {
                    Text("取消")
                }
            },
            title = { Text("身份验证") },
            text = {
                Column {
                    // The required phrase appears both in this prompt and as the placeholder, and
                    // it must match the literal in the confirm check character for character.
                    Text("请输入\"我确认注销用户\"以确认注销操作")
                    Spacer(modifier = Modifier.height(16.dp))
                    // The indicator lines are transparent, so the field appears as a plain grey
                    // box matching the page background colour.
                    TextField(
                        value = inputText.value,
                        onValueChange = { inputText.value = it },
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

    // 信息提示弹窗
    if (showInfoDialog.value) {
        // This dialog has no buttons and ignores dismiss requests. Its only exit is the launched
        // block in the input dialog, which clears showInfoDialog.
        AlertDialog(
            onDismissRequest = { /* 不可点击外面退出 */ },
            confirmButton = {}, // 移除默认确认按钮
            dismissButton = {}, // 移除默认取消按钮
            title = { Text("提示") },
            text = {
                Text("登录中...")
            }
        )
    }

    // 操作成功弹窗
    if (showSuccessDialog.value) {
        // Outside taps and back are ignored: clearing history, the guest login and popping the back
        // stack happen through the confirm button, the only way to close it.
        AlertDialog(
            onDismissRequest = { /* 不可点击外面退出 */ },
            confirmButton = {
                Button(
                    onClick = {
                        PlaybackPauseHistoryManager.getInstance(context).clearAll()
                        showSuccessDialog.value = false
                        //用户执行注销操作，清空用户会话（页面随即关闭，游客登录不随页面取消）
                        UserSessionManager.performGuestLogin(ProcessLifecycleOwner.get().lifecycle.coroutineScope)
                        // 返回上一页
                        if (!navController.popBackStack()) (context as? Activity)?.finish()
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Gray,
                        contentColor = Color.White
                    )
                ) {
                    // This button is the only way out of the success dialog, so clearing history,
                    // the guest login and leaving the page all run together on this single tap.
                    Text("确认")
                }
            },
            dismissButton = {
            },
            title = { Text("注销成功") },
            text = { Text("您的账号已成功注销") }
        )
    }

    // 错误提示弹窗
    if (showErrorDialog.value) {
        // Outside taps are ignored here. Retry hides this dialog and reopens the input dialog with
        // the previous text still filled in; Cancel ends the flow with no further action.
        AlertDialog(
            onDismissRequest = { /* 不可点击外面退出 */ },
            confirmButton = {
                Button(
                    onClick = {
                        showErrorDialog.value = false
                        showInputDialog.value = true
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Red,
                        contentColor = Color.White
                    )
                ) {
                    Text("重试")
                }
            },
            dismissButton = {
                Button(
                    onClick = { showErrorDialog.value = false },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Gray,
                        contentColor = Color.White
                    )
                ) {
                    Text("取消")
                }
            },
            title = { Text("错误") },
            text = {
                Text("账号在第三方登录，无法在此使用原生注销")
            }
        )
    }
}

/**
 * Wraps CenterAlignedTopAppBar, an experimental Material 3 API, hence the opt-in. It applies one
 * contentColor to both the title and the back icon, with containerColor as the bar background.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CenteredTopAppBar(
    title: String,
    onBackClick: () -> Unit,
    containerColor: Color,
    contentColor: Color
) {
    // The title is fixed at 18sp bold. The colour set only overrides containerColor, so the
    // remaining bar colours keep the TopAppBarDefaults values.
    CenterAlignedTopAppBar(
        title = {
            Text(
                text = title,
                color = contentColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        },
        navigationIcon = {
            IconButton(onClick = onBackClick) {
                // The icon is purely a visual cue; the IconButton around it handles the tap by
                // calling onBackClick, which AccountSecurityScreen uses to finish the Activity.
                Icon(
                    imageVector = Icons.Default.ArrowBack,
                    contentDescription = "返回",
                    tint = contentColor
                )
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = containerColor
        )
    )
}
