package com.talbelix.tjpz.ui.common

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.talbelix.tjpz.ui.theme.TjpzRed

/**
 * 离开作业页确认：「离开当前页将清除本页草稿数据」→ 确认离开 / 继续操作。
 */
@Composable
fun LeaveConfirmDialog(visible: Boolean, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    if (!visible) return
    OverlayDialog(
        onDismiss = onDismiss,
        title = { HeaderCaption("确认离开") },
        body = { Text("离开当前页将清除本页草稿数据") },
        footer = {
            TextButton(onClick = onDismiss) { Text("继续操作") }
            Button(onClick = onConfirm, colors = ButtonDefaults.buttonColors(containerColor = TjpzRed)) { Text("确认离开") }
        },
    )
}
