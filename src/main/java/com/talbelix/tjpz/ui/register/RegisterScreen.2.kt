package com.talbelix.tjpz.ui.register

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.HorizontalDivider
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
import com.talbelix.tjpz.domain.CustomerCandidate
import com.talbelix.tjpz.domain.CustomerEnCode
import com.talbelix.tjpz.ui.common.ScanFieldSpec
import com.talbelix.tjpz.ui.theme.LockRed
import com.talbelix.tjpz.ui.theme.TjpzRed
import java.util.Locale

/** 可高亮的输入框：可选扫码按钮，下方可显示客户候选列表 */
@Composable
private fun LockableField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    highlighted: Boolean,
    onDone: ((String) -> Unit)? = null,
    onScan: (() -> Unit)? = null,
    onFocus: (() -> Unit)? = null,
    suggestions: List<CustomerCandidate> = emptyList(),
    onSuggestionClick: ((CustomerCandidate) -> Unit)? = null,
) {
    val keyboard = LocalSoftwareKeyboardController.current
    // 用 TextFieldValue 以便控制光标与选区
    var tv by remember {
        // Keyed to nothing, so this is built once per field; later changes to value only arrive
        // through the LaunchedEffect below.
        mutableStateOf(TextFieldValue(value, TextRange(value.length)))
    }
    // 外部 value 变更时同步，光标落到末尾
    LaunchedEffect(value) {
        // Skipped when the text already matches, so that echoing our own uppercased edit back
        // through value does not reset the cursor or the selection to the end.
        if (tv.text != value) {
            tv = TextFieldValue(value, TextRange(value.length))
        }
    }
    val focusRequester = remember { FocusRequester() }
    // Highlighting changes the border colour, the background and the border width, from 1dp to
    // 2dp, together.
    val borderColor = if (highlighted) TjpzRed else MaterialTheme.colorScheme.outline
    val bg = if (highlighted) LockRed else Color.White
    val borderWidth = if (highlighted) 2.dp else 1.dp
    // 当前字段的外层容器：激活红底 / 白底切换
    val fieldModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = ScanFieldSpec.minRowHeight)
        .border(borderWidth, borderColor, RoundedCornerShape(8.dp))
        .background(bg, RoundedCornerShape(8.dp))
        .padding(horizontal = 10.dp, vertical = ScanFieldSpec.outerPaddingV)
    Column(modifier = fieldModifier) {
        // 输入行（输入框 + 扫码按钮）
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Input is uppercased with Locale.ROOT so the result does not depend on the device
            // language. The uppercased text goes both to local state and to the caller, which
            // keeps the two equal for the sync check above.
            OutlinedTextField(
                value = tv,
                onValueChange = {
                    val up = it.text.uppercase(Locale.ROOT)
                    tv = it.copy(text = up)
                    onValueChange(up)
                },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = ScanFieldSpec.minFieldHeight)
                    .focusRequester(focusRequester)
                    .onFocusChanged { f ->
                        if (f.isFocused) {
                            // Runs before the select-all, on every focus gain, including the
                            // refocus that follows Done.
                            onFocus?.invoke()
                            // 聚焦时全选文字
                            if (tv.text.isNotEmpty()) {
                                // Selecting everything on focus means the next scan or keystroke
                                // replaces the old code instead of appending to it. An empty field
                                // has nothing to select.
                                tv = tv.copy(selection = TextRange(0, tv.text.length))
                            }
                        }
                    },
                // 统一字号：激活时加大并加粗
                textStyle = TextStyle(
                    fontSize = if (highlighted) ScanFieldSpec.textSizeHighlight else ScanFieldSpec.textSizeNormal,
                    fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Normal,
                ),
                label = { Text(label) },
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    onDone?.invoke(tv.text)
                    // 回车后全选
                    tv = tv.copy(selection = TextRange(0, tv.text.length))
                    focusRequester.requestFocus()
                    keyboard?.hide()
                }),
                singleLine = true,
            )
            // The scan button and its spacer appear only when a handler is given; otherwise the
            // text field takes the whole row.
            if (onScan != null) {
                Spacer(Modifier.width(8.dp))
                IconButton(onClick = onScan) {
                    Icon(
                        Icons.Filled.QrCodeScanner,
                        contentDescription = "扫码",
                        modifier = Modifier.size(26.dp),
                        tint = if (highlighted) TjpzRed else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        // 建议列表：有候选 + 回调时渲染，最多 5 条
        if (suggestions.isNotEmpty() && onSuggestionClick != null) {
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 4.dp),
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
            )
            // Only the first five candidates are shown, and the rest are ignored. For example,
            // eight candidates render five rows.
            suggestions.take(5).forEach { s ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The keyboard is hidden before the callback runs, so it is already
                            // closing when the parent reacts to the choice.
                            keyboard?.hide()
                            onSuggestionClick(s)
                        }
                        .padding(horizontal = 4.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        s.code,
                        color = TjpzRed,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The alias appears in parentheses only when the match came through an alias.
                    if (s.matchedAlias != null) {
                        Text(
                            "(${s.matchedAlias})",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // 客户编码对应的附注：用 CustomerEnCode 生成灰字
                    val enCode = CustomerEnCode.of(s.code)
                    // A blank annotation adds neither the spacer nor the grey text, so the row
                    // ends right after the code or alias.
                    if (enCode.isNotBlank()) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            enCode,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/** 卡片：标题 + 可锁定编辑区，锁定变亮 */
@Composable
private fun LockingCard(
    title: String,
    locked: Boolean,
    onToggleLock: () -> Unit,
    canLock: Boolean = true,
    body: @Composable () -> Unit,
) {
    // When locked, the border and the background both animate to LockRed, so the border blends
    // into the card; unlocked, the outline stands out against the surface.
    val borderColor by animateColorAsState(
        if (locked) LockRed else MaterialTheme.colorScheme.outline,
        label = "card-border",
    )
    val bg by animateColorAsState(
        if (locked) LockRed else MaterialTheme.colorScheme.surface,
        label = "card-bg",
    )
    androidx.compose.material3.Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(2.dp, borderColor, RoundedCornerShape(10.dp)),
        colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = bg),
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // canLock both disables the button and guards the click, so onToggleLock never
                // runs while canLock is false.
                IconButton(onClick = { if (canLock) onToggleLock() }, enabled = canLock) {
                    // A white tint keeps the lock icon visible on the red locked background.
                    Icon(
                        if (locked) Icons.Filled.Lock else Icons.Filled.LockOpen,
                        contentDescription = if (locked) "锁定中" else "非锁定",
                        tint = if (locked) Color.White else MaterialTheme.colorScheme.outline,
                    )
                }
            }
            body()
        }
    }
}
