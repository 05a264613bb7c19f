package com.talbelix.tjpz.ui.asn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talbelix.tjpz.ui.common.OverlayDialog
import com.talbelix.tjpz.ui.theme.TjpzMuted
import com.talbelix.tjpz.ui.theme.TjpzRed

@Composable
private fun EditItemDialog(
    row: AsnBoxViewModel.ItemRow,
    locValue: String,
    onLocChange: (String) -> Unit,
    onScanLocation: () -> Unit,
    onDismiss: () -> Unit,
    onSaveQty: (Int) -> Unit,
    onSaveLoc: (String) -> Unit,
) {
    // Seed the quantity from the row and the location from the current value.
    var qty by remember { mutableStateOf(row.qty.toString()) }
    // 关键：用 TextFieldValue 带光标+选区状态
    var locTv by remember { mutableStateOf(TextFieldValue(locValue, TextRange(locValue.length))) }
    // 当外部 locValue 改变时同步 TextFieldValue
    LaunchedEffect(locValue) {
        // onLocChange echoes the uppercased text back as locValue. Without this check every
        // keystroke would rebuild the value and move the cursor to the end, losing the selection
        // kept by onValueChange.
        if (locTv.text != locValue) {
            locTv = TextFieldValue(locValue, TextRange(locValue.length))
        }
    }
    OverlayDialog(
        onDismiss = onDismiss,
        title = { Text(row.sku, fontWeight = FontWeight.Bold, fontSize = 16.sp) },
        content = {
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "箱唛预期数量 ${row.expectedQty}",
                    color = TjpzMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Only digits get through, so the save turns the text into 0 only when it is empty
                // or too long for an Int (e.g. "99999999999").
                OutlinedTextField(
                    value = qty,
                    onValueChange = { qty = it.filter { c -> c.isDigit() } },
                    label = { Text("上架数量") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The text is uppercased before it is stored locally or passed to onLocChange, so
                // both always hold the same string.
                OutlinedTextField(
                    value = locTv,
                    onValueChange = {
                        val up = it.text.uppercase()
                        // 保留 it 的选区
                        locTv = it.copy(text = up)
                        onLocChange(up)
                    },
                    label = { Text("库位（直输/UpperCase）") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { f ->
                            if (f.isFocused && locTv.text.isNotEmpty()) {
                                // Selecting the whole code on focus lets a newly typed location
                                // replace the old one instead of being appended to it.
                                locTv = locTv.copy(selection = TextRange(0, locTv.text.length))
                            }
                        },
                    trailingIcon = {
                        IconButton(onClick = onScanLocation) {
                            Text("📷", fontSize = 16.sp)
                        }
                    },
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    // Commit both fields in one tap; the location is only saved when it changed.
                    val newQty = qty.toIntOrNull() ?: 0
                    onSaveQty(newQty)
                    if (locTv.text != row.locationCode) {
                        // This compares against the row's own location, not locValue, so a value
                        // typed and then set back is not saved again.
                        onSaveLoc(locTv.text)
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = TjpzRed),
            ) { Text("保存") }
        },
        dismissButton = {
            Row {
                // Deleting is a save with quantity 0. The location is left as it is.
                TextButton(onClick = {
                    // Clear the quantity, then close the dialog.
                    onSaveQty(0)
                    onDismiss()
                }) { Text("删除本条") }
                TextButton(onClick = onDismiss) { Text("取消") }
            }
        },
        false,
    )
}

/**
 * Any state other than these two, including an empty string, shows as not scanned.
 */
private fun scanStateLabel(state: String): String = when (state) {
    "committed" -> "已上架"
    "draft" -> "处理中"
    else -> "未扫"
}

/**
 * Keep these cases matched with scanStateLabel so each label keeps its colour.
 */
private fun scanStateColor(state: String): Color = when (state) {
    "committed" -> Color(0xFF1A7F37)
    "draft" -> Color(0xFFF59E0B)
    else -> TjpzMuted
}
