package com.talbelix.tjpz.ui.register

import com.talbelix.tjpz.domain.AlertMatcher
import com.talbelix.tjpz.domain.BatchBuilder
import com.talbelix.tjpz.domain.TrackingRuleEngine
import com.talbelix.tjpz.ui.common.SoundFx
import kotlinx.coroutines.flow.update

internal suspend fun RegisterViewModel.onTrackingScannedBody(raw: String) {
    val trackingNo = TrackingRuleEngine.normalize(raw) ?: run {
        showToast("条码不完整，请重新扫描", SoundFx.Kind.ERROR); return
    }
    if (!trackingLengthGuard(trackingNo)) return
    // s is a snapshot taken once here; later branches read this snapshot, while the binding and
    // draft steps read _state.value afresh.
    val s = _state.value
    // 命中预警规则时提示，继续原流程。
    AlertMatcher.matchTrackingNo(s.alertRules, trackingNo).takeIf { it.isNotEmpty() }?.let { hits ->
        _state.update { it.copy(alertToast = hits.first().rule.message) }
    }
    // 当前包裹已是该单号：提示继续扫 SKU/拍照
    s.currentPkg?.let { cur ->
        if (cur.trackingNo == trackingNo) { showToast("该单号已在当前箱，请继续扫 SKU/拍照", SoundFx.Kind.ERROR); return }
    }
    if (s.repeatMode) {
        showToast("重复箱操作中：请先完成当前箱，再扫新单号", SoundFx.Kind.ERROR); return
    }
    // 查询是否为已登记的重复箱号
    val dup = db.packageDao().findRegisteredByTrackingNo(trackingNo)
    if (dup == null) {
        // 扫新单号：按判定自动完成当前包裹
        s.currentPkg?.let { cur ->
            if (cur.trackingNo.isNullOrBlank()) return@let
            when (BatchBuilder.canAutoComplete(cur, s.items, s.media)) {
                BatchBuilder.AutoCompleteDecision.AUTO_COMPLETE -> completeCurrent(cur.id)
                BatchBuilder.AutoCompleteDecision.EMPTY_CONFIRM -> {
                    // 需要二次确认：记下新单号并弹出确认框
                    pendingNewTracking = trackingNo
                    _state.update { it.copy(showEmptyConfirmDialog = true) }
                    // Stop here: pendingNewTracking holds the scanned number for the confirm
                    // dialog, and no package is bound or created yet.
                    return
                }
                // With NO_PACKAGE, fall through to binding or draft creation below.
                BatchBuilder.AutoCompleteDecision.NO_PACKAGE -> {}
            }
        }
        // 当前包裹尚无单号：直接绑定本单号
        s.currentPkg?.let { cur ->
            if (cur.trackingNo.isNullOrBlank()) {
                // 保留扫描位置后的状态
                val keepLocationCorrection = _state.value.lastScanWasLocation
                cur.trackingNo = trackingNo
                cur.updatedAt = System.currentTimeMillis()
                db.packageDao().upsert(cur)
                loadPackage(cur)
                // The flag was read before loadPackage and is set again afterwards, so the
                // location scan still counts for the rebound package.
                if (keepLocationCorrection) {
                    _state.update { it.copy(lastScanWasLocation = true) }
                }
                showToast("新包裹: $trackingNo"); return
            }
        }
        val (cc, loc) = customerPairOf(_state.value.echoCustomerCode)
        // A blank echo location code is passed as null.
        val pkg = appContext.syncRepository().newDraftPackage(trackingNo, cc, _state.value.echoLocationCode.takeIf { it.isNotBlank() }, loc)
        loadPackage(pkg); showToast("新包裹: $trackingNo"); return
    }
    // 重复箱号（已登记的旧包裹）
    // 1) 当前包裹可自动完成时先完成
    s.currentPkg?.let { cur ->
        if (!cur.trackingNo.isNullOrBlank() &&
            BatchBuilder.canAutoComplete(cur, s.items, s.media) ==
            BatchBuilder.AutoCompleteDecision.AUTO_COMPLETE) {
            // Unlike the new-number path, only AUTO_COMPLETE is acted on here; an EMPTY_CONFIRM
            // package is left incomplete without a dialog.
            completeCurrent(cur.id)
        }
    }
    // 2) 记录重复包裹的带出快照
    captureCarrySnapshot(dup)
    // 3) 标记 replace 模式并重新加载该包裹
    dup.syncMode = "replace"
    // Persist replace mode before loadPackage so the reloaded package carries it.
    db.packageDao().upsert(dup)
    loadPackage(dup)
    _state.update {
        it.copy(
            secondaryTts = "重复箱号！已带出数据，取消点完成，继续请核对，谨慎操作",
            showDuplicateDialog = true,
            duplicateCustomer = dup.customerCode,
        )
    }
    // Built after captureCarrySnapshot(dup), which it depends on.
    _state.update { it.copy(carryDataUi = buildSnapshot(dup.id)) }
    showToast("重复箱号！已带出数据")
    // 4) 使用原始单号检查单号状态
    checkTrackingStatus(trackingNo)
}
