/*
 * Renders nothing unless visible, so the caller owns the open flag. Otherwise it wraps
 * OverlayDialog with a red confirm button that calls onConfirm. The cancel button, an outside tap
 * and the back key all call onDismiss and keep the user on the page.
 */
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
fun LeaveConfirmDialog(
    visible: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    message: String = "离开当前页将清除本页草稿数据",
) {
    if (!visible) return
    OverlayDialog(
        onDismiss = onDismiss,
        title = { HeaderCaption("离开当前页") },
        body = { Text(message) },
        footer = {
            TextButton(onClick = onDismiss) { Text("继续操作") }
            Button(onClick = onConfirm, colors = ButtonDefaults.buttonColors(containerColor = TjpzRed)) { Text("确认离开") }
        },
    )
}
