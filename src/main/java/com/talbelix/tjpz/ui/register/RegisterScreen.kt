/*
 * Drives the registration screen: it shows the view model's state as four scan-or-type fields
 * (customer, location, tracking number, SKU), a summary of the current package with its SKU rows
 * and media, and a set of confirmation dialogs, and it sends every edit back to the view model.
 * One camera launcher handles both barcode scans and photo/video capture. Before a field scan
 * launches, the field to fill is recorded in the view model, and a local flag instead sends a
 * row-editor scan into that editor's location box. Row edits stay in local state until they are
 * saved or deleted. The back key, the top-bar arrow and the records button all go through the view
 * model's leave check, and connection polling stays on while the screen is composed.
 */
package com.talbelix.tjpz.ui.register

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.talbelix.tjpz.data.local.LocalItemEntity
import com.talbelix.tjpz.domain.BatchBuilder
import com.talbelix.tjpz.domain.CustomerCandidate
import com.talbelix.tjpz.domain.CustomerEnCode
import com.talbelix.tjpz.domain.RepeatCustomerPolicy
import com.talbelix.tjpz.domain.TrackingRuleEngine
import com.talbelix.tjpz.ui.camera.CameraActivity
import com.talbelix.tjpz.ui.common.HeaderCaption
import com.talbelix.tjpz.ui.common.LanLinkBadge
import com.talbelix.tjpz.ui.common.LeaveConfirmDialog
import com.talbelix.tjpz.ui.common.OverlayDialog
import com.talbelix.tjpz.ui.common.ScanBottomBar
import com.talbelix.tjpz.ui.common.ScanFieldSpec
import com.talbelix.tjpz.ui.common.SoundFx
import com.talbelix.tjpz.ui.theme.LockRed
import com.talbelix.tjpz.ui.theme.TjpzLine
import com.talbelix.tjpz.ui.theme.TjpzMuted
import com.talbelix.tjpz.ui.theme.TjpzRed
import com.talbelix.tjpz.ui.theme.TjpzSurface
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay

@Composable
fun RegisterScreen(
    onOpenRecords: () -> Unit,
    onBack: () -> Unit,
    viewModel: RegisterViewModel = viewModel(),
) {
    val context = LocalContext.current
    // Every emission of the view model's state flow recomposes the whole screen, and all the
    // fields, banners and dialogs below are derived from this one snapshot.
    val state by viewModel.state.collectAsState()

    // qtyInput：弹窗内"增减数量"输入框 mutable state；qtyEditItem 为 null 时即代表弹窗关闭
    var qtyEditItem by remember { mutableStateOf<LocalItemEntity?>(null) }
    var qtyInput by remember { mutableStateOf("") }
    // Draft location for the row editor. It is seeded from the tapped row, replaced by a
    // normalized code when the row editor scans, and only reaches the view model through
    // saveEditRow.
    var editRowLocInput by remember { mutableStateOf("") }
    // true=扫行内编辑 Location 输入框; false=键盘输入
    val scanForEditRowState = remember { mutableStateOf(false) }
    // The delegated var is read and written inside this screen, while the MutableState object
    // itself goes to registerScanButton, so that button and the camera callback share one flag.
    var scanForEditRow by scanForEditRowState

    // 相机结果处理
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The result intent can be null even on RESULT_OK, so every read below uses a safe
            // call.
            val data = result.data
            // The corrupt flag is checked on its own, so a result can both report a damaged file
            // and still carry a barcode or a path.
            if (data?.getBooleanExtra("result_corrupt", false) == true) viewModel.notifyMediaCorrupt()
            // A result text equal to "__CANCEL__" is handled exactly like a missing one, so
            // neither the field nor the row editor receives it.
            val barcode = data?.getStringExtra("result_text")?.takeUnless { it == "__CANCEL__" }
            val path = data?.getStringExtra("result_path")
            // Scan and capture share one launcher, so each extra is applied only when present. A
            // scan started from the row editor fills its location box instead.
            if (barcode != null && scanForEditRow) editRowLocInput = TrackingRuleEngine.normalizeLocationCode(barcode).orEmpty()
            else if (barcode != null) viewModel.onBarcodeScanned(barcode)
            // A missing duration extra becomes null rather than 0, so the view model can tell "no
            // duration" from a zero-length clip. The type defaults to PHOTO and the size to 0 when
            // those extras are absent.
            if (path != null) viewModel.addMedia(
                data.getStringExtra("result_type") ?: "PHOTO", path,
                if (data.hasExtra("result_duration")) data.getLongExtra("result_duration", 0L) else null,
                data.getLongExtra("result_size", 0L),
            )
        }
        scanForEditRow = false
        // This runs on every result, cancelled ones included, so a later result never lands on a
        // stale target: the default target takes over again.
        viewModel.setScanTarget(ScanTarget.TRACKING)
    }

    // 打开相机扫码，结果写入指定目标
    val onScanTarget = remember(viewModel, cameraLauncher, context) {
        { target: ScanTarget ->
            viewModel.setScanTarget(target)
            // The "scan" mode extra tells CameraActivity to return a barcode in result_text, which
            // the launcher callback above routes by the target set just before.
            val intent = Intent(context, CameraActivity::class.java).apply {
                putExtra("mode", "scan")
            }
            cameraLauncher.launch(intent)
        }
    }

    // 打开相机拍照；对账流程中不允许拍照
    val onCapture = remember(viewModel, cameraLauncher, context) {
        {
            // The capture button is already disabled during the reconcile flow, but this check
            // lets the view model report the refusal if the callback is reached anyway.
            if (state.reconcileFlow) {
                viewModel.notifyReconcileNoCapture()
            } else {
                val intent = Intent(context, CameraActivity::class.java).apply {
                    putExtra("mode", "capture")
                }
                cameraLauncher.launch(intent)
            }
        }
    }

    // 保存行内编辑：数量为 0 时由 ViewModel 删除该行
    fun saveEditRow(item: LocalItemEntity) {
        // "3" parses to 3 and saves. An empty or non-numeric entry such as "3a" gives null, which
        // shows the toast and leaves the dialog open with its draft intact.
        val q = qtyInput.toIntOrNull()
        if (q == null) {
            Toast.makeText(context, "请输入数量（改 0 = 删除该行）", Toast.LENGTH_SHORT).show()
            return
        }
        // The dialog closes only after a valid quantity has been handed to the view model together
        // with the draft location.
        viewModel.updateItemRow(item.id, q, editRowLocInput)
        qtyEditItem = null
    }

    // Every field scan clears the row-editor flag first, so a field scan started after an
    // abandoned row-editor scan cannot end up in the dialog's location box.
    val openScan: (ScanTarget) -> Unit = { t -> scanForEditRow = false; onScanTarget(t) }
    // 离开本页（返回 / 列表）都走草稿确认
    BackHandler(enabled = true) { viewModel.requestLeave(onBack) }
    // 页面在前台时巡检中转上传通道
    LaunchedEffect(viewModel) { pollConnection(viewModel) }
    // Keyed on the toast text. Clearing it right after it is shown resets the key to null, so the
    // same message can trigger this effect again later.
    LaunchedEffect(state.toast) {
        state.toast?.let {
            SoundFx.play(state.toastKind, it)
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.clearToast()
        }
    }

    // The Box lets the dialogs, declared after the column, overlay the whole screen instead of
    // taking part in the column layout.
    Box(Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // ── 顶栏 ──
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The top-bar arrow calls the same requestLeave as the system back handler, so both
            // paths hit the same draft check.
            IconButton(onClick = { viewModel.requestLeave(onBack) }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
            Text("退件流程", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.weight(1f))
            // A red tag appears only in repeat mode; the other badge always shows.
            if (state.repeatMode) Text("重复箱", color = TjpzRed, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.width(6.dp))
            LanLinkBadge()
        }
        HorizontalDivider(color = TjpzLine)
        // 红色提示条：核销流程常驻、瞬态提示、预警规则命中
        val banners = listOfNotNull(
            "注意！核销流程".takeIf { state.reconcileFlow },
            state.transientNotice,
            state.scanAlertMessage,
            state.customerAlertMessage,
            state.duplicateTrackingNo?.let { "单号 $it 已被仓库处理" },
        )
        // listOfNotNull has already dropped the inactive entries, so only active notices render,
        // in the fixed order listed above.
        for (b in banners) {
            Text(
                "⚠️ $b", color = TjpzRed, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth().background(Color(0xFFFFEBEE)).padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // ① 客户代码（重复箱带出客户时锁定）
            LockingCard(
                title = "客户代码",
                locked = RepeatCustomerPolicy.isCustomerCodeLocked(state.repeatMode, state.carriedCustomerCode),
                onToggleLock = {},
                canLock = false,
            ) {
                // The customer field is the only one that offers suggestions. Pressing Done
                // commits the typed text, and tapping a suggestion commits that candidate.
                LockableField(
                    label = "客户代码 / 别名",
                    value = state.customerCode,
                    onValueChange = viewModel::setCustomerInput,
                    highlighted = state.scanTarget == ScanTarget.CUSTOMER,
                    onDone = viewModel::commitCustomerInput,
                    onScan = { openScan(ScanTarget.CUSTOMER) },
                    onFocus = { viewModel.setScanTarget(ScanTarget.CUSTOMER) },
                    suggestions = state.customerSuggestions,
                    onSuggestionClick = viewModel::selectCustomerSuggestion,
                )
            }
            // ② 库位号
            ScanInputField(
                label = "库位号", value = state.locationCode, onValueChange = viewModel::setLocationInput,
                onCommit = viewModel::submitLocationInput, highlighted = state.scanTarget == ScanTarget.LOCATION,
                onScan = { openScan(ScanTarget.LOCATION) }, onFocus = { viewModel.setScanTarget(ScanTarget.LOCATION) },
            )
            // ③ 快递单号
            ScanInputField(
                label = "快递单号", value = state.trackingInput, onValueChange = viewModel::setTrackingInput,
                onCommit = viewModel::submitTrackingInput, highlighted = state.scanTarget == ScanTarget.TRACKING,
                onScan = { openScan(ScanTarget.TRACKING) }, onFocus = { viewModel.setScanTarget(ScanTarget.TRACKING) },
            )
            // ④ SKU
            ScanInputField(
                label = "SKU", value = state.skuInput, onValueChange = viewModel::setSkuInput,
                onCommit = viewModel::submitSkuInput, highlighted = state.scanTarget == ScanTarget.SKU,
                onScan = { openScan(ScanTarget.SKU) }, onFocus = { viewModel.setScanTarget(ScanTarget.SKU) },
            )

            // 当前箱：回显 + 明细 + 照片/视频
            val pkg = state.currentPkg
            // A thin line-colored border means no tracking number has been scanned yet. Once the
            // package has a non-blank tracking number, the border turns 2dp red.
            Surface(
                Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = TjpzSurface,
                border = BorderStroke(if (pkg?.trackingNo.isNullOrBlank()) 1.dp else 2.dp, if (pkg?.trackingNo.isNullOrBlank()) TjpzLine else TjpzRed),
            ) {
                Column(Modifier.padding(14.dp)) {
                    Text(pkg?.trackingNo?.takeIf { it.isNotBlank() } ?: "未扫快递单号", fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium)
                    // Null parts are skipped. For customer A1 with alias X, one SKU row and no
                    // media, the line reads "客户 A1(X) · 1 行 SKU · 0 项照片/视频". The row and media
                    // counts always appear.
                    val echo = listOfNotNull(
                        pkg?.customerCode?.let { "客户 " + (pkg.codeAlias?.let { a -> "$it($a)" } ?: it) },
                        pkg?.locationCode?.let { "库位 $it" },
                        "${state.items.size} 行 SKU",
                        "${state.media.size} 项照片/视频",
                    )
                    Text(echo.joinToString(" · "), color = TjpzMuted, style = MaterialTheme.typography.bodySmall)
                    if (state.items.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        HorizontalDivider(color = TjpzLine)
                        // 点行可改数量 / 库位（数量 0 = 删除该行）
                        for (item in state.items) {
                            // Tapping a row seeds both drafts from that row before opening the
                            // editor, so stale input from a previously edited row never carries
                            // over.
                            Row(
                                Modifier.fillMaxWidth().clickable {
                                    qtyEditItem = item
                                    qtyInput = item.qty.toString()
                                    editRowLocInput = item.locationCode.orEmpty()
                                }.padding(vertical = 7.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(item.sku, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                                Text("×${item.qty}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                                Spacer(Modifier.width(12.dp))
                                // A blank or null location shows a muted dash, and any other value
                                // shows in green.
                                Text(item.locationCode?.takeIf { it.isNotBlank() } ?: "—",
                                    color = if (item.locationCode.isNullOrBlank()) TjpzMuted else Color(0xFF1A7F37),
                                    style = MaterialTheme.typography.bodySmall)
                            }
                            HorizontalDivider(color = TjpzLine.copy(alpha = 0.5f))
                        }
                    }
                    for (m in state.media) {
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The duration is divided by 1000 with integer division, so 2500 ms
                            // shows as "2s". A video without a duration shows "0s".
                            Text(if (m.type == "VIDEO") "🎬 ${(m.durationMs ?: 0L) / 1000}s" else "📷", style = MaterialTheme.typography.bodySmall)
                            Spacer(Modifier.width(8.dp))
                            // Each keystroke in a remark goes straight to the view model by media
                            // id. The field has no local draft, so its text is whatever the state
                            // returns.
                            OutlinedTextField(
                                value = m.remark.orEmpty(), onValueChange = { viewModel.updateMediaRemark(m.id, it) },
                                modifier = Modifier.weight(1f), label = { Text("备注") }, singleLine = true,
                            )
                            IconButton(onClick = { viewModel.removeMedia(m.id) }) { Icon(Icons.Filled.Delete, contentDescription = "删除") }
                        }
                    }
                }
            }
        }
        // The records button also goes through requestLeave. Delete is enabled only while a
        // package exists, and capture is disabled in the reconcile flow.
        ScanBottomBar(
            onRecords = { viewModel.requestLeave(onOpenRecords) },
            onDelete = { viewModel.discardDraft() },
            onCapture = onCapture,
            onDone = { viewModel.completeAndOpenNew() },
            deleteEnabled = state.currentPkg != null,
            captureEnabled = !state.reconcileFlow,
        )
    }
    }

    // 行编辑：数量 / 库位
    qtyEditItem?.let { item ->
        val qtyFocus = remember { FocusRequester() }
        // The controller can be null when no software keyboard is available; focusQuantityField
        // then only moves focus.
        val kbCtl = LocalSoftwareKeyboardController.current
        // Keyed on the row id, so the focus-and-keyboard step runs once per opened row and not on
        // every recomposition.
        LaunchedEffect(item.id) { focusQuantityField(qtyFocus, kbCtl) }
        // Dismissing the dialog only clears qtyEditItem, which drops the drafts without touching
        // the view model.
        OverlayDialog(
            onDismiss = { qtyEditItem = null },
            title = { HeaderCaption(item.sku) },
            body = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = qtyInput, onValueChange = { qtyInput = it }, label = { Text("数量（0 = 删除该行）") },
                        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth().focusRequester(qtyFocus),
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = editRowLocInput, onValueChange = { editRowLocInput = it.uppercase(Locale.ROOT) },
                            label = { Text("库位") }, singleLine = true, modifier = Modifier.weight(1f),
                        )
                        // This button sets the shared flag before launching, so the camera
                        // callback writes the normalized code into editRowLocInput instead of the
                        // view model.
                        registerScanButton(cameraLauncher, context, scanForEditRowState)
                    }
                }
            },
            footer = {
                TextButton(onClick = { viewModel.removeItemRow(item.id); qtyEditItem = null }) { Text("删除该行") }
                Button(onClick = { saveEditRow(item) }, colors = ButtonDefaults.buttonColors(containerColor = TjpzRed)) { Text("保存") }
            },
        )
    }
    // Shown while the view model holds the empty-package flag. Confirming opens a new package, and
    // cancelling or dismissing only clears the flag.
    if (state.emptyConfirmDialog) {
        OverlayDialog(
            onDismiss = viewModel::dismissEmptyConfirm,
            title = { HeaderCaption("当前箱内容不完整") },
            body = { Text("扫入了新单号。当前箱不能自动完成：确认后将开启新包裹。") },
            footer = {
                TextButton(onClick = viewModel::dismissEmptyConfirm) { Text("取消") }
                Button(onClick = viewModel::confirmEmptyAndOpenNew, colors = ButtonDefaults.buttonColors(containerColor = TjpzRed)) {
                    Text("确认并开启新包裹")
                }
            },
        )
    }
    // Dismissing outside the buttons calls overwriteConfirm, so it has the same effect as 继续修改
    // rather than 取消修改.
    state.overwriteDialog?.let { msg ->
        OverlayDialog(
            onDismiss = viewModel::overwriteConfirm,
            title = { HeaderCaption("重复箱号") },
            body = { Text(msg) },
            footer = {
                TextButton(onClick = viewModel::overwriteCancel) { Text("取消修改") }
                Button(onClick = viewModel::overwriteConfirm, colors = ButtonDefaults.buttonColors(containerColor = TjpzRed)) { Text("继续修改") }
            },
        )
    }
    if (state.completeBlocked) {
        // The reason is recomputed here from the current package, rows and media. If there is no
        // package or the validator returns null, the generic message is shown.
        val reason = state.currentPkg?.let { BatchBuilder.validateCompletable(it, state.items, state.media) }
        OverlayDialog(
            onDismiss = viewModel::dismissCompleteBlocked,
            title = { HeaderCaption("不能完成") },
            body = { Text(reason ?: "当前箱内容组合不合法") },
            footer = {
                if (state.repeatMode) TextButton(onClick = { viewModel.dismissCompleteBlocked(); viewModel.cancelRepeatChanges() }) { Text("取消修改") }
                Button(onClick = viewModel::dismissCompleteBlocked, colors = ButtonDefaults.buttonColors(containerColor = TjpzRed)) { Text("返回补充数据") }
            },
        )
    }
    // The dialog's visibility is passed as a parameter, so it is always composed and shows only
    // while leaveConfirmVisible is set.
    LeaveConfirmDialog(state.leaveConfirmVisible, viewModel::confirmLeave, viewModel::cancelLeave, state.leaveConfirmMessage)
}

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
    // Used to hide the keyboard both when Done is pressed and when a suggestion is tapped.
    val keyboard = LocalSoftwareKeyboardController.current
    // 用 TextFieldValue 以便控制光标与选区
    var tv by remember {
        // The initial cursor sits after the last character, for example at index 3 for "ABC".
        mutableStateOf(TextFieldValue(value, TextRange(value.length)))
    }
    // 外部 value 变更时同步，光标落到末尾
    LaunchedEffect(value) {
        // Typing already updates tv before calling onValueChange, so the texts usually match and
        // the cursor is left alone. Only a change from outside, such as a scan or a selected
        // suggestion, replaces the value and moves the cursor to the end.
        if (tv.text != value) {
            tv = TextFieldValue(value, TextRange(value.length))
        }
    }
    // Done re-requests this focus to keep the field active with its text selected, instead of
    // releasing it as ScanInputField does.
    val focusRequester = remember { FocusRequester() }
    val borderColor = if (highlighted) TjpzRed else MaterialTheme.colorScheme.outline
    val bg = if (highlighted) LockRed else Color.White
    val borderWidth = if (highlighted) 2.dp else 1.dp
    // 当前字段的外层容器：激活红底 / 白底切换
    val fieldModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = ScanFieldSpec.MinRowHeight)
        .border(borderWidth, borderColor, RoundedCornerShape(8.dp))
        .background(bg, RoundedCornerShape(8.dp))
        .padding(horizontal = 10.dp, vertical = ScanFieldSpec.OuterPaddingV)
    // Highlighting is drawn on this outer container: a red 2dp border on a LockRed fill when
    // active, and a 1dp outline on white otherwise.
    Column(modifier = fieldModifier) {
        // 输入行（输入框 + 扫码按钮）
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Input is upper-cased with Locale.ROOT before it is stored or passed on, so "ab1"
            // becomes "AB1" whatever the device locale.
            OutlinedTextField(
                value = tv,
                onValueChange = {
                    val up = it.text.uppercase(Locale.ROOT)
                    tv = it.copy(text = up)
                    onValueChange(up)
                },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = ScanFieldSpec.MinFieldHeight)
                    .focusRequester(focusRequester)
                    .onFocusChanged { f ->
                        if (f.isFocused) {
                            // Focusing the field makes it the scan target in the view model, which
                            // then drives the highlighted flag on the next state emission.
                            onFocus?.invoke()
                            // 聚焦时全选文字
                            if (tv.text.isNotEmpty()) {
                                // Selecting all on focus means the next scan or keystroke replaces
                                // the old value instead of appending to it.
                                tv = tv.copy(selection = TextRange(0, tv.text.length))
                            }
                        }
                    },
                // 统一字号：激活时加大并加粗
                textStyle = TextStyle(
                    fontSize = if (highlighted) ScanFieldSpec.TextSizeHighlight else ScanFieldSpec.TextSizeNormal,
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
            // The scan button is rendered only when a handler is supplied.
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
            // At most five candidates are shown, in the order the view model supplies them.
            suggestions.take(5).forEach { s ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The keyboard is hidden before the selection is sent on, and the
                            // resulting value change then reaches tv through the LaunchedEffect
                            // above.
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
                    // The grey note appears only when CustomerEnCode returns non-blank text for
                    // the candidate code.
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
    // The border is always 2dp; only its animated color changes with the lock state.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(2.dp, borderColor, RoundedCornerShape(10.dp)),
        colors = CardDefaults.cardColors(containerColor = bg),
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // When canLock is false, the button is disabled and the click guard also skips
                // onToggleLock, so the icon only shows the lock state.
                IconButton(onClick = { if (canLock) onToggleLock() }, enabled = canLock) {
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
    // Same sync rule as LockableField: external changes replace the text and put the cursor at the
    // end, while the user's own typing keeps its cursor.
    LaunchedEffect(value) {
        if (tvState.text != value) {
            tvState = TextFieldValue(value, TextRange(value.length))
        }
    }
    // Done calls freeFocus on this requester after committing, so the field gives up focus instead
    // of staying selected.
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = ScanFieldSpec.MinRowHeight)
            .border(
                if (highlighted) 2.dp else 1.dp,
                if (highlighted) TjpzRed else MaterialTheme.colorScheme.outline,
                RoundedCornerShape(8.dp),
            )
            .background(Color.White, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = ScanFieldSpec.OuterPaddingV),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Unlike LockableField, typed text is passed on unchanged. On Done it is trimmed, run
        // through commitTransform and trimmed again, so "  abc " commits as "abc", and the field
        // shows the committed text.
        OutlinedTextField(
            value = tvState,
            onValueChange = {
                tvState = it
                onValueChange(it.text)
            },
            Modifier
                .weight(1f)
                .heightIn(min = ScanFieldSpec.MinFieldHeight)
                .focusRequester(focusRequester)
                .onFocusChanged { fs ->
                    if (fs.isFocused) {
                        onFocus?.invoke()
                        // An empty field gets no selection change, since there is nothing to
                        // select.
                        if (tvState.text.isNotEmpty()) {
                            tvState = tvState.copy(selection = TextRange(0, tvState.text.length))
                        }
                    }
                },
            textStyle = TextStyle(
                fontSize = if (highlighted) ScanFieldSpec.TextSizeHighlight
                else ScanFieldSpec.TextSizeNormal,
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
        // The scan button is rendered only when a handler is given, and its tint follows the
        // highlight state.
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

/**
 * Launches the scanner for the row editor. Setting the shared flag before launch is what sends the
 * result into the editor's location box, and the callback clears the flag on every result.
 */
@Composable
private fun registerScanButton(
    cameraLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    scanForEditRow: MutableState<Boolean>
) {
    IconButton(
        onClick = {
            scanForEditRow.value = true
            cameraLauncher.launch(
                Intent(context, CameraActivity::class.java).putExtra("mode", "scan")
            )
        },
        content = { Icon(Icons.Filled.Search, contentDescription = null) }
    )
}

/**
 * Waits 250 ms, then requests focus on the quantity field and shows the keyboard, in that order,
 * when a controller is available.
 */
private suspend fun focusQuantityField(
    qtyFocus: FocusRequester,
    kbCtl: SoftwareKeyboardController?
) {
    delay(250)
    qtyFocus.requestFocus()
    kbCtl?.show()
}

// Keeps connection polling switched on until the scope is cancelled.
private suspend fun CoroutineScope.pollConnection(viewModel: RegisterViewModel) {
    // Polling is switched on as soon as the effect starts.
    viewModel.setConnPolling(true)
    try {
        awaitCancellation()
    } finally {
        // The finally block runs when the effect is cancelled, as happens when the screen leaves
        // composition, so polling is switched off again.
        viewModel.setConnPolling(false)
    }
}
