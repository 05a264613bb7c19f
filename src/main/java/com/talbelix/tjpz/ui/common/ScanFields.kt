/*
 * Shared Compose pieces for entry forms: an uppercase scan input, a read-only label/value row, a
 * two-second long-press modifier and a tinted status badge. ScanField keeps its own TextFieldValue
 * mirrored from the caller's string, so the caller owns the text while the field owns the
 * selection. Finished entries leave through onCommit after the keyboard Done action. ScanField and
 * ReadOnlyField take their minimum height and vertical padding from ScanFieldSpec, so they line up
 * when stacked in one form.
 */
package com.talbelix.tjpz.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.talbelix.tjpz.ui.theme.LockRed
import com.talbelix.tjpz.ui.theme.TjpzRed
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

val LockedBackground = LockRed

/**
 * 扫码输入框：
 * - 获得焦点时全选已有内容，扫码可直接覆盖；
 * - 输入实时转大写；
 * - 键盘"完成" → 触发 [onCommit]，随后全选内容并收起键盘；
 * - 获得焦点时调用 [onFocus]；
 * - [trailing] 与 [onScan] 非空时显示在输入框右侧。
 */
@Composable
fun ScanField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    onCommit: (String) -> Unit,
    highlighted: Boolean = false,
    onScan: (() -> Unit)? = null,
    onFocus: (() -> Unit)? = null,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    trailing: @Composable (() -> Unit)? = null
) {
    // 维护内部 TextFieldValue，保证每次重新聚焦都全选，扫描枪整段输入可直接覆盖
    var tv by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // Re-syncs when the caller changes value and puts the cursor at the end. The equality check
    // matters: typing "ab" emits "AB" to the caller, which passes "AB" back. Since tv already
    // holds "AB", it is left alone and the current selection survives.
    LaunchedEffect(value) {
        if (tv.text != value) tv = TextFieldValue(value, TextRange(value.length))
    }
    // Remembered so the same requester survives recompositions; the Done handler uses it to keep
    // focus in this field after committing.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val borderColor = if (highlighted) TjpzRed else MaterialTheme.colorScheme.outline

    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = ScanFieldSpec.MinRowHeight)
            .border(if (highlighted) 2.dp else 1.dp, borderColor, RoundedCornerShape(8.dp))
            .background(Color.White, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = ScanFieldSpec.OuterPaddingV),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each edit is uppercased before it is stored and reported, so "ab12" reaches both tv and
        // the caller as "AB12", keeping the edit's selection. On Done, onCommit gets the text
        // first. Then everything is selected, focus is requested again and the soft keyboard is
        // hidden, so the next scan overwrites the text without the keyboard showing.
        OutlinedTextField(
            value = tv,
            onValueChange = {
                val up = it.text.uppercase()
                tv = it.copy(text = up)
                onValueChange(up)
            },
            modifier = Modifier
                .weight(1f)
                .heightIn(min = ScanFieldSpec.MinFieldHeight)
                .focusRequester(focusRequester)
                .onFocusChanged {
                    // onFocusChanged also fires when focus is lost, but only gaining focus calls
                    // onFocus and selects all. For example, "A1B2" gets selection 0..4. An empty
                    // field keeps its selection unchanged.
                    if (it.isFocused) {
                        onFocus?.invoke()
                        if (tv.text.isNotEmpty()) tv = tv.copy(selection = TextRange(0, tv.text.length))
                    }
                },
            enabled = enabled,
            textStyle = TextStyle(
                fontSize = if (highlighted) ScanFieldSpec.TextSizeHighlight else ScanFieldSpec.TextSizeNormal,
                fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Normal
            ),
            label = { Text(label) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType,
                imeAction = ImeAction.Done,
                autoCorrect = false
            ),
            keyboardActions = KeyboardActions(onDone = {
                onCommit(tv.text)
                tv = TextFieldValue(tv.text, TextRange(0, tv.text.length))
                focusRequester.requestFocus()
                keyboardController?.hide()
            })
        )
        // trailing sits 4dp after the text field, and the scan button follows 8dp later; each
        // spacer is added only together with its content.
        if (trailing != null) {
            Spacer(Modifier.width(4.dp))
            trailing()
        }
        if (onScan != null) {
            Spacer(Modifier.width(8.dp))
            IconButton(onClick = onScan) {
                Icon(
                    Icons.Filled.QrCodeScanner,
                    contentDescription = "扫码",
                    Modifier.size(28.dp),
                    tint = if (highlighted) TjpzRed else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/** 只读字段：标签 + 加粗值，空值显示破折号 */
@Composable
fun ReadOnlyField(label: String, value: String, modifier: Modifier = Modifier) {
    // Uses the same ScanFieldSpec height and vertical padding as ScanField, so mixed rows match;
    // the caller's modifier is applied first.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = ScanFieldSpec.MinRowHeight)
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
            .background(Color(0xFFF2F4F7), RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = ScanFieldSpec.OuterPaddingV),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(10.dp))
        // ifBlank also covers whitespace-only text, so "  " shows the dash too.
        Text(value.ifBlank { "—" }, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
    }
}

/** 长按 2 秒触发 [onLongPress]，提前抬起则取消 */
fun Modifier.onLongPress2s(onLongPress: () -> Unit): Modifier =
    pointerInput(Unit) {
        // coroutineScope supplies the scope the timer is launched in; awaitEachGesture handles one
        // press at a time and starts over after each release.
        coroutineScope {
            awaitEachGesture {
                awaitFirstDown()
                // The timer runs from the first down. Releasing at 1500 ms cancels it, so nothing
                // fires. Holding for 2500 ms fires onLongPress at 2000 ms, and the later cancel
                // then has no effect.
                val timer = launch { delay(2000); onLongPress() }
                waitForUpOrCancellation()
                timer.cancel()
            }
        }
    }

/** 状态徽标：浅色底 + 同色粗体文字 */
@Composable
fun StateBadge(text: String, color: Color) {
    // The background is the badge colour at 14% opacity under full-strength text, so one colour
    // drives both.
    Box(
        Modifier
            .background(color.copy(alpha = 0.14f), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(text, color = color, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
    }
}
