package com.talbelix.tjpz.ui.records

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun BizRecordCardBody(row: BizRecordRow, docType: String) {
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                buildString {
                    // The title prefers the box number, then the document number, then a
                    // placeholder. Only null falls through, so a blank box number shows as empty
                    // text.
                    append(row.pkg.boxNo ?: row.pkg.docNo ?: "（无单号）")
                    if (!row.pkg.customerCode.isNullOrBlank()) append("  ·  客户 ${row.pkg.customerCode}")
                },
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
            BizStatusBadge(row.pkg.status)
        }
        // The document number gets its own line whenever it is non-blank, even when it already
        // appears in the title.
        if (!row.pkg.docNo.isNullOrBlank()) {
            Spacer(Modifier.height(2.dp))
            Text(
                "单据 ${row.pkg.docNo}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            buildString {
                append("SKU ${row.itemCount} · 照片 ${row.photoCount}")
                append(" · 视频 ${row.videoCount}")
                append(" · 库位 ${row.pkg.locationCode ?: "—"} · ")
                append(fmt(row.pkg.updatedAt))
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The size and weight line shows only for "fba" records with a non-blank size or any
        // weight. Whichever value is missing prints "—".
        if (docType == "fba" && (!row.pkg.sizeIn.isNullOrBlank() || row.pkg.weightLbs != null)) {
            Spacer(Modifier.height(2.dp))
            Text(
                "尺寸 ${row.pkg.sizeIn?.takeIf { it.isNotBlank() } ?: "—"} in · 重量 ${row.pkg.weightLbs?.let { fmtNum(it) } ?: "—"} Lbs",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
