/*
 * Retry button for the deletion error dialog: a click hides the error dialog and reopens the input
 * dialog, which sends the user back to typing the confirmation phrase.
 */
package com.selrivan.cyber_video_player.ui.page

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun DeleteAccountEntryButton(
    showErrorDialog: MutableState<Boolean>,
    showInputDialog: MutableState<Boolean>,
) {
    Button(
        onClick = remember {
            {
                showErrorDialog.value = false
                showInputDialog.value = true
            }
        },
    ) {
        Text("重新输入")
    }
}
