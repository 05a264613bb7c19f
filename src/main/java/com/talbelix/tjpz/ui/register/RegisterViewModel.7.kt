package com.talbelix.tjpz.ui.register

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talbelix.tjpz.TjpzApp
import com.talbelix.tjpz.data.local.LocalItemEntity
import com.talbelix.tjpz.data.local.LocalPackageEntity
import com.talbelix.tjpz.domain.BatchBuilder
import com.talbelix.tjpz.domain.ScanGate
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RegisterViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * This cast throws if the Application is not a TjpzApp.
     */
    private val appContext = app as TjpzApp

    private val _state = MutableStateFlow(RegisterUiState())
    private var completing = false
    private var initJob: Job? = null
    private val scanGate = ScanGate()

    /** 无客户码、无运单号、有库位码且已有明细的包视为对账流程。 */
    private fun isReconcileFlow(pkg: LocalPackageEntity?, items: List<LocalItemEntity>): Boolean =
        pkg != null &&
            pkg.customerCode.isNullOrBlank() &&
            pkg.trackingNo.isNullOrBlank() &&
            !pkg.locationCode.isNullOrBlank() &&
            items.isNotEmpty()

    private suspend fun completeReconcileAndOpenNew(pkgId: String, newLocation: String) {
        val pkg = db.packageDao().getById(pkgId) ?: return
        val items = db.itemDao().byPackage(pkgId)
        val v = BatchBuilder.validateCompletable(pkg, items, emptyList())
        // A failed check only flags completeBlocked. The package stays open and no new one is
        // created.
        if (v != null) {
            _state.update { it.copy(completeBlocked = true) }
            return
        }
        completePackageAndSync(pkgId)
        // The new draft carries over only the location, with no customer code.
        val next = appContext.syncRepository().newDraftPackage(null, null, newLocation, null)
        loadPackage(next)
        showToast("已切换新库位：$newLocation")
    }

    /** 把库位码写入当前包并回显；switched 为真时提示已切换新库位。 */
    private suspend fun applyLocationCode(entity: LocalPackageEntity, code: String, switched: Boolean = false) {
        entity.locationCode = code
        db.packageDao().upsert(entity)
        _state.update {
            it.copy(
                items = db.itemDao().byPackage(entity.id),
                echoCustomerCode = "",
                echoLocationCode = code,
                stayInReadWindow = true
            )
        }
        showToast(if (switched) "已切换新库位：$code" else "库位: $code")
    }

    /** 完成当前包并同步。 */
    private suspend fun completeCurrent(pkgId: String) {
        completePackageAndSync(pkgId)
    }

    fun completeAndOpenNew() {
        // Set before launching, on the caller's thread, so a second tap while a completion is
        // still running is dropped rather than completing the same package twice.
        if (completing) return
        completing = true
        viewModelScope.launch {
            try {
                // 先等初始化结束，再在扫码串行门内完成并开新包。
                initJob?.join()
                scanGate.serialized {
                    // The current package is read inside the gate, after earlier scans have run. A
                    // null package makes this a no-op.
                    _state.value.currentPkg?.let { doCompleteAndOpenNew(it.id) }
                }
            } finally {
                // Reset in finally so a failed or cancelled completion does not leave the button
                // locked for good.
                completing = false
            }
        }
    }

    private suspend fun doCompleteAndOpenNew(pkgId: String) {
        // 先完成本包并同步，再开新包。
        completePackageAndSync(pkgId)
        openNewAfterComplete()
    }

    /** 完成后沿用上一包的客户/库位开新包；两者都为空时清空当前包。 */
    private suspend fun openNewAfterComplete() {
        // Echo values are read before loadPackage replaces the state, so the new package inherits
        // the previous package's customer and location.
        val s = _state.value
        val (echoCustomer, echoName) = customerPairOf(s.echoCustomerCode)
        // A blank location counts as none.
        val echoLoc = s.echoLocationCode.ifBlank { null }
        if (echoCustomer == null && echoLoc == null) {
            clearCurrentPkg()
            return
        }
        val next = appContext.syncRepository().newDraftPackage(
            null,
            echoCustomer,
            echoLoc,
            echoName
        )
        loadPackage(next)
    }

    /** 清空当前包及其回显信息。 */
    private fun clearCurrentPkg() {
        _state.update {
            it.copy(
                currentPkg = null,
                bags = emptyList(),
                items = emptyList(),
                pendingPackageId = "",
                pendingBatchNo = "",
                pendingCustomerCode = "",
                pendingCustomerName = "",
                pendingBags = emptyList(),
                echoCustomerCode = "",
                echoCustomerName = "",
                echoLocationCode = "",
                s3Status = null,
                s3FailReason = "",
                electronicTag = null,
                electronicLocation = null,
                tagLinked = false,
                scanInput = "",
                addTagBindMode = false,
                stayInReadWindow = false
            )
        }
    }

}
