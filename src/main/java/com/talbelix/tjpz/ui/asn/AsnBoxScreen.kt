/*
 * Shows the box-label inbound flow: the location, tracking number and box label are entered or
 * scanned, then the box's item rows and media are shown and edited. The screen reads everything
 * from viewModel.state and sends each user action straight to an AsnBoxViewModel method. One
 * activity-result launcher serves both code scans and photo or video capture. launchScan stores a
 * BoxScanTarget before launching, and onCameraResult reads it to choose which view-model commit
 * gets the scanned text. Every way off the screen goes through requestLeave, which asks for
 * confirmation only when hasDraftContent is true and otherwise calls leaveAndClear at once.
 */
package com.talbelix.tjpz.ui.asn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.talbelix.tjpz.domain.TrackingRuleEngine
import com.talbelix.tjpz.ui.camera.CameraActivity
import com.talbelix.tjpz.ui.common.LanLinkBadge
import com.talbelix.tjpz.ui.common.LeaveConfirmDialog
import com.talbelix.tjpz.ui.common.OverlayDialog
import com.talbelix.tjpz.ui.common.ScanBottomBar
import com.talbelix.tjpz.ui.common.ScanField
import com.talbelix.tjpz.ui.common.SoundFx
import com.talbelix.tjpz.ui.common.StateBadge
import com.talbelix.tjpz.ui.theme.TjpzLine
import com.talbelix.tjpz.ui.theme.TjpzMuted
import com.talbelix.tjpz.ui.theme.TjpzRed
import com.talbelix.tjpz.ui.theme.TjpzSurface
import java.io.File

/**
 * Each column constant is used twice: as the column's layout weight against the SKU column's 166,
 * and as its minimum width in dp.
 */
private const val COL_QTY = 56
private const val COL_LOC = 86

/**
 * 箱唛流程主屏：库位 → 快递单号 → 箱唛依次采集；有箱时展示箱内明细与照片，
 * 底部栏提供记录、放弃、拍照与完成。
 */
@Composable
fun AsnBoxScreen(
    onBack: () -> Unit,
    onOpenRecords: () -> Unit,
    viewModel: AsnBoxViewModel = viewModel(),
) {
    // Every field and banner below is drawn from this snapshot, so a new state from the view model
    // redraws the whole screen.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // Holds the navigation action that is waiting for confirmation. The leave dialog is visible
    // exactly while this is non-null.
    var pendingLeave by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Keyed on viewModel so the same lambda survives recomposition. With draft content it only
    // parks the action for the dialog; otherwise leaveAndClear runs the action itself.
    val requestLeave: (() -> Unit) -> Unit = remember(viewModel) {
        { perform ->
            if (viewModel.hasDraftContent()) pendingLeave = perform
            else viewModel.leaveAndClear { perform() }
        }
    }
    // Always enabled, so the system back gesture takes the same confirmation path as the toolbar
    // arrow instead of popping the screen directly.
    BackHandler(enabled = true) { requestLeave(onBack) }
    // Remembers which field the next scan result fills. It is a MutableState rather than a plain
    // variable because the launcher callback runs after the camera returns and must see the value
    // set at launch time.
    val scanTarget = remember { mutableStateOf(BoxScanTarget.BOX) }
    // Holds the tapped row's index with a snapshot of that row. The index is what editItemQty and
    // editItemLocation receive, and a non-null value keeps the edit dialog in composition.
    var editRow by remember { mutableStateOf<Pair<Int, AsnBoxViewModel.ItemRow>?>(null) }
    // Holds a location scanned while the edit dialog is open; null means the dialog falls back to
    // the row's own location. It is exposed as a MutableState so onCameraResult can write it.
    val editLocState = remember { mutableStateOf<String?>(null) }
    var editLoc by editLocState
    val keyboard = LocalSoftwareKeyboardController.current
    // This single launcher handles both modes. onCameraResult separates them by whether the result
    // carries scanned text.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        onCameraResult(keyboard, context, viewModel, scanTarget, editLocState, result)
    }
    // Each scan button passes its own target, so the same launcher can refill whichever field
    // started the scan.
    val openScan: (BoxScanTarget) -> Unit = { t -> launchScan(cameraLauncher, context, scanTarget, t) }
    // 箱内拍照 / 录像
    val openCapture: () -> Unit = { launchCapture(cameraLauncher, context) }

    // Keyed on the message text, so it reruns only when the text changes. An error sound and a
    // long toast play, then consumeNotice hands the message back to the view model.
    LaunchedEffect(state.notice) { state.notice?.let { SoundFx.playError(it); Toast.makeText(context, it, Toast.LENGTH_LONG).show(); viewModel.consumeNotice() } }
    // Same pattern as the notice effect, but with the success sound and a short toast.
    LaunchedEffect(state.toast) { state.toast?.let { SoundFx.playOk(it); Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); viewModel.consumeToast() } }

    // The outer Box lets the leave dialog and the edit dialog, declared after the Column, draw on
    // top of the whole screen.
    Box(Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // ── 顶固定区 ─────────────────────────────────────────
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { requestLeave(onBack) }) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
            Text("箱唛流程", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.weight(1f))
            // The count of completed boxes is shown only once at least one exists.
            if (state.doneCount > 0) {
                Text("已上 ${state.doneCount}", color = Color(0xFF1A7F37), style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.width(6.dp))
            }
            if (state.busy) Text("处理中…", color = TjpzMuted, style = MaterialTheme.typography.labelSmall)
            // canRetry is read from the view model itself, not from the collected state.
            if (viewModel.canRetry) TextButton(onClick = { viewModel.retry() }) { Text("重试") }
            Spacer(Modifier.width(6.dp))
            LanLinkBadge()
        }
        HorizontalDivider(color = TjpzLine)
        // Unlike the one-shot toasts, this banner stays on screen for as long as transientNotice
        // is non-blank.
        if (!state.transientNotice.isNullOrBlank()) {
            Column(
                Modifier.fillMaxWidth().background(Color(0xFFFFEBEE))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("⚠️ ${state.transientNotice}", color = TjpzRed, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
        // This banner only signals that the view model's autoCompleteOnBoxScan flag is on; it has
        // no controls.
        if (state.autoCompleteOnBoxScan) {
            Row(
                Modifier.fillMaxWidth().background(Color(0xFFFFF3E0)).padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("🔔 箱唛变更自动触发完成状态", color = Color(0xFFB26A00), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Middle Scrollable Area
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // ① 库位输入
            val locHint = if (state.defaultLocation.isBlank()) "库位（默认不变）" else "库位（当前默认 ${state.defaultLocation}）"
            // The location field is editable while no default location is set, and between boxes,
            // so the next box can go to another location.
            ScanField(locHint, state.locationInput, viewModel::setLocationInput,
                viewModel::commitLocation, enabled = state.defaultLocation.isBlank() || !state.hasBox,
                onScan = { openScan(BoxScanTarget.LOCATION) })

            // ② 快递单号（可扫码获取，可锁定）
            val trackLabel = if (state.trackingNo.isNotBlank()) "快递单号（${state.trackingNo}）" else "快递单号（可锁定）"
            // Typing is disabled while the number is locked. The label echoes the committed
            // trackingNo, not the text being typed.
            ScanField(label = trackLabel, value = state.trackingInput, onValueChange = viewModel::setTrackingInput,
                onCommit = viewModel::commitTracking, enabled = !state.trackingLocked,
                onScan = { openScan(BoxScanTarget.TRACKING) },
                trailing = {
                    IconButton(onClick = { viewModel.toggleTrackingLock() }) {
                        // The padlock glyph shows the current lock state, and tapping it calls
                        // toggleTrackingLock.
                        Text(if (state.trackingLocked) "🔒" else "🔓")
                    }
                })

            // ③ 箱唛 RV（支持混合扫）；未扫箱时细灰边框，已扫箱时红色粗边框。
            val boxBorder = if (state.hasBox) TjpzRed else TjpzLine
            // Accepts input only while no box is open, so one box is handled at a time.
            // commitBoxOrTracking receives the text so one field can take either kind of code.
            ScanField("箱唛RV…（支持混合扫）", state.boxInput,
                viewModel::setBoxInput, viewModel::commitBoxOrTracking,
                enabled = !state.hasBox, onScan = { openScan(BoxScanTarget.BOX) })

            // 箱唛卡片：箱号、状态与箱内明细。
            Surface(
                Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = TjpzSurface,
                border = BorderStroke(if (state.hasBox) 2.dp else 1.dp, boxBorder),
            ) {
                // The card's border also changes once a box is open: it goes from 1 dp in the line
                // color to 2 dp in red.
                Column(Modifier.padding(14.dp)) {
                    // 标题行：箱号 + 完成状态 badge + 右侧摘要。
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Falls back to the "not scanned" label when boxNo is blank.
                        Text(state.boxNo.takeIf { it.isNotBlank() } ?: "未扫箱唛", fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.width(8.dp))
                        // The badge text and color come from the same boxState string via the two
                        // mapping functions at the end of this document.
                        StateBadge(scanStateLabel(state.boxState), scanStateColor(state.boxState))
                        Spacer(Modifier.weight(1f))
                        if (state.hasBox) {
                            Text("${state.effectiveItems.size} 行", color = TjpzMuted, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    if (state.docNo.isNotBlank()) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "入库单 ${state.docNo}" + (state.customerCode.takeIf { it.isNotBlank() }?.let { " · 客户 $it" } ?: "") +
                                (state.wmsStatus.takeIf { it.isNotBlank() }?.let { " · WMS $it" } ?: ""),
                            color = TjpzMuted, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // A holder equal to this device's own name is dropped, so the warning appears
                    // only when another device holds the box.
                    val holder = state.heldBy?.takeIf { it != viewModel.deviceName }
                    if (holder != null) {
                        Spacer(Modifier.height(2.dp))
                        Text("占用者 $holder（他人正在处理该箱）", color = Color(0xFFF59E0B), style = MaterialTheme.typography.labelSmall)
                    }

                    // There are three cases: a box with rows shows the table, a box with no rows
                    // shows only the SKU input, and no box shows neither.
                    if (state.items.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        // 箱内明细表头；点行可修改数量/库位（数量 0 = 删除该行）。
                        Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The SKU column has no minimum width, so on a narrow screen it gives
                            // way first. For example, the weights total 308, so the SKU column
                            // gets 166/308, about 54% of the width, when the minimums are not
                            // binding.
                            Text("SKU", Modifier.weight(166f), color = TjpzMuted, style = MaterialTheme.typography.labelSmall)
                            Text("数量", Modifier.weight(COL_QTY.toFloat()).widthIn(min = COL_QTY.dp), color = TjpzMuted, style = MaterialTheme.typography.labelSmall)
                            Text("库位", Modifier.weight(COL_LOC.toFloat()).widthIn(min = COL_LOC.dp), color = TjpzMuted, style = MaterialTheme.typography.labelSmall)
                        }
                        HorizontalDivider(color = TjpzLine)
                        // The list index is captured for editing, because the view model edits
                        // rows by position. A row with qty at or below zero counts as dead.
                        state.items.forEachIndexed { index, row ->
                            val dead = row.qty <= 0
                            Row(
                                Modifier.fillMaxWidth().clickable { editRow = index to row }
                                    .padding(vertical = 7.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(166f)) {
                                    Text(row.sku, fontWeight = if (row.isAdded) FontWeight.Bold else FontWeight.Normal,
                                        style = MaterialTheme.typography.bodyMedium)
                                    // Builds the row's subtitle from flags. For example, a row
                                    // with expectedQty 5, isAdded true, differs true and qty 3
                                    // reads "箱唛预期 5 · 追加 · 与箱唛不一致". With qty 0, the mismatch note
                                    // is replaced by the deletion note.
                                    val sub = buildString {
                                        append("箱唛预期 ${row.expectedQty}")
                                        if (row.isAdded) append(" · 追加")
                                        if (row.differs && !dead) append(" · 与箱唛不一致")
                                        if (dead) append(" · 将删除该行")
                                    }
                                    // The color priority mirrors the text: dead is red, otherwise
                                    // a mismatch gets the warning color, and everything else is
                                    // muted.
                                    Text(sub, color = if (dead) TjpzRed else if (row.differs) Color(0xFFF59E0B) else TjpzMuted,
                                        style = MaterialTheme.typography.labelSmall)
                                }
                                // A dead row shows a deletion marker instead of its quantity,
                                // matching the rule that a quantity of 0 deletes the row.
                                Text(if (dead) "0（删）" else row.qty.toString(), Modifier.weight(COL_QTY.toFloat()).widthIn(min = COL_QTY.dp),
                                    color = if (dead) TjpzRed else MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.bodyMedium)
                                // A blank location is shown as a dash and drawn muted instead of
                                // in the assigned-location color.
                                val locText = row.locationCode.takeIf { it.isNotBlank() } ?: "—"
                                Text(locText, Modifier.weight(COL_LOC.toFloat()).widthIn(min = COL_LOC.dp),
                                    color = if (row.locationCode.isNotBlank()) Color(0xFF1A7F37) else TjpzMuted,
                                    style = MaterialTheme.typography.bodySmall)
                            }
                            HorizontalDivider(color = TjpzLine.copy(alpha = 0.5f))
                        }
                        Spacer(Modifier.height(8.dp))
                        // The label shows the default location that new rows will take. With no
                        // default set, the label simply ends with an empty value.
                        ScanField(label = "＋ SKU行（带库位 ${state.defaultLocation}）",
                            value = state.skuInput, onValueChange = viewModel::setSkuInput, onCommit = viewModel::appendSku,
                            onScan = { openScan(BoxScanTarget.SKU) })
                        Text("点任意行可改数量 / 库位；数量改为 0 = 删除该行。", color = TjpzMuted,
                            style = MaterialTheme.typography.labelSmall)
                    } else if (state.hasBox) {
                        // 有箱但箱内明细为空：改用 SKU 行现场采集。
                        Spacer(Modifier.height(8.dp))
                        // This is the same SKU input as the filled-table case. It is offered when
                        // an open box has no rows, so items are collected on the spot.
                        Text("该箱箱内明细为空（WMS 未同步明细）→ 用下方「＋ SKU行」现场采集（同 SKU 追扫恒新加行，逐行设库位）。",
                            color = TjpzMuted, style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(8.dp))
                        ScanField(label = "＋ SKU行（带库位 ${state.defaultLocation}）", value = state.skuInput,
                            onValueChange = viewModel::setSkuInput, onCommit = viewModel::appendSku,
                            onScan = { openScan(BoxScanTarget.SKU) })
                    }
                }
            }

            // 箱内照片 / 视频列表（仅有箱时显示）。
            if (state.hasBox) {
                // This media card appears only when a box is open.
                Surface(
                    Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = TjpzSurface,
                    border = BorderStroke(1.dp, TjpzLine),
                ) {
                    Column(Modifier.padding(14.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("箱内照片 / 视频", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                            Spacer(Modifier.weight(1f))
                            Text("${state.media.size} 项", color = TjpzMuted, style = MaterialTheme.typography.labelSmall)
                        }
                        if (state.media.isEmpty()) {
                            Spacer(Modifier.height(6.dp))
                            Text("点底部红色相机按钮拍照 / 录像；照片按箱级绑定到当前箱唛。",
                                color = TjpzMuted, style = MaterialTheme.typography.bodySmall)
                        } else {
                            // Each media entry gets a thumbnail loaded from its local file path, a
                            // type label and a delete button keyed by the entry's id.
                            for (m in state.media) {
                                Row(
                                    Modifier.fillMaxWidth().padding(vertical = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    AsyncImage(
                                        model = File(m.filePath),
                                        contentDescription = "缩略图",
                                        modifier = Modifier.size(64.dp).background(Color.LightGray, RoundedCornerShape(6.dp)),
                                        contentScale = ContentScale.Crop,
                                    )
                                    Spacer(Modifier.width(10.dp))
                                    // Any type other than "VIDEO" is labelled as a photo. The
                                    // duration uses integer division, so 2500 ms shows as 2s and a
                                    // missing duration shows as 0s.
                                    val mediaText = if (m.type == "VIDEO") "🎬 视频 ${(m.durationMs ?: 0L) / 1000}s" else "📷 照片"
                                    Text(mediaText, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                                    IconButton(onClick = { viewModel.removeMedia(m.id) }) {
                                        Icon(Icons.Filled.Delete, contentDescription = "删除")
                                    }
                                }
                                HorizontalDivider(color = TjpzLine.copy(alpha = 0.5f))
                            }
                        }
                    }
                }
            }
        }

        // Fixed Bottom Bar
        ScanBottomBar(
            { requestLeave(onOpenRecords) },
            { viewModel.discard() },
            openCapture,
            { viewModel.commit() },
            doneText = "完 成",
        )
    }
    // On confirm, the parked action is copied and the field cleared first, so the dialog closes
    // before leaveAndClear runs the action. On dismiss, the action is dropped and the screen
    // stays.
    LeaveConfirmDialog(
        pendingLeave != null,
        {
            val perform = pendingLeave
            pendingLeave = null
            if (perform != null) viewModel.leaveAndClear { perform() }
        },
        { pendingLeave = null },
    )
    // 点行后的编辑弹窗（数量/库位；数量 0 = 删除该行）。
    editRow?.let { (idx, row) ->
            EditItemDialog(
                row = row,
                locValue = editLoc ?: row.locationCode,
                onLocChange = { editLoc = it },
                onScanLocation = { openScan(BoxScanTarget.DIALOG_LOCATION) },
                onDismiss = { editRow = null; editLoc = null },
                onSaveQty = { q -> viewModel.editItemQty(idx, q); editRow = null; editLoc = null },
                onSaveLoc = { loc -> viewModel.editItemLocation(idx, loc); editRow = null; editLoc = null },
            )
        }
    }
}

// Helpers for AsnBoxScreen: they handle camera results, camera launches and leaving the screen.

internal fun onCameraResult(
    keyboardController: SoftwareKeyboardController?,
    context: Context,
    viewModel: AsnBoxViewModel,
    scanTarget: MutableState<BoxScanTarget>,
    editLoc: MutableState<String?>,
    res: ActivityResult
) {
    // Hides the keyboard on every return from the camera, including cancelled or failed ones.
    keyboardController?.hide()
    // Cancelled results and results without data change nothing, including the stored scan target.
    if (res.resultCode != Activity.RESULT_OK) return
    val data = res.data ?: return
    // A corrupt-media flag only produces a toast; no media is added, and any scanned text is
    // ignored.
    if (data.getBooleanExtra("result_corrupt", false)) {
        Toast.makeText(context, "媒体损坏需重拍", Toast.LENGTH_SHORT).show()
        return
    }
    // The presence of result_text marks a scan result. The "__CANCEL__" text is ignored without a
    // toast.
    data.getStringExtra("result_text")?.let { text ->
        if (text == "__CANCEL__") return
        // Dispatches the scanned text by the target stored at launch time, so the same code can
        // become a location, tracking number, box label or SKU.
        when (scanTarget.value) {
            BoxScanTarget.LOCATION -> viewModel.commitLocation(text)
            BoxScanTarget.TRACKING -> viewModel.commitTracking(text)
            BoxScanTarget.BOX -> viewModel.commitBoxOrTracking(text)
            BoxScanTarget.SKU -> viewModel.appendSku(text)
            BoxScanTarget.DIALOG_LOCATION -> {
                // When normalizeLocationCode returns null, an empty string is stored rather than
                // null. The dialog then shows an empty field instead of falling back to the row's
                // location.
                editLoc.value = TrackingRuleEngine.normalizeLocationCode(text) ?: ""
            }
        }
        // Returning here keeps a scan result from also being treated as media.
        return
    }
    // The media type defaults to "PHOTO", but a missing path drops the whole result.
    val type = data.getStringExtra("result_type") ?: "PHOTO"
    val path = data.getStringExtra("result_path") ?: return
    // A duration is passed only when the extra exists, so a photo gets null and is not mistaken
    // for a zero-length video.
    val durationMs = if (data.hasExtra("result_duration")) {
        data.getLongExtra("result_duration", 0L)
    } else {
        null
    }
    val sizeBytes = data.getLongExtra("result_size", 0L)
    viewModel.addMedia(type, path, durationMs, sizeBytes)
}

/**
 * The target must be stored before launch, because onCameraResult reads it when the result comes
 * back.
 */
internal fun launchScan(
    cameraLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    scanTarget: MutableState<BoxScanTarget>,
    target: BoxScanTarget
) {
    scanTarget.value = target
    cameraLauncher.launch(
        Intent(context, CameraActivity::class.java).putExtra("mode", "scan")
    )
}

/**
 * The scan target is left untouched here. A capture result carries no result_text, so
 * onCameraResult sends it to the media path whatever the target is.
 */
internal fun launchCapture(
    cameraLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context
) {
    cameraLauncher.launch(
        Intent(context, CameraActivity::class.java).putExtra("mode", "capture")
    )
}

/**
 * Edits one row's quantity and location. qty and locTv are remembered without keys, so they are
 * rebuilt each time the dialog re-enters composition after editRow was cleared. Both save paths
 * close the dialog only because the caller's onSaveQty clears editRow.
 */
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
        // Resets the field only when the outside value really differs. Text typed by the user
        // comes back as locValue through onLocChange, and without this check every keystroke would
        // move the cursor to the end.
        if (locTv.text != locValue) {
            locTv = TextFieldValue(locValue, TextRange(locValue.length))
        }
    }
    OverlayDialog(
        onDismiss = onDismiss,
        title = { Text(row.sku, fontWeight = FontWeight.Bold, fontSize = 16.sp) },
        body = {
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "箱唛预期数量 ${row.expectedQty}",
                    color = TjpzMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Keeps only digits, so pasting "12a3" yields "123". An empty field is saved as 0,
                // which the view model treats as deleting the row.
                OutlinedTextField(
                    value = qty,
                    onValueChange = { qty = it.filter { c -> c.isDigit() } },
                    label = { Text("上架数量") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Uppercases the typed text but keeps the selection from the incoming value, so
                // the cursor does not jump while typing.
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
                                // Selects all existing text on focus, so a new entry typed or
                                // pasted over it replaces the old location instead of appending to
                                // it.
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
        footer = {
            TextButton(onClick = {
                // Clear the quantity, then close the dialog.
                onSaveQty(0)
                onDismiss()
            }) { Text("删除本条") }
            TextButton(onClick = onDismiss) { Text("取消") }
            Button(
                onClick = {
                    // Commit both fields in one tap; the location is only saved when it changed.
                    val newQty = qty.toIntOrNull() ?: 0
                    onSaveQty(newQty)
                    if (locTv.text != row.locationCode) {
                        // The location is sent only when it differs from the row's stored
                        // location, even though the quantity is always sent.
                        onSaveLoc(locTv.text)
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = TjpzRed),
            ) { Text("保存") }
        },
    )
}

/**
 * Only "committed" and "draft" have their own labels. Any other string, including an empty one,
 * shows as not scanned.
 */
internal fun scanStateLabel(state: String): String = when (state) {
    "committed" -> "已上架"
    "draft" -> "处理中"
    else -> "未扫"
}

/**
 * Uses the same keys as scanStateLabel, so a badge's color always matches its text.
 */
internal fun scanStateColor(state: String): Color = when (state) {
    "committed" -> Color(0xFF1A7F37)
    "draft" -> Color(0xFFF59E0B)
    else -> TjpzMuted
}

/** 拆箱入库的当前扫描目标（摄像头/硬件扫码按此方向回填）。 */
internal enum class BoxScanTarget {
    /**
     * In onCameraResult, LOCATION, TRACKING, BOX and SKU go to commitLocation, commitTracking,
     * commitBoxOrTracking and appendSku. DIALOG_LOCATION only fills the edit dialog's location
     * field.
     */
    LOCATION,                       // 1. 扫到达地
    TRACKING,                       // 2a. 新建单：扫面单填运单号
    BOX,                            // 2b/3. 校验第 N 箱
    SKU,                            // 第一张页录入商品
    DIALOG_LOCATION                 // 第二张页“修改运输港”
}
