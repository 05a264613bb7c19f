/*
 * Shows locally stored return packages as a list of cards and sends every action to
 * RecordsViewModel. The screen collects two flows: the row list and the id of the row whose menu
 * is open. Tapping a card stores that id through openRowMenu, and the dialog at the bottom appears
 * while the id matches a row. Dialog buttons clear the menu id first and then sync or delete,
 * while draft and queued cards carry their own discard and requeue buttons. The small callable
 * classes at the end each bind one view model and one row into a click handler.
 */
package com.talbelix.tjpz.ui.records

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.talbelix.tjpz.ui.common.HeaderCaption
import com.talbelix.tjpz.ui.common.OverlayDialog
import com.talbelix.tjpz.ui.common.StateBadge
import com.talbelix.tjpz.ui.theme.TjpzLine
import com.talbelix.tjpz.ui.theme.TjpzMuted
import com.talbelix.tjpz.ui.theme.TjpzRed
import com.talbelix.tjpz.ui.theme.TjpzSurface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 退件记录：本机已完成（待上传 / 已同步）的箱，点卡片可立即同步或删除。 */
@Composable
fun RecordsScreen(onBack: () -> Unit, viewModel: RecordsViewModel = viewModel()) {
    // Both values are state reads, so a new row list or menu id recomposes the list, the empty
    // hint and the dialog lookup below together.
    val rows by viewModel.rows.collectAsState()
    val menuId by viewModel.rowMenu.collectAsState()
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Text("退件记录", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { viewModel.refresh() }) { Text("刷新") }
        }
        HorizontalDivider(color = TjpzLine)
        // The hint sits above the list rather than replacing it; the LazyColumn is still laid out,
        // just with no items.
        if (rows.isEmpty()) {
            Text("暂无记录", color = TjpzMuted, modifier = Modifier.padding(20.dp))
        }
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys are package ids, so ids must be unique within rows, because Compose's lazy list
            // rejects a key used twice. Keying by id also keeps each card's state with its package
            // when rows reorder.
            items(rows, key = { it.pkg.id }, contentType = { RecordItemKey(it) }) { row ->
                Card(
                    modifier = Modifier.fillMaxWidth().clickable(onClick = RowOpenMenu(viewModel, row)),
                    colors = CardDefaults.cardColors(containerColor = TjpzSurface),
                ) {
                    // Content is declared as a ColumnScope extension inside RecordCardContent, so
                    // with() supplies the instance while the Card's column scope supplies the
                    // extension receiver.
                    with(RecordCardContent(row, viewModel)) { Content() }
                }
            }
        }
    }
    // The lookup runs against the current rows. If the menu's package has left the list, for
    // example after a refresh or delete, no dialog is drawn even though the id is still set.
    val row = rows.firstOrNull { it.pkg.id == menuId }
    if (row != null) {
        // Every footer button calls dismissRowMenu before acting. The action uses the row captured
        // here, so clearing the id first does not lose which package to sync or delete.
        OverlayDialog(
            onDismiss = viewModel::dismissRowMenu,
            title = { HeaderCaption(row.pkg.trackingNo ?: "（无单号）") },
            body = { Text("状态：${statusText(row.pkg.status)}") },
            footer = {
                TextButton(onClick = { viewModel.dismissRowMenu(); RowSyncNow(viewModel, row)() }) { Text("立即同步") }
                // 已同步的箱经服务器删除；其余只删本机记录
                if (row.pkg.status == "SYNCED") {
                    TextButton(onClick = { viewModel.dismissRowMenu(); viewModel.deleteSynced(row.pkg.id) }) { Text("删除", color = TjpzRed) }
                } else {
                    TextButton(onClick = { viewModel.dismissRowMenu(); RowDelete(viewModel, row)() }) { Text("删除", color = TjpzRed) }
                }
            },
        )
    }
}

/**
 * Unknown statuses fall through unchanged, so a status "X" is shown as "X".
 */
private fun statusText(status: String) = when (status) {
    "QUEUED" -> "待上传"
    "SYNCED" -> "已同步"
    "DRAFT" -> "草稿"
    "FAILED" -> "上传失败"
    else -> status
}

/** 状态徽标：草稿灰、待上传橙、已同步绿、失败红。 */
@Composable
private fun StatusBadge(status: String) {
    // DRAFT and any unlisted status share the muted color; only the label from statusText tells
    // them apart.
    val color = when (status) {
        "QUEUED" -> Color(0xFFF59E0B)
        "SYNCED" -> Color(0xFF1A7F37)
        "FAILED" -> TjpzRed
        else -> TjpzMuted
    }
    StateBadge(statusText(status), color)
}

/** 时间戳 → 「MM-dd HH:mm」。 */
internal fun fmt(ts: Long): String = SimpleDateFormat("MM-dd HH:mm", Locale.US).format(Date(ts))

/**
 * Holds one row and the view model so the card body can be built as a ColumnScope extension. It
 * keeps no state of its own, and a new one is made for each item composition.
 */
private class RecordCardContent(private val row: RecordRow, private val viewModel: RecordsViewModel) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title the leftover width, so the status badge stays at the
                // row's end.
                Text(
                    text = buildString {
                        // A null tracking number shows a placeholder instead of empty text.
                        append(row.pkg.trackingNo ?: "（无单号）")
                        // Customer code is appended only when non-null and not blank, so a blank
                        // code leaves just the tracking number.
                        row.pkg.customerCode?.takeIf { it.isNotBlank() }?.let { append("  ·  客户 $it") }
                    },
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                StatusBadge(row.pkg.status)
            }
            Spacer(Modifier.height(4.dp))
            // A null location shows a dash.
            Text(
                text = "SKU ${row.itemCount} · 照片 ${row.photoCount} · 视频 ${row.videoCount} · 库位 ${row.pkg.locationCode ?: "—"} · ${fmt(row.pkg.updatedAt)}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(6.dp))
            // End alignment pushes the action buttons to the card's right edge. When neither
            // button applies, the row stays empty but the 6 dp spacer above still adds height.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // Status is matched as an exact string. Only DRAFT offers discard and only QUEUED
                // offers requeue. Other statuses show no action.
                if (row.pkg.status == "DRAFT") {
                    TextButton(onClick = { viewModel.discardDraft(row.pkg.id) }) {
                        Text("放弃草稿")
                    }
                }
                if (row.pkg.status == "QUEUED") {
                    TextButton(onClick = { viewModel.requeue(row.pkg.id) }) {
                        Text("重新上传")
                    }
                }
            }
        }
    }
}

/**
 * Returns null for every key. The argument is never read.
 */
private fun RecordItemKey(key: Any?): Any? = null

/**
 * Every call forwards row.pkg.id; nothing here prevents repeat invocations.
 */
private class RowDelete(
    private val viewModel: RecordsViewModel,
    private val row: RecordRow,
) : () -> Unit {
    /**
     * The dialog reaches this only for rows whose status is not SYNCED; synced rows go to
     * deleteSynced instead.
     */
    override fun invoke() {
        viewModel.delete(row.pkg.id)
    }
}

/**
 * Callback bound to one row; reads row.pkg.id only when invoked.
 */
private class RowOpenMenu(
    private val viewModel: RecordsViewModel,
    private val row: RecordRow,
) : () -> Unit {
    /**
     * Used as the card's click handler; each composition of an item creates a new instance holding
     * that composition's row.
     */
    override fun invoke() {
        viewModel.openRowMenu(row.pkg.id)
    }
}

/**
 * Sync callback for one row; passes only the package id.
 */
private class RowSyncNow(
    private val viewModel: RecordsViewModel,
    private val row: RecordRow,
) : () -> Unit {
    /**
     * Reached only from the dialog's sync button, after the menu has already been dismissed.
     */
    override fun invoke() {
        viewModel.syncNow(row.pkg.id)
    }
}
