package com.talbelix.tjpz.ui.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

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
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // Status is matched as an exact string. Only DRAFT offers discard and only QUEUED
                // offers requeue. Other statuses show no action.
                if (row.pkg.status == "DRAFT") {
                    TextButton(onClick = { viewModel.discardDraft(row.pkg.id) }) {
                    }
                }
                if (row.pkg.status == "QUEUED") {
                    TextButton(onClick = { viewModel.requeue(row.pkg.id) }) {
                    }
                }
            }
        }
    }
}
