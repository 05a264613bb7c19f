/*
 * Shows the local business records for one document type and lets a tap on a row open an action
 * menu. The view model owns the rows, the title, the id waiting for delete confirmation, the copy
 * target and the copy error, and exposes each as a flow. The screen only observes these flows and
 * passes user choices back through the request, confirm and dismiss calls. Three dialogs sit on
 * top of the list: the row menu, which lives in local state, the delete confirmation, which
 * appears while pendingDelete is non-null, and the FBA-only copy dialog, which appears while
 * copyTarget is non-null. Private helpers turn status codes into labels and badge colors and
 * format weights.
 */
package com.talbelix.tjpz.ui.records

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.talbelix.tjpz.ui.common.OverlayDialog
import com.talbelix.tjpz.ui.theme.TjpzMuted
import com.talbelix.tjpz.ui.theme.TjpzRed

/**
 * 业务记录列表：列出各箱并带 SKU / 照片 / 视频数。
 *
 * 点行弹出操作面板：
 *  · FBA："复制"以该箱为模板，生成其后的连续箱号直到结束箱号；或"删除"；
 *  · 其余类型仅支持删除。
 */
@Composable
fun BizRecordsScreen(
    docType: String,
    onBack: () -> Unit,
    viewModel: BizRecordsViewModel = viewModel(),
) {
    // Each collectAsState recomposes the screen when its flow emits, so the delete and copy
    // dialogs below appear and disappear only as pendingDelete and copyTarget change between null
    // and non-null.
    val rows by viewModel.rows.collectAsState()
    val title by viewModel.title.collectAsState()
    val pendingDelete by viewModel.pendingDelete.collectAsState()
    val copyTarget by viewModel.copyTarget.collectAsState()
    val copyError by viewModel.copyError.collectAsState()
    // Exact, case-sensitive match: only "fba" enables the copy button and the copy hint.
    val isFba = docType == "fba"

    // menuRow 非 null 表示点击到的那一行，弹出操作菜单；dismiss 置 null 关闭。
    val menuRow = remember { mutableStateOf<BizRecordRow?>(null) }

    // Keying the effect on docType makes the load run once when the screen enters composition, and
    // again only if docType changes, not on every recomposition.
    LaunchedEffect(docType) { viewModel.load(docType) }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                // ifBlank shows "记录" while the title is empty or whitespace, for example before
                // load has filled it.
                Text(title.ifBlank { "记录" }, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.weight(1f))
                // The tap hint appears only when there is at least one row to tap.
                if (rows.isNotEmpty()) Text(
                    if (isFba) "点行可复制 / 删除" else "点行可删除",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            if (rows.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("暂无记录", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keys use the package id so each item keeps its identity when rows reloads,
                    // for example after a delete or a copy. LazyColumn rejects duplicate keys, so
                    // the ids in rows must be unique.
                    items(rows.size, key = { rows[it].pkg.id }) { idx ->
                        val row = rows[idx]
                        val p = row.pkg
                        // A tap stores this row snapshot in menuRow, which opens the action menu
                        // below. The menu shows the values the row had at the moment of the tap.
                        Card(
                            Modifier.fillMaxWidth().clickable { menuRow.value = row },
                            colors = CardDefaults.cardColors(containerColor = Color.White),
                            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                        ) {
                            Column(Modifier.padding(10.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Falls back from boxNo to docNo to a placeholder. The elvis
                                    // operator checks only for null, so a blank but non-null boxNo
                                    // is shown as an empty heading.
                                    Text(p.boxNo ?: p.docNo ?: "（无单号）", fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                                    BizStatusBadge(p.status)
                                }
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    "SKU ${row.itemCount} · 照片 ${row.photoCount} · 视频 ${row.videoCount}",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // 点行操作面板：复制 / 删除 / 取消（仅 FBA 才显示"复制"）。
    menuRow.value?.let { row ->
        OverlayDialog(
            onDismiss = { menuRow.value = null },
            title = { Text("操作") },
            body = {
                Column {
                    Text(row.pkg.boxNo ?: row.pkg.docNo ?: "（无单号）", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "SKU ${row.itemCount} · 照片 ${row.photoCount} · 视频 ${row.videoCount} · ${statusLabel(row.pkg.status)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            footer = {
                Column(horizontalAlignment = Alignment.End) {
                    // Each button first clears menuRow, so the menu closes before the view model
                    // is called. Any follow-up dialog below appears only once copyTarget or
                    // pendingDelete becomes non-null.
                    if (isFba) TextButton(onClick = { menuRow.value = null; viewModel.requestCopy(row) }) { Text("复制（连续箱号）") }
                    TextButton(onClick = { menuRow.value = null; viewModel.requestDelete(row.pkg.id) }) { Text("删除") }
                    TextButton(onClick = { menuRow.value = null }) { Text("取消") }
                }
            },
        )
    }

    // 删除确认。
    pendingDelete?.let { id ->
        OverlayDialog(
            onDismiss = { viewModel.dismissDelete() },
            title = { Text("删除记录") },
            body = { Text("只删从未同步到云的本地记录。") },
            footer = {
             TextButton(onClick = { viewModel.dismissDelete() }) { Text("取消") }
             Button(onClick = { viewModel.confirmDelete(id) }, colors = ButtonDefaults.buttonColors(containerColor = TjpzRed)) { Text("删除") }
            },
        )
    }

    // 复制（仅 FBA）—— 输入结束箱号，生成该箱之后直到结束箱号的连续箱号。
    copyTarget?.let { row ->
        val bizId = row.pkg.id
        // Because remember is keyed on bizId, the input resets to empty when a different record
        // becomes the copy target. While the dialog stays open for the same record, the typed text
        // survives recomposition.
        val endBox = remember(bizId) { mutableStateOf("") }
        OverlayDialog(
            onDismiss = { viewModel.dismissCopy() },
            title = { Text("复制（连续箱号）") },
            body = {
                Column {
                    Text(
                        "以 ${row.pkg.boxNo ?: "（无箱号）"} 为模板，生成其后的连续箱号直到结束箱号（末箱自动标记为「结束箱号」）。",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(6.dp))
                    // A blank or null sizeIn and a null weight both show a dash. The weight goes
                    // through fmtNum, so 23.0 prints as "23" and 23.5 as "23.5".
                    Text(
                        "单号 ${row.pkg.docNo ?: "—"} · 箱内 ${row.itemCount} 种 SKU · 尺寸 ${row.pkg.sizeIn?.takeIf { it.isNotBlank() } ?: "—"} · 重量 ${row.pkg.weightLbs?.let { fmtNum(it) } ?: "—"} Lbs",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(Modifier.height(2.dp))
                    Text("复制内容 = FBA 单号 + 箱内明细 + 尺寸 + 重量；不含照片/视频。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = endBox.value, onValueChange = { endBox.value = it },
                        label = { Text("结束箱号") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                        isError = copyError != null,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    )
                    copyError?.let {
                        Spacer(Modifier.height(6.dp))
                        Text(it, color = TjpzRed, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                    }
                }
            },
            footer = {
             TextButton(onClick = { viewModel.dismissCopy() }) { Text("取消") }
             Button(onClick = { viewModel.confirmCopy(row.pkg.id, endBox.value) }, colors = ButtonDefaults.buttonColors(containerColor = TjpzRed)) { Text("生成并复制") }
            },
        )
    }
}

/**
 * Maps the three known status codes to labels and passes any other code through unchanged.
 * BizStatusBadge repeats this mapping with colors, so a new status has to be added in both places.
 */
private fun statusLabel(status: String) = when (status) {
    "QUEUED" -> "待上传"
    "SYNCED" -> "已同步"
    "DRAFT" -> "草稿"
    else -> status
}

// 整数值输出不带小数点（23.0 → "23"），其余原样（23.5 → "23.5"）。
private fun fmtNum(v: Double): String = if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()

@Composable
private fun BizStatusBadge(status: String) {
    // Unknown statuses show the raw code in the muted color.
    val (label, color) = when (status) {
        "QUEUED" -> "待上传" to Color(0xFFF59E0B)
        "SYNCED" -> "已同步" to Color(0xFF1A7F37)
        "DRAFT" -> "草稿" to TjpzMuted
        else -> status to TjpzMuted
    }
    // The background is the label color at 12% alpha, so the tint always matches the text color.
    Surface(shape = MaterialTheme.shapes.small, color = color.copy(alpha = 0.12f)) {
        Text(label, Modifier.padding(horizontal = 8.dp, vertical = 2.dp), color = color, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Builds a fuller card body. It has a heading with an optional customer code, a document line, a
 * counts line with location and update time, and a size and weight line for "fba" only.
 */
@Composable
private fun BizRecordCardBody(row: BizRecordRow, docType: String) {
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                buildString {
                    append(row.pkg.boxNo ?: row.pkg.docNo ?: "（无单号）")
                    // isNullOrBlank skips both a null customer code and a whitespace-only one, so
                    // no empty "客户" suffix appears.
                    if (!row.pkg.customerCode.isNullOrBlank()) append("  ·  客户 ${row.pkg.customerCode}")
                },
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
            BizStatusBadge(row.pkg.status)
        }
        // The document line appears only when docNo has visible text; null and blank values hide
        // it together with its spacer.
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
                // The counts line joins its parts with " · ". The separator before the update time
                // is appended on the location line, so the time comes last.
                append("SKU ${row.itemCount} · 照片 ${row.photoCount}")
                append(" · 视频 ${row.videoCount}")
                append(" · 库位 ${row.pkg.locationCode ?: "—"} · ")
                append(fmt(row.pkg.updatedAt))
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The size and weight line appears only for "fba" records that have a non-blank size or a
        // non-null weight. The missing one shows a dash; for example, size "12x10x8" with no
        // weight prints "尺寸 12x10x8 in · 重量 — Lbs".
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
