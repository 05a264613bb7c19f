package com.talbelix.tjpz.ui.register

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.talbelix.tjpz.ui.common.ScanFieldSpec
import com.talbelix.tjpz.ui.theme.TjpzRed

/** 带扫码按钮与自定义边框的输入行；提交时经 [commitTransform] 处理。 */
@Composable
private fun ScanInputField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    onCommit: (String) -> Unit,
    highlighted: Boolean,
    onScan: (() -> Unit)? = null,
    onFocus: (() -> Unit)? = null,
    commitTransform: (String) -> String = { it },
) {
    // 内部用 TextFieldValue 接管 selection。
    var tvState by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // Runs only when the parent's value changes, such as after a scan, and copies it into the
    // internal state with the caret at the end.
    LaunchedEffect(value) {
        // Typing reports the text upward, and the parent hands the same value back. Skipping equal
        // text keeps the caret and selection from jumping to the end on every keystroke.
        if (tvState.text != value) {
            tvState = TextFieldValue(value, TextRange(value.length))
        }
    }
    // Remembered so that freeFocus in onDone acts on this same field across recompositions.
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = ScanFieldSpec.minRowHeight)
            .border(
                if (highlighted) 2.dp else 1.dp,
                if (highlighted) TjpzRed else MaterialTheme.colorScheme.outline,
                RoundedCornerShape(8.dp),
            )
            .background(Color.White, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = ScanFieldSpec.outerPaddingV),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // On Done the text is trimmed, passed through commitTransform, trimmed again, then shown
        // and committed. For example, "  ab " with the default transform commits "ab".
        OutlinedTextField(
            value = tvState,
            onValueChange = {
                tvState = it
                onValueChange(it.text)
            },
            Modifier
                .weight(1f)
                .heightIn(min = ScanFieldSpec.minFieldHeight)
                .focusRequester(focusRequester)
                .onFocusChanged { fs ->
                    if (fs.isFocused) {
                        // The focus callback fires before the selection changes.
                        onFocus?.invoke()
                        // Empty text is skipped because there is nothing to select.
                        if (tvState.text.isNotEmpty()) {
                            // Selects all text on focus, so the next typed or scanned input
                            // replaces the old content instead of appending to it.
                            tvState = tvState.copy(selection = TextRange(0, tvState.text.length))
                        }
                    }
                },
            textStyle = TextStyle(
                fontSize = if (highlighted) ScanFieldSpec.textSizeHighlight
                else ScanFieldSpec.textSizeNormal,
                fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Normal,
            ),
            label = { Text(label) },
            keyboardOptions = KeyboardOptions(autoCorrect = false, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = {
                    val trimmed = tvState.text.trim()
                    val committed = commitTransform(trimmed).trim()
                    tvState = TextFieldValue(committed, TextRange(committed.length))
                    onCommit(committed)
                    keyboard?.hide()
                    focusRequester.freeFocus()
                },
            ),
            singleLine = true,
        )
        // Without onScan there is no spacer or button, and the text field takes the whole row.
        if (onScan != null) {
            Spacer(Modifier.width(8.dp))
            IconButton(onClick = onScan) {
                Icon(
                    imageVector = Icons.Filled.QrCodeScanner,
                    contentDescription = "扫码",
                    modifier = Modifier.size(28.dp),
                    tint = if (highlighted) TjpzRed else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
