/*
 * Drives the FBA packing screen: it renders FbaPackViewModel state and forwards field edits,
 * camera scans and button presses to the view model. Local remembered state holds only the scan
 * target, the open dialogs and their edit text. Every way out, whether the back arrow, system back
 * or the records button, goes through requestLeave. requestLeave asks for confirmation only when
 * hasDraftContent reports a draft, and otherwise leaves at once through leaveAndClear. Each notice
 * and each toast plays a sound, shows a toast and is then consumed.
 */
package com.talbelix.tjpz.ui.fba

import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.talbelix.tjpz.ui.camera.CameraActivity
import com.talbelix.tjpz.ui.camera.handleCameraResult
import com.talbelix.tjpz.ui.common.HeaderCaption
import com.talbelix.tjpz.ui.common.LanLinkBadge
import com.talbelix.tjpz.ui.common.LeaveConfirmDialog
import com.talbelix.tjpz.ui.common.OverlayDialog
import com.talbelix.tjpz.ui.common.ScanBottomBar
import com.talbelix.tjpz.ui.common.ScanField
import com.talbelix.tjpz.ui.common.SoundFx
import com.talbelix.tjpz.ui.common.onLongPress2s
import com.talbelix.tjpz.ui.theme.TjpzLine
import com.talbelix.tjpz.ui.theme.TjpzMuted
import com.talbelix.tjpz.ui.theme.TjpzRed
import com.talbelix.tjpz.ui.theme.TjpzSurface
import java.io.File

/**
 * FBA 装箱：FBA 单号 → 箱号 → 尺寸 / 重量 → SKU 行，照片按箱绑定；「完成」落库并同步，单号保留。
 * 长按箱号卡片 2 秒：添加结束箱号、复制连续箱号。
 */
@Composable
fun FbaPackScreen(
    onBack: () -> Unit,
    onOpenRecords: () -> Unit,
    viewModel: FbaPackViewModel = viewModel(),
) {
    // Collected state drives every view below, and each emission recomposes the screen.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // Holds the leave action waiting for confirmation; while it is non-null, LeaveConfirmDialog is
    // visible.
    var pendingLeave by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Keyed on viewModel, so the lambda is rebuilt only if the view model instance changes. With
    // draft content the action is parked for confirmation; without it, leaveAndClear runs it
    // directly.
    val requestLeave: (() -> Unit) -> Unit = remember(viewModel) {
        { perform ->
            if (viewModel.hasDraftContent()) pendingLeave = perform
            else viewModel.leaveAndClear { perform() }
        }
    }
    // Always enabled, so the system back key takes the same guarded path as the arrow button
    // instead of popping the screen.
    BackHandler(enabled = true) { requestLeave(onBack) }
    // Kept as a State object and set just before the camera launches, so the result callback reads
    // the target that started that scan: DOC commits a doc number, BOX commits a box number and
    // SKU appends a SKU.
    val scanTarget = remember { mutableStateOf(FbaScanTarget.DOC) }
    // Non-null while the quantity dialog is open; it pairs the tapped row with its index.
    val editRow = remember { mutableStateOf<Pair<Int, FbaPackViewModel.ItemRow>?>(null) }
    // Text of the quantity editor, seeded with the row's current qty when a row is tapped.
    val editQty = remember { mutableStateOf("") }
    var boxMenu by remember { mutableStateOf(false) }
    var endBoxDialog by remember { mutableStateOf(false) }
    val keyboard = LocalSoftwareKeyboardController.current
    // One launcher serves both scan and capture modes, and the soft keyboard is hidden before the
    // result is handled.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        keyboard?.hide()
        // handleCameraResult gets the context, the result, a text handler routed by scanTarget,
        // and viewModel::addMedia as a second handler.
        handleCameraResult(context, res, { text ->
            when (scanTarget.value) {
                FbaScanTarget.DOC -> viewModel.commitDocNo(text)
                FbaScanTarget.BOX -> viewModel.commitBoxNo(text)
                FbaScanTarget.SKU -> viewModel.appendSku(text)
            }
        }, viewModel::addMedia)
    }
    // Records the field to fill, then opens CameraActivity with mode scan.
    val openScan: (FbaScanTarget) -> Unit = { t ->
        scanTarget.value = t
        cameraLauncher.launch(Intent(context, CameraActivity::class.java).putExtra("mode", "scan"))
    }

    // Keyed on the notice text: a non-null notice plays the error sound, shows a long toast and is
    // consumed; when the key is null, let skips it.
    LaunchedEffect(state.notice) { state.notice?.let { SoundFx.playError(it); Toast.makeText(context, it, Toast.LENGTH_LONG).show(); viewModel.consumeNotice() } }
    // Same pattern for success messages, with the OK sound and a short toast.
    LaunchedEffect(state.toast) { state.toast?.let { SoundFx.playOk(it); Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); viewModel.consumeToast() } }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { requestLeave(onBack) }) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
            Text("FBA 装箱", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.weight(1f))
            // The packed counter appears only once doneCount is above zero.
            if (state.doneCount > 0) {
                Text("已装 ${state.doneCount}", color = Color(0xFF1A7F37), style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.width(6.dp))
            }
            if (state.busy) Text("处理中…", color = TjpzMuted, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.width(6.dp))
            LanLinkBadge()
        }
        HorizontalDivider(color = TjpzLine)
        // Weight 1f lets the form scroll while ScanBottomBar stays pinned below it.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Once hasDoc is true the label shows the committed docNo and customerCode; before
            // that it shows the FD- placeholder.
            val docLabel = if (state.hasDoc) "FBA 单号（${state.docNo} · 客户段 ${state.customerCode}）" else "FBA 单号（FD-…）"
            // Highlighting walks the operator forward: the doc field is highlighted until a doc is
            // set, then the box field until a box is set.
            ScanField(label = docLabel, value = state.docInput, onValueChange = viewModel::setDocInput,
                onCommit = viewModel::commitDocNo, highlighted = !state.hasDoc, onScan = { openScan(FbaScanTarget.DOC) })
            ScanField(label = "箱号", value = state.boxInput, onValueChange = viewModel::setBoxInput,
                onCommit = viewModel::commitBoxNo, highlighted = state.hasDoc && !state.hasBox, onScan = { openScan(FbaScanTarget.BOX) })

            // 箱号卡片：长按 2 秒弹出菜单（结束箱号 / 复制连续箱号）。
            Surface(
                Modifier.fillMaxWidth().onLongPress2s { boxMenu = true },
                shape = RoundedCornerShape(10.dp), color = TjpzSurface,
                border = BorderStroke(if (state.hasBox) 2.dp else 1.dp, if (state.hasBox) TjpzRed else TjpzLine),
            ) {
                Column(Modifier.padding(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A blank boxNo shows a placeholder instead of empty text.
                        Text(state.boxNo.ifBlank { "未扫箱号" }, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.weight(1f))
                        // The row count comes from items here, while totalQty is taken as given
                        // from state.
                        Text("${state.items.size} 行 / ${state.totalQty} 件", color = TjpzMuted, style = MaterialTheme.typography.labelSmall)
                    }
                    // The last saved box number appears only when boxBase is non-null.
                    state.boxBase?.let { Text("上次保存箱号 $it", color = TjpzMuted, style = MaterialTheme.typography.labelSmall) }
                    if (state.endBoxNo.isNotBlank()) {
                        Text("结束箱号 ${state.endBoxNo}", color = Color(0xFF1A7F37), style = MaterialTheme.typography.labelSmall)
                    }
                    Text("长按此卡片 2 秒：登记号段终点、复制连续箱号", color = TjpzMuted, style = MaterialTheme.typography.labelSmall)
                }
            }

            // No camera callback is passed for size or weight, so these two fields get no scan
            // action.
            ScanField(label = "尺寸 长-宽-高（in）", value = state.sizeInput, onValueChange = viewModel::setSizeInput,
                onCommit = viewModel::commitSize)
            // validateSize runs on every recomposition against the live input; a non-null message
            // shows in red under the field, and null shows nothing.
            viewModel.validateSize(state.sizeInput)?.let { Text(it, color = TjpzRed, style = MaterialTheme.typography.labelSmall) }
            ScanField(label = "重量（Lbs）", value = state.weightInput, onValueChange = viewModel::setWeightInput,
                onCommit = viewModel::commitWeight, keyboardType = KeyboardType.Decimal)
            // Same check for weight, whose field asks for a decimal keyboard.
            viewModel.validateWeight(state.weightInput)?.let { Text(it, color = TjpzRed, style = MaterialTheme.typography.labelSmall) }
            // Typed and camera-scanned SKUs both end in appendSku.
            ScanField(label = "SKU（同 SKU 再扫 +1）", value = state.skuInput, onValueChange = viewModel::setSkuInput,
                onCommit = viewModel::appendSku, onScan = { openScan(FbaScanTarget.SKU) })

            // SKU 行：点行改件数（0 = 删除该行）。
            state.items.forEachIndexed { idx, row ->
                Row(
                    Modifier.fillMaxWidth().clickable { editQty.value = row.qty.toString(); editRow.value = idx to row }
                        .padding(vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(row.sku, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    // A qty of zero or below shows as a red deletion marker rather than a count.
                    Text(if (row.qty <= 0) "0（删）" else "× ${row.qty}", fontWeight = FontWeight.Bold,
                        color = if (row.qty <= 0) TjpzRed else MaterialTheme.colorScheme.onSurface)
                }
                HorizontalDivider(color = TjpzLine.copy(alpha = 0.5f))
            }

            // The media list shows only after a box is set.
            if (state.hasBox) {
                Text("箱内照片 / 视频 ${state.media.size} 项", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                for (m in state.media) {
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Each entry loads a 48 dp cropped thumbnail from its local file path.
                        AsyncImage(
                            model = File(m.filePath), contentDescription = "缩略图",
                            modifier = Modifier.size(48.dp).background(Color.LightGray, RoundedCornerShape(6.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        Spacer(Modifier.width(10.dp))
                        // Duration is shown in whole seconds by integer division, with null
                        // counting as 0: 2500 ms shows 2s and 999 ms shows 0s. Any type other than
                        // VIDEO is labelled a photo.
                        val mediaText = if (m.type == "VIDEO") "🎬 视频 ${(m.durationMs ?: 0L) / 1000}s" else "📷 照片"
                        Text(mediaText, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                        // Deletion goes by media id, not by list position.
                        IconButton(onClick = { viewModel.removeMedia(m.id) }) { Icon(Icons.Filled.Delete, contentDescription = "删除") }
                    }
                }
            }
        }
        // The callbacks are positional: records (through the leave guard), discard, capture and
        // complete.
        ScanBottomBar(
            { requestLeave(onOpenRecords) },
            { viewModel.discard() },
            {
                // Capture mode leaves scanTarget unchanged, so any text this launch returns goes
                // to the field that was scanned last.
                cameraLauncher.launch(Intent(context, CameraActivity::class.java).putExtra("mode", "capture"))
            },
            { viewModel.complete() },
            doneText = "完 成",
        )
    }

    LeaveConfirmDialog(
        pendingLeave != null,
        {
            // Copy the action before clearing pendingLeave, which hides the dialog, then run it
            // through leaveAndClear.
            val perform = pendingLeave
            pendingLeave = null
            if (perform != null) viewModel.leaveAndClear { perform() }
        },
        { pendingLeave = null },
    )
    // Shown while staleBoxNo is set. The button and an outside tap both call dismissStaleBox, and
    // a missing boxBase prints a dash.
    state.staleBoxNo?.let { stale ->
        OverlayDialog(
            onDismiss = { viewModel.dismissStaleBox() },
            title = { HeaderCaption("箱号已保存过") },
            body = { Text("箱号 $stale 不晚于上次保存的箱号 ${state.boxBase ?: "—"}，可能重复装箱。") },
            footer = { Button(onClick = { viewModel.dismissStaleBox() }) { Text("清除本次箱号") } },
        )
    }
    // ItemRowQtyContent receives the index, the row and both edit states; cancel and an outside
    // tap only close the dialog.
    editRow.value?.let { (idx, row) ->
        OverlayDialog(
            onDismiss = { editRow.value = null },
            title = { HeaderCaption(row.sku) },
            body = { ItemRowQtyContent(context, viewModel, idx, row, editQty, editRow) },
            footer = { TextButton(onClick = { editRow.value = null }) { Text("取消") } },
        )
    }
    if (boxMenu) {
        OverlayDialog(
            onDismiss = { boxMenu = false },
            title = { HeaderCaption(state.boxNo.ifBlank { "箱号" }) },
            body = {
                Column {
                    // Closing the menu first means only one overlay shows at a time.
                    TextButton(onClick = { boxMenu = false; endBoxDialog = true }) { Text("添加结束箱号") }
                    // copyBoxes runs straight from the menu, with no confirmation step.
                    TextButton(onClick = { boxMenu = false; viewModel.copyBoxes() }) { Text("复制（连续箱号）") }
                }
            },
        )
    }
    if (endBoxDialog) {
        // Remembered inside the if, so it restarts from state.endBoxNo each time the dialog opens.
        // Input is uppercased as it is typed, and cancel drops it.
        var endBox by remember { mutableStateOf(state.endBoxNo) }
        // Focus is requested once per opening by the LaunchedEffect in the body.
        val endBoxFocus = remember { FocusRequester() }
        OverlayDialog(
            onDismiss = { endBoxDialog = false },
            title = { HeaderCaption("添加结束箱号") },
            body = {
                OutlinedTextField(
                    value = endBox, onValueChange = { endBox = it.uppercase() }, singleLine = true,
                    label = { Text("结束箱号（如 NYBO-0021）") },
                    modifier = Modifier.fillMaxWidth().focusRequester(endBoxFocus),
                )
                LaunchedEffect(Unit) { focusEndBoxAndShowKeyboard(endBoxFocus, keyboard) }
            },
            footer = {
                TextButton(onClick = { endBoxDialog = false }) { Text("取消") }
                Button(
                    onClick = { endBoxDialog = false; viewModel.setEndBoxNo(endBox) },
                    colors = ButtonDefaults.buttonColors(containerColor = TjpzRed),
                ) { Text("确定") }
            },
        )
    }
}
