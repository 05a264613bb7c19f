package com.talbelix.tjpz.ui.register

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talbelix.tjpz.TjpzApp
import com.talbelix.tjpz.domain.CompletionLocationPolicy
import com.talbelix.tjpz.domain.MediaUploadGuard
import com.talbelix.tjpz.sync.SyncWorker
import com.talbelix.tjpz.ui.camera.MediaIntegrity
import com.talbelix.tjpz.ui.common.SoundFx
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RegisterViewModel(app: Application) : AndroidViewModel(app) {

    private var carrySnapshot: CarrySnapshot? = null

    private val appContext: TjpzApp = getApplication()

    // ═══════════════ UI State ═══════════════

    private val _state = MutableStateFlow(RegisterUiState())
    val state: StateFlow<RegisterUiState> = _state

    // 瞬态短提示（2 秒后自动消失）
    private var transientNoticeJob: Job? = null
    private fun showTransientNotice(msg: String) {
        // Cancels the previous timer so its delayed clear cannot cut a newer notice short.
        transientNoticeJob?.cancel()
        transientNoticeJob = viewModelScope.launch {
            _state.update { it.copy(transientNotice = msg) }
            delay(2_000)
            // Clears only if the notice is still this message, so a newer notice set directly on
            // the state is not wiped by this timer.
            _state.update { cur ->
                if (cur.transientNotice == msg) cur.copy(transientNotice = null) else cur
            }
        }
    }

    /** 外部报告当前正在操作的媒体文件损坏，瞬态提示用户重拍 */
    fun notifyMediaCorrupt() {
        showTransientNotice("媒体损坏需重拍")
    }

    /** 扫描全部 ACTIVE 媒体并 toast 提示损坏数量（不阻断流程） */
    private suspend fun notifyCorruptMedia(pkgId: String) {
        val medias = activeMedia(pkgId)
        if (medias.isEmpty()) return
        val n = MediaUploadGuard.corruptCount(medias) { path, isVideo ->
            MediaIntegrity.isCorrupt(path, isVideo)
        }
        if (n > 0) {
            showToast("⚠ 有 $n 个媒体文件损坏，将跳过上传，请删除后重拍", SoundFx.Kind.ERROR)
        }
    }

    // 「进入传输队列」：补齐/覆盖库位、按需清箱位、重新入队，然后提交同步
    private suspend fun completePackageAndSync(pkgId: String) {
        // If the package is missing, the location and status changes are skipped, but it is still
        // completed and sync is still triggered.
        db.packageDao().getById(pkgId)?.let { pkg ->
            val pkgItems = db.itemDao().byPackage(pkgId)
            // 当前包且上一次扫描为库位码
            val u2 = _state.value
            // Counts only when this package is the one on screen, so a location scan on another
            // package is ignored.
            val scannedVia2Loc = u2.currentPkg?.id == pkgId && u2.lastScanWasLocation

            // 统一裁决库位补齐 / 覆盖 / 提示
            val dec = CompletionLocationPolicy.resolve(
                pkgLocationFilled = !pkg.customerCode.isNullOrBlank(),
                snLogisticsFilled = !pkg.trackingNo.isNullOrBlank(),
                boxMediaPresent = activeMedia(pkgId).isNotEmpty(),
                replaceMode = pkg.syncMode == "replace",
                scannedVia2Loc = scannedVia2Loc,
                pkgLocation = pkg.locationCode,
                items = pkgItems
            )
            // 库位补齐（fill 列表 / replace 列表逐条覆盖并标记）
            pkg.locationCode?.takeIf { it.isNotBlank() }?.let { loc ->
                dec.fillItemIds.forEach { db.itemDao().updateLocation(it, loc) }
                // Replaced items are also marked as overwritten, unlike filled ones.
                dec.replaceItemIds.forEach {
                    db.itemDao().updateLocation(it, loc)
                    db.itemDao().markLocationOverwrite(it)
                }
            }
            if (dec.showNotice) showTransientNotice("先扫库位再扫 SKU")

            // 清箱位（仅在不保留箱位时）
            if (!dec.keepBoxLocation) {
                // Skips the write when there are no items or no location to clear.
                if (pkgItems.isNotEmpty() && pkg.locationCode != null) {
                    pkg.locationCode = null; pkg.updatedAt = System.currentTimeMillis()
                    db.packageDao().upsert(pkg)
                }
            }
            // A package that was already synced is queued again so it is sent again.
            if (pkg.status == "SYNCED") {
                pkg.status = "QUEUED"; pkg.updatedAt = System.currentTimeMillis()
                db.packageDao().upsert(pkg)
            }
        }
        val repo = appContext.syncRepository()
        repo.completePackage(pkgId)
        carrySnapshot = null
        showToast("已进入传输队列")
        // 扫描 ACTIVE 媒体，有损坏只提示不阻断
        notifyCorruptMedia(pkgId)
        // Runs after the corruption check, which only warns and does not stop the sync.
        SyncWorker.triggerNow(appContext)
    }

}
