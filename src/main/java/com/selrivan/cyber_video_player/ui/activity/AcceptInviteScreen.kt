/*
 * Lets the user type or edit an invite code and submit it for binding, showing the loading, result
 * and error state held in AcceptInviteViewModel. The field starts with the code passed in, and
 * each edit clears the view model's error. The button sends whatever is typed. All outcome state
 * lives in the view model's flows, which this screen only reads.
 */
package com.selrivan.cyber_video_player.ui.activity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selrivan.cyber_video_player.viewmodel.AcceptInviteViewModel

// 角色 / Role: 接受邀请页面 (AcceptInviteScreen.kt)
// 功能 / Description: 填写邀请码并绑定，显示绑定结果
@Composable
fun AcceptInviteScreen(
    prefillCode: String,
    originalInviteLink: String
) {
    val viewModel: AcceptInviteViewModel = viewModel()
    val isLoading by viewModel.isLoading.collectAsState()
    val bindStatus by viewModel.bindStatus.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val bindSuccess by viewModel.bindSuccess.collectAsState()
    // remember keeps edits across recompositions. prefillCode is read only on first composition,
    // so a later change to that argument does not replace the text.
    var code by remember { mutableStateOf(prefillCode) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(text = "接受邀请", color = Color.Black, fontSize = 18.sp)
        // 原始邀请文本
        if (originalInviteLink.isNotBlank()) {
            Text(text = originalInviteLink, color = Color.Gray, fontSize = 12.sp)
        }
        OutlinedTextField(
            value = code,
            onValueChange = {
                code = it
                viewModel.clearError()
            },
            label = { Text("邀请码") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Disabled while a request is loading, so repeated taps do not send the code again. An
        // empty code is not blocked here.
        Button(
            onClick = { viewModel.bindInviteCode(code) },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(text = "绑定")
        }
        when {
            // bindSuccess is checked first, so after a successful bind only 绑定成功 shows, even if
            // bindStatus is also 1. Neither line shows for other values.
            bindSuccess -> Text(text = "绑定成功", color = Color(0xFF2E7D32), fontSize = 14.sp)
            bindStatus == 1 -> Text(text = "已绑定邀请码", color = Color.Gray, fontSize = 14.sp)
        }
        // Can appear together with either status line. Any edit in the field clears it.
        errorMessage?.let { Text(text = it, color = Color.Red, fontSize = 14.sp) }
    }
}
