package com.talbelix.tjpz.ui.register

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talbelix.tjpz.data.local.BoxMediaHelper
import com.talbelix.tjpz.ui.common.SoundFx
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class RegisterViewModel(application: Application) : AndroidViewModel(application) {

    private var carrySnapshot: CarrySnapshot? = null
    // 完成进行中：此时禁止离开。
    private var completing = false

    private val _state = MutableStateFlow(RegisterUiState())

    private var initJob: Job? = null

    /** 接回携带快照：把 DB 里同 id 的包、明细、图片就地改回快照时的值（不 delete-reinsert），
     *  然后清掉快照并重新加载该包；包已不存在时清空当前包。 */
    private suspend fun restoreCarrySnapshot() {
        val snap = carrySnapshot ?: return
        val pid = snap.pkg.id
        val pkgDao = db.packageDao(); val itemDao = db.itemDao(); val mediaDao = db.mediaDao()
        // 单据字段改回快照值（同 id 改字段）。
        pkgDao.getById(pid)?.let { cur ->
            cur.trackingNo = snap.pkg.trackingNo; cur.customerCode = snap.pkg.customerCode
            cur.codeAlias = snap.pkg.codeAlias; cur.customerId = snap.pkg.customerId
            cur.locationCode = snap.pkg.locationCode; cur.remark = snap.pkg.remark
            cur.status = snap.pkg.status; cur.updatedAt = snap.pkg.updatedAt
            cur.syncedAt = snap.pkg.syncedAt; cur.syncMode = snap.pkg.syncMode
            cur.docNo = snap.pkg.docNo; cur.docType = snap.pkg.docType
            cur.boxNo = snap.pkg.boxNo; cur.sizeIn = snap.pkg.sizeIn
            cur.weightLbs = snap.pkg.weightLbs
            pkgDao.upsert(cur)
        }
        // 明细：该包里快照没有的删除；其余按快照 upsert。
        val snapItemIds = snap.items.map { it.id }.toSet()
        // Rows added after the snapshot are deleted first, since upserting snapshot rows alone
        // would leave them in the package.
        itemDao.byPackage(pid).filter { it.id !in snapItemIds }.forEach { itemDao.deleteById(it.id) }
        snap.items.forEach { itemDao.upsert(it.copy()) }
        // 图片：该包里快照没有的删库 + 删磁盘文件（含回收站文件）；其余按快照 upsert，
        //   当前已标删除而快照未标删除的，先从回收站还原文件。
        val snapMediaIds = snap.media.map { it.id }.toSet()
        mediaDao.byPackage(pid).filter { it.id !in snapMediaIds }.forEach {
            // A failed disk delete is ignored so the trash file and the row are still removed.
            runCatching { File(it.filePath).delete() }
            BoxMediaHelper.deleteTrashFile(it.id, it.filePath)
            mediaDao.deleteById(it.id)
        }
        snap.media.forEach { m ->
            val curRow = mediaDao.getById(m.id)
            // A file goes back from the trash only when the current row is marked deleted and the
            // snapshot row is not, so the upsert below never points at a file still in the trash.
            if (curRow != null && curRow.pendingDelete && !m.pendingDelete) {
                BoxMediaHelper.restoreFromTrash(m)
            }
            mediaDao.upsert(m.copy())
        }
        carrySnapshot = null
        val pkg = db.packageDao().getById(pid)
        // The package is read again because it may no longer exist; the field rewrite above is
        // skipped in that case too.
        if (pkg == null) clearCurrentPkg() else loadPackage(pkg)
    }

    private fun hasContent(s: RegisterUiState): Boolean {
        val pkg = s.currentPkg ?: return false
        // Typed tracking input counts as content even when it has not been saved to the package.
        return (s.items.isNotEmpty() || s.media.isNotEmpty()
                || !pkg.trackingNo.isNullOrBlank() || !pkg.customerCode.isNullOrBlank()
                || !pkg.locationCode.isNullOrBlank() || s.trackingInput.isNotBlank())
    }

    fun requestLeave(onLeave: () -> Unit) {
        // Ignores repeat requests while the confirm dialog is already shown.
        if (_state.value.leaveConfirmVisible) return
        // 完成进行中不允许离开，提示稍候。
        if (completing) { showToast("正在完成，请稍候", SoundFx.Kind.NONE); return }
        viewModelScope.launch {
            // 先等初始化协程结束再判定。
            initJob?.join()
            val s = _state.value
            val pkg = s.currentPkg
            if (pkg == null) { resetWorkspaceForLeave(); onLeave(); return@launch }
            when {
                // 非草稿单：离开不删库；有携带快照且有改动时先确认，否则重置工作台后离开。
                pkg.status != "DRAFT" -> {
                    if (carrySnapshot != null && hasChanges(s)) {
                        showLeaveConfirm(onLeave, "离开当前页将放弃本次对已上传箱的修改（恢复上传时状态）")
                    } else { resetWorkspaceForLeave(); onLeave() }
                }
                // 草稿有内容：离开需确认并删除草稿（含照片）；无内容直接删除草稿离开。
                hasContent(s) -> showLeaveConfirm(onLeave, "离开当前页将删除未完成的草稿数据（含已拍照片）")
                else -> { deleteDraftAndReset(pkg.id); onLeave() }
            }
        }
    }

}
