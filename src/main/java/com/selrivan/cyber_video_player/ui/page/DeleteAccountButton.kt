/*
 * Red confirm button that checks the typed text against one fixed phrase and drives dialog flags
 * owned by its caller. A match swaps the input dialog for the loading dialog and runs
 * deleteAccountDelay, while any other text swaps the input dialog for the error dialog.
 */
package com.selrivan.cyber_video_player.ui.page

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.launch

@Composable
fun DeleteAccountButton(
    lifecycleScope: LifecycleCoroutineScope,
    inputText: MutableState<String>,
    showInputDialog: MutableState<Boolean>,
    showLoadingDialog: MutableState<Boolean>,
    showSuccessDialog: MutableState<Boolean>,
    showErrorDialog: MutableState<Boolean>,
) {
    Button(
        onClick = remember(lifecycleScope) {
            {
                // The text is read when the button is clicked and then trimmed, so " 我确认注销用户 "
                // with surrounding spaces still matches.
                val input = inputText.value.trim()
                if (input == "我确认注销用户") {
                    showInputDialog.value = false
                    showLoadingDialog.value = true
                    // The wait runs in lifecycleScope, so destroying the owner cancels it before
                    // the success dialog shows.
                    lifecycleScope.launch {
                        deleteAccountDelay(showLoadingDialog, showSuccessDialog)
                    }
                } else {
                    showInputDialog.value = false
                    showErrorDialog.value = true
                }
            }
        },
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Red,
            contentColor = Color.White
        )
    ) {
        Text("确认注销")
    }
}
