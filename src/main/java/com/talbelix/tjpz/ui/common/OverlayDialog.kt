/*
 * Provides the shared dialog frame: OverlayDialog puts a title, a height-capped body and an
 * optional right-aligned button row into a rounded Surface inside a Compose Dialog, and
 * HeaderCaption styles the title text. Outside taps and the back key reach onDismiss through the
 * Dialog's dismiss request, so callers close the dialog by clearing their own state there.
 */
package com.talbelix.tjpz.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.talbelix.tjpz.ui.theme.TjpzText

/**
 * 统一弹窗：标题、可滚动正文、底部按钮行（右对齐）。点外部或返回键关闭。
 */
@Composable
fun OverlayDialog(
    onDismiss: () -> Unit,
    title: @Composable () -> Unit,
    body: @Composable () -> Unit,
    footer: (@Composable RowScope.() -> Unit)? = null,
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(18.dp)) {
                title()
                // Weighted without fill: measured after the footer, so a long body gets only the space left.
                Box(Modifier.weight(1f, fill = false).padding(vertical = 12.dp).heightIn(max = 520.dp)) { body() }
                // With a null footer no button row is drawn, so the dialog can close only through
                // onDismiss.
                if (footer != null) {
                    // spacedBy with Alignment.End packs the buttons at the right with 8 dp gaps,
                    // in the order the footer emits them.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                        footer()
                    }
                }
            }
        }
    }
}

/** 弹窗标题文字。 */
@Composable
fun HeaderCaption(text: String) {
    Text(text, color = TjpzText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
}
